package org.tmatesoft.translator.hook2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Hook options that are told which commits carry unsynced changes, and which of their conflicts
 * need no report any more.
 */
public interface TranslationObserver {

    void setCommits(@NotNull List<UnsyncedBranch> commits);

    void ignorePath(@NotNull PathConflict conflict);

    /**
     * bind and setUnsyncedBranches only forward to setCommits, so an implementation needs to
     * override setCommits alone.
     */
    default void bind(@NotNull List<UnsyncedBranch> commits) {
        setCommits(commits);
    }

    default void setUnsyncedBranches(@NotNull List<UnsyncedBranch> commits) {
        setCommits(commits);
    }

    /**
     * Forwards to ignorePath, so overriding ignorePath covers both names.
     */
    default void track(@NotNull PathConflict conflict) {
        ignorePath(conflict);
    }

    /**
     * Tells nothing to anybody (UnsyncedChangeResolver's observer when its hook options are not an
     * observer).
     */
    TranslationObserver DEFAULT = new TranslationObserver() {
        // Both callbacks do nothing, so passing DEFAULT never fails and records nothing.
        @Override
        public void setCommits(@NotNull List<UnsyncedBranch> commits) {
        }

        @Override
        public void ignorePath(@NotNull PathConflict conflict) {
        }
    };
}
