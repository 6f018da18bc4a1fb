package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.SyncDirection;

/**
 * Receives the revisions of the mapping ref (NoteMappingStore.forEachMapping), with the direction
 * the mapping was made in, null when its commit does not tell.
 */
public interface MappingCallback {
    /**
     * Implementations must allow a null direction; the revision is passed as read from the mapping
     * ref.
     */
    void accept(long revision, @Nullable SyncDirection direction);
}
