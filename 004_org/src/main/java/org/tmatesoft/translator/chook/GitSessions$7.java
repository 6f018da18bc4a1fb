package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.util.CancelledException;

class GitSessions$7 implements com.miratra.svngitkit.core.c.aO {
   final CancellationChecker finisher;
   final GitSessions owner;

   public void a(long commit, long total) {
   }

   @Override
   public void a() {
      try {
         // Cancellation is rethrown as the library's exception type so it can pass through the
         // library callback, keeping only the message.
         this.finisher.checkCancelled();
      } catch (CancelledException exception) {
         throw new com.miratra.svngitkit.core.b.e(exception.getMessage());
      }
   }

   @Override
   public void a(long commit, String path, boolean isDirectory, com.miratra.svngitkit.core.c.Q type, long information) {
   }

   GitSessions$7(GitSessions owner, CancellationChecker finisher) {
      this.owner = owner;
      this.finisher = finisher;
   }
}
