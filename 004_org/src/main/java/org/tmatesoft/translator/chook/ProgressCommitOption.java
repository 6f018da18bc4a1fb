/*
 * Commit option that forwards one kind of entry notification to the hook options as progress. It
 * answers cancellation checks through the conflict policy, and range callbacks are ignored.
 */
package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.push.GitPushOperation;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.util.CancelledException;

class ProgressCommitOption implements com.miratra.svngitkit.core.fetch.CommitOption {
   final HookOptions reporter;
   final ConflictPolicy finisher;
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   public void onRange(long commit, long total) {
   }

   @Override
   public void checkCancelled() {
      try {
         this.finisher.checkCancelled();
      } catch (CancelledException exception) {
         // Translator cancellation is rethrown as the kit's cancellation exception, keeping the
         // message.
         throw new com.miratra.svngitkit.core.error.CancelledException(exception.getMessage());
      }
   }

   @Override
   public void onEntry(long commit, String path, boolean isDirectory, com.miratra.svngitkit.core.fetch.NotificationMessage type, long information) {
      // Only entries of the BUILT_DIFF_MESSAGE kind report progress. They pass 0 as the first
      // argument and the entry's information value as the second. Every other entry kind is
      // ignored.
      if (type == GitPushOperation.BUILT_DIFF_MESSAGE) {
         this.reporter.onProgress(0L, information);
      }

   }

   ProgressCommitOption(org.tmatesoft.translator.hook2.TranslationLocation owner, HookOptions reporter, ConflictPolicy finisher) {
      this.owner = owner;
      this.reporter = reporter;
      this.finisher = finisher;
   }
}
