package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.jallefen.lib.config.CoreConfig;

/**
 * Handles each indexed file whose text or eol attributes changed, as WorkTreeChangeDetector walks
 * the index.
 */
interface EntryProcessor {
    /**
     * Called once per matching index entry; fileMode and blobId describe the entry as it is
     * indexed.
     */
    void processEntry(String path,
                      FileMode fileMode,
                      CommitId blobId,
                      Repository repository,
                      CoreConfig coreConfig,
                      FileSystemPolicy options,
                      AttributeState state);
}
