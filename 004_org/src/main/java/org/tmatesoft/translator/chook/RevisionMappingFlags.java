/*
 * Listener that records, through arrays shared with its creator, whether any revision was mapped
 * and whether a mapped revision was a multiple of 128.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;

class RevisionMappingFlags implements com.miratra.svngitkit.core.fetch.RevisionMappingListener {
   /**
    * Only element 0 of each array is written, so each array needs a length of at least one.
    */
   final boolean[] periodicHit;
   final boolean[] anyHit;
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   public void onRevisionMapped(@NotNull com.miratra.svngitkit.core.fetch.CommitId commit, @NotNull BranchBinding command, long revision) {
      // set on every 128th revision
      if ((revision & 127L) == 0L) {
         this.periodicHit[0] = true;
      }

      this.anyHit[0] = true;
   }

   RevisionMappingFlags(org.tmatesoft.translator.hook2.TranslationLocation owner, boolean[] periodicHit, boolean[] anyHit) {
      this.owner = owner;
      this.periodicHit = periodicHit;
      this.anyHit = anyHit;
   }
}
