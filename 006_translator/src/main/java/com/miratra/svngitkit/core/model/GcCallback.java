package com.miratra.svngitkit.core.model;

import com.miratra.svngitkit.core.fetch.PositionTracker;

import java.io.File;

/**
 * Told after a translation step how many commits the Git repository held before and after it, so
 * that it can decide to collect garbage in that repository.
 */
public interface GcCallback {

    /**
     * The counts are taken before and after the step; equal counts mean the step added no commits.
     */
    void onGcCheck(String gitPath, File gitDir, long previousCommitCount, long commitCount, PositionTracker storagePolicyContext);

}
