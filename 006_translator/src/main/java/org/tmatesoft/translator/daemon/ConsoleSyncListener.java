/*
 * Turns sync progress callbacks into indented text lines printed through the command request, so a
 * console client sees each translation phase and each translated commit or revision as it happens.
 * Only the four callbacks overridden here print anything; every other event falls back to the
 * behaviour inherited from the base listener.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.message.NullSyncListener;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.process.ReportMessages;

public class ConsoleSyncListener extends NullSyncListener {

    private final CommandRequest request;

    public ConsoleSyncListener(CommandRequest request) {
        this.request = request;
    }

    @Override
    public void startTranslation(@NotNull TranslationStart marker) {
        // Any direction other than GIT_TO_SVN is reported as SVN-to-Git.
        if (marker.getDirection() == SyncDirection.GIT_TO_SVN) {
            request.printMessage("  translating Git commits to SVN revisions...");
        } else {
            request.printMessage("  translating SVN revisions to Git commits...");
        }
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart marker) {
        // Only the Git-to-SVN direction prints here; any other direction produces no output.
        if (marker.getDirection() == SyncDirection.GIT_TO_SVN) {
            request.printMessage("  recovering unsynced Git commits...");
        }
    }

    @Override
    public void onTranslation(@NotNull TranslationMarker marker) {
        if (marker.getType() == SyncDirection.GIT_TO_SVN) {
            request.printMessage("    translated commit " + marker.getCommitId() + " to revision " + marker.getRevision());
        } else {
            request.printMessage("    translated revision " + marker.getRevision() + " to commit " + marker.getCommitId());
        }
    }

    @Override
    public void syncDone(@NotNull SyncDone marker) {
        // An empty commit list prints nothing, so a sync with nothing left unsynced ends without a
        // summary line.
        if (!marker.getCommits().isEmpty()) {
            request.printMessage(ReportMessages.buildUnsyncedCommitsMessage(marker.getCommits()));
        }
    }

}
