package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.push.GitPushOperation;
import org.tmatesoft.translator.util.CancelledException;

class GitSessions$8 implements com.miratra.svngitkit.core.c.aO {
   final ProgressReporter reporter;
   final CancellationChecker finisher;
   final GitSessions owner;

   public void a(long commit, long total) {
   }

   @Override
   public void a() {
      try {
         // Converts a cancellation into the library's exception so the running operation stops;
         // only the message is carried over.
         this.finisher.checkCancelled();
      } catch (CancelledException exception) {
         throw new com.miratra.svngitkit.core.b.e(exception.getMessage());
      }
   }

   @Override
   public void a(long commit, String path, boolean isDirectory, com.miratra.svngitkit.core.c.Q type, long information) {
      // Only diff-building progress reaches the reporter, passing the event's information value
      // with 0 as the first argument; all other event types are ignored.
      if (type == GitPushOperation.BUILT_DIFF_MESSAGE) {
         this.reporter.update(0L, information);
      }

   }

   GitSessions$8(GitSessions owner, ProgressReporter reporter, CancellationChecker finisher) {
      this.owner = owner;
      this.reporter = reporter;
      this.finisher = finisher;
   }
}
