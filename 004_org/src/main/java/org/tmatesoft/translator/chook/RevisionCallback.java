/*
 * Called with a revision number and an optional sync direction, which may be null.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.Nullable;

public interface RevisionCallback {

    void onRevision(long revision, @Nullable SyncDirection direction);
}
