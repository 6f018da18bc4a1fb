package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.PositionTracker;

import java.io.File;

/**
 * Chooses to collect garbage if a specified number of Git commits-to-Subversion revisions
 * are crossed between translation steps.
 */
public class IntervalGcPolicy implements GcPolicy {

    private final int interval;

    public IntervalGcPolicy(int interval) {
        this.interval = interval;
    }

    @Override
    public boolean shouldCollect(String gitPath, File gitDir, long previousCommitCount, long commitCount, PositionTracker storagePolicyContext) {
        // An interval of zero or less turns collection off completely.
        if (interval <= 0) {
            return false;
        }
        // Uses integer division to test whether a multiple of interval was crossed. With interval
        // 1000, going from 999 to 1001 gives 1 > 0 and collects, but going from 1001 to 1999 does
        // not.
        return commitCount / interval > previousCommitCount / interval;
    }
}
