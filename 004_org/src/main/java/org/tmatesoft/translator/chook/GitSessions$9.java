package org.tmatesoft.translator.chook;

import java.util.Set;

/**
 * Wrapper that forwards both callbacks to the delegate unless the object is in the ignored set, so
 * ignored objects never reach it.
 */
class GitSessions$9 implements com.miratra.svngitkit.core.internal.d.P {
   final Set ignored;
   final com.miratra.svngitkit.core.internal.d.P delegate;
   final GitSessions owner;

   @Override
   public void a(com.miratra.svngitkit.core.internal.ae session, com.miratra.svngitkit.core.c.X object) {
      if (!this.ignored.contains(object)) {
         this.delegate.a(session, object);
      }

   }

   @Override
   public void a(com.miratra.svngitkit.core.internal.ae session, com.miratra.svngitkit.core.c.X object, com.miratra.svngitkit.core.fetch.CommitId commit, boolean commitFlushed) {
      if (!this.ignored.contains(object)) {
         this.delegate.a(session, object, commit, commitFlushed);
      }

   }

   GitSessions$9(GitSessions owner, Set ignored, com.miratra.svngitkit.core.internal.d.P delegate) {
      this.owner = owner;
      this.ignored = ignored;
      this.delegate = delegate;
   }
}
