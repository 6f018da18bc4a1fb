package org.tmatesoft.translator.repository;

import java.util.List;

import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.ReferenceDiff;

/**
 * The refs SVN maps (before) against the Git refs (after), with the unsynced-commit groups found
 * in Git at the same time (twin of the 004 chook.RefChange, over graph.RefSnapshot).
 */
public class RefChange {
    private final RefSnapshot before;
    private final RefSnapshot after;
    /**
     * The list is kept and returned exactly as given, including null.
     */
    private final List changes;

    public RefChange(RefSnapshot before, RefSnapshot after, List changes) {
        this.before = before;
        this.after = after;
        this.changes = changes;
    }

    public RefSnapshot getBefore() {
        return before;
    }

    public RefSnapshot getAfter() {
        return after;
    }

    /**
     * The SyncConflict groups of unsynced commits.
     */
    public List getChanges() {
        return changes;
    }

    /**
     * Equal snapshots mean that Git holds nothing SVN does not.
     */
    public boolean isChanged() {
        // This relies on RefSnapshot equality. Two snapshots with the same refs compare as
        // unchanged.
        return !before.equals(after);
    }

    public ReferenceDiff createMapping() {
        // Before is passed first, so the diff reads from the SVN side toward the Git side.
        return ReferenceDiff.compare(before, after);
    }

    // The names 006 callers of TranslationLocation.getUncommittedState() use.

    public boolean hasChanges() {
        return isChanged();
    }

    /**
     * True when the Git side holds any mapped ref.
     */
    public boolean hasContent() {
        // This looks only at the Git side. An empty after snapshot gives false whatever before
        // holds.
        return !after.getCommitIds().isEmpty();
    }
}
