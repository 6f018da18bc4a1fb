/*
 * Callback told that a target path at a revision was copied from a source path at a revision.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;

public interface CopyListener {

    void onCopy(@NotNull String targetNodePath, long targetRevision, @NotNull String sourcePath, long sourceRevision);

}
