/*
 * Immutable holder for one commit's branch binding, its optional parent binding, revision,
 * sequence number, timestamp and change kind. Every value is set once in the constructor and read
 * back through getters. The constructor does no validation and makes no copies, so the binding
 * objects are shared with the caller.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitContext {

    /**
     * Null when the commit has no parent binding, so callers of getParentRef must check for it.
     */
    @Nullable
    private final BranchBinding parentRef;

    @NotNull
    private final BranchBinding ref;

    private final long revision;

    private final long sequence;

    private final long timestamp;

    /**
     * This field has no nullness annotation, so the constructor also accepts a null kind.
     */
    private final ChangeKind kind;

    public CommitContext(@Nullable BranchBinding parentRef,
                         @NotNull BranchBinding ref,
                         long revision,
                         long sequence,
                         long timestamp,
                         ChangeKind kind) {

        this.parentRef = parentRef;
        this.ref = ref;
        this.revision = revision;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.kind = kind;
    }

    @Nullable
    public BranchBinding getParentRef() {
        return parentRef;
    }

    @NotNull
    public BranchBinding getRef() {
        return ref;
    }

    public long getRevision() {
        return revision;
    }

    public long getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ChangeKind getKind() {
        return kind;
    }
}
