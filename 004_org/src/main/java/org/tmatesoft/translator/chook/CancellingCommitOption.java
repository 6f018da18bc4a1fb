/*
 * Commit option that only answers cancellation checks. The range and entry progress callbacks do
 * nothing. checkCancelled asks the conflict policy and turns the translator's cancellation
 * exception into the kit's own.
 */
package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.util.CancelledException;

class CancellingCommitOption implements com.miratra.svngitkit.core.fetch.CommitOption {
   final ConflictPolicy finisher;
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   public void onRange(long commit, long total) {
   }

   @Override
   public void checkCancelled() {
      try {
         this.finisher.checkCancelled();
      } catch (CancelledException exception) {
         // The message is carried over, so the cancellation reason survives the change of
         // exception type.
         throw new com.miratra.svngitkit.core.error.CancelledException(exception.getMessage());
      }
   }

   @Override
   public void onEntry(long commit, String path, boolean isDirectory, com.miratra.svngitkit.core.fetch.NotificationMessage type, long information) {
   }

   CancellingCommitOption(org.tmatesoft.translator.hook2.TranslationLocation owner, ConflictPolicy finisher) {
      this.owner = owner;
      this.finisher = finisher;
   }
}
