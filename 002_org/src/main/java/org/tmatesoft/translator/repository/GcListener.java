/*
 * Callback that, on each gc check, asks its policy whether to collect and, if so, runs its
 * configured command with the given Git executable. The policy decision comes first, so the
 * missing-Git message is logged only when a collection is actually due.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.model.GcCallback;
import com.miratra.svngitkit.core.fetch.PositionTracker;

import java.io.File;

import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.log.Log;

/**
 * Runs a {@link GcCommand garbage collector} whenever a {@link GcPolicy} asks for it.
 */
public class GcListener implements GcCallback {

    private final GcCommand gcCommand;
    private final GcPolicy policy;

    public GcListener(GcCommand gcCommand, GcPolicy policy) {
        this.gcCommand = gcCommand;
        this.policy = policy;
    }

    public void onGcCheck(String gitPath, File gitDir, long previousCommitCount, long commitCount, PositionTracker storagePolicyContext) {
        if (!policy.shouldCollect(gitPath, gitDir, previousCommitCount, commitCount, storagePolicyContext)) {
            return;
        }

        // A null Git path means no executable was found; collection is skipped with an info
        // message instead of failing.
        if (gitPath == null) {
            Log.get().info("No usable Git command configured neither in '%s' option nor in PATH, not running Git garbage collector in '%s'.", Setting.coreGitPath, gitDir);
        } else {
            Log.get().info("Running periodical Git garbage collector in '%s'.", gitDir);
            gcCommand.run(gitPath, gitDir);
        }
    }
}
