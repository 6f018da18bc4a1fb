/*
 * Filters over a two-sided FileChange, where entry 0 is the source node and entry 1 the target.
 * matches decides whether a change itself is accepted, and accept forwards to it; matchesReverse
 * is reached through shouldDescend. The constants differ in how strict each test is, and RELEVANT
 * reuses ATTRIBUTES rather than repeating its comparison.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.Log;

public interface ChangeFilter {

    /**
     * Accepts every change in both directions.
     */
    ChangeFilter ALL = new ChangeFilter() {
        @Override
        public boolean matches(FileChange change) {
            return true;
        }

        @Override
        public boolean matchesReverse(FileChange change) {
            return true;
        }
    };

    /**
     * Expects exactly two entries. Matches as soon as kind, executable flag, missing flag or copy
     * source differ between source and target. Equal attributes mean the change is not of interest
     * here.
     */
    ChangeFilter ATTRIBUTES = new ChangeFilter() {
        @Override
        public boolean matches(FileChange change) {
            Log.requireIntsEqual(2, change.getEntryCount());
            final TreeNode source = change.getEntry(0);
            final TreeNode target = change.getEntry(1);

            // Both kind predicates are compared, so a kind change that flips only one of them
            // still counts; the copy sources go through org.eclipse.jgit.util.a.a and that result
            // is negated.
            return
                source.getKind().isNotDirectory() != target.getKind().isNotDirectory() ||
                    source.getKind().isDirectory() != target.getKind().isDirectory() ||
                    source.isExecutable() != target.isExecutable() ||
                    source.isMissing() != target.isMissing() ||
                    !org.eclipse.jgit.util.a.a(source.getCopyFrom(), target.getCopyFrom());
        }

        @Override
        public boolean matchesReverse(FileChange change) {
            return true;
        }
    };

    /**
     * Accepts a change when either side has no copy source; only when both have one does it fall
     * through to the same attribute test as ATTRIBUTES.
     */
    ChangeFilter COPY_SOURCE = new ChangeFilter() {
        @Override
        public boolean matches(FileChange change) {
            Log.requireIntsEqual(2, change.getEntryCount());
            final TreeNode source = change.getEntry(0);
            final TreeNode target = change.getEntry(1);

            if (source.getCopyFrom() == null) {
                return true;
            }
            if (target.getCopyFrom() == null) {
                return true;
            }

            return
                source.getKind().isNotDirectory() != target.getKind().isNotDirectory() ||
                    source.getKind().isDirectory() != target.getKind().isDirectory() ||
                    source.isExecutable() != target.isExecutable() ||
                    source.isMissing() != target.isMissing() ||
                    !org.eclipse.jgit.util.a.a(source.getCopyFrom(), target.getCopyFrom());
        }

        @Override
        public boolean matchesReverse(FileChange change) {
            return true;
        }
    };

    ChangeFilter RELEVANT = new ChangeFilter() {
        @Override
        public boolean matches(FileChange change) {
            final TreeNode source = change.getEntry(0);
            final TreeNode target = change.getEntry(1);

            // Having both copy sources is the only case passed on to ATTRIBUTES, so the two-entry
            // check inside it runs only then.
            if (source.getCopyFrom() == null || target.getCopyFrom() == null) {
                return true;
            }
            return ATTRIBUTES.matches(change);
        }

        @Override
        public boolean matchesReverse(FileChange change) {
            // False only when the source exists and the target is missing, which gives false ||
            // false; a missing source gives true whatever the target is.
            return change.getEntry(0).isMissing() || !change.getEntry(1).isMissing();
        }
    };

    ChangeFilter STRICT = new ChangeFilter() {
        @Override
        public boolean matches(FileChange change) {
            // Every change is accepted forward; only the reverse test is narrowed, the same way as
            // in RELEVANT.
            return ChangeFilter.ALL.matches(change);
        }

        @Override
        public boolean matchesReverse(FileChange change) {
            return change.getEntry(0).isMissing() || !change.getEntry(1).isMissing();
        }
    };

    boolean matches(FileChange change);

    boolean matchesReverse(FileChange change);

    /**
     * matches under the name its callers use.
     */
    default boolean accept(FileChange change) {
        return matches(change);
    }

    default boolean shouldDescend(FileChange change) {
        return matchesReverse(change);
    }

    /**
     * DEFAULT is ALL.
     */
    ChangeFilter DEFAULT = ALL;
}
