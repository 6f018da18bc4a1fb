package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.PositionTracker;

import java.io.File;

/**
 * Determines whether Git garbage collection should run, based on the commit counts
 * before and after a translation step.
 */
public interface GcPolicy {

    /**
     * By default, collection runs each time the commit count crosses a multiple of 1000.
     */
    GcPolicy DEFAULT = new IntervalGcPolicy(1000);

    boolean shouldCollect(String gitPath, File gitDir, long previousCommitCount, long commitCount, PositionTracker storagePolicyContext);

}
