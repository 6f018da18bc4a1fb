package org.tmatesoft.translator.chook;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Fills a list owned by the caller in place; the list is not copied.
 */
class LayoutChangeCollector implements com.miratra.svngitkit.core.fetch.CopyListener {
   final List entries;
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   /**
    * Each reported copy becomes one SvnLayoutChange appended to the shared list, in callback order.
    */
   public void onCopy(@NotNull String pathInBranch, long fromRevision, @NotNull String pathInCopyBranch, long copyFromRevision) {
      this.entries.add(new org.tmatesoft.translator.repository.SvnLayoutChange(pathInBranch, fromRevision, pathInCopyBranch, copyFromRevision));
   }

   /**
    * The caller keeps its reference to entries and reads the collected changes from it.
    */
   LayoutChangeCollector(org.tmatesoft.translator.hook2.TranslationLocation owner, List entries) {
      this.owner = owner;
      this.entries = entries;
   }
}
