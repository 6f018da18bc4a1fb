package org.tmatesoft.translator.chook;

import java.util.Set;

/**
 * Wrapper that forwards both callbacks to the delegate unless the object is in the ignored set, so
 * ignored objects never reach it.
 */
class IgnoringRepositoryListener implements com.miratra.svngitkit.core.internal.filter.RepositoryListener {
   /**
    * Matching uses the set's contains, so which refs count as ignored depends on Ref2 equality.
    */
   final Set ignored;
   final com.miratra.svngitkit.core.internal.filter.RepositoryListener delegate;
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   @Override
   public void onRefRemoved(com.miratra.svngitkit.core.internal.GitSvnRepository session, com.miratra.svngitkit.core.fetch.Ref2 object) {
      // An ignored ref produces no callback at all for the delegate.
      if (!this.ignored.contains(object)) {
         this.delegate.onRefRemoved(session, object);
      }

   }

   @Override
   public void onRefUpdated(com.miratra.svngitkit.core.internal.GitSvnRepository session, com.miratra.svngitkit.core.fetch.Ref2 object, com.miratra.svngitkit.core.fetch.CommitId commit, boolean commitFlushed) {
      if (!this.ignored.contains(object)) {
         this.delegate.onRefUpdated(session, object, commit, commitFlushed);
      }

   }

   /**
    * The set is kept by reference, so refs added to it later are ignored from then on.
    */
   IgnoringRepositoryListener(org.tmatesoft.translator.hook2.TranslationLocation owner, Set ignored, com.miratra.svngitkit.core.internal.filter.RepositoryListener delegate) {
      this.owner = owner;
      this.ignored = ignored;
      this.delegate = delegate;
   }
}
