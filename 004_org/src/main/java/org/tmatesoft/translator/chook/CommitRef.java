/*
 * Holds an old and a new commit id together with the metadata store they belong to. All three are
 * non-null and set at construction, and getSize reads its value from that store.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

class CommitRef {

    @NotNull
    private final ObjectId oldId;
    @NotNull
    private final ObjectId newId;
    @NotNull
    private final com.miratra.svngitkit.core.internal.Metadata store;

    public CommitRef(@NotNull ObjectId oldId, @NotNull ObjectId newId, @NotNull com.miratra.svngitkit.core.internal.Metadata store) {
        this.oldId = oldId;
        this.newId = newId;
        this.store = store;
    }

    @NotNull
    public ObjectId getOldId() {
        return oldId;
    }

    @NotNull
    public ObjectId getNewId() {
        return newId;
    }

    @NotNull
    public com.miratra.svngitkit.core.internal.Metadata getStore() {
        return store;
    }

    /**
     * Returns the store's revision number, read on every call rather than cached.
     */
    public long getSize() {
        return getStore().getRevision();
    }
}
