/*
 * Turns sync events into indented progress lines on a CommandContext: two spaces for phases and
 * four for each translated commit. The wording depends on whether the event's direction is
 * GIT_TO_SVN. Event types not overridden here fall back to EmptySyncListener.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.EmptySyncListener;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TryingToSync;

public class ProgressLogger extends EmptySyncListener {

    private final CommandContext output;

    public ProgressLogger(CommandContext output) {
        this.output = output;
    }

    @Override
    public void handle(TryingToSync tryingToSync) {
        if (tryingToSync.getDirection() == SyncDirection.GIT_TO_SVN) {
            output.write("  translating Git commits to SVN revisions...");
        } else {
            output.write("  translating SVN revisions to Git commits...");
        }
    }

    @Override
    public void handle(TryingUnsyncedCommits tryingUnsyncedCommits) {
        // Recovery in the other direction writes nothing.
        if (tryingUnsyncedCommits.getDirection() == SyncDirection.GIT_TO_SVN) {
            output.write("  recovering unsynced Git commits...");
        }
    }

    @Override
    public void handle(TranslationRecord translationRecord) {
        // The order of commit and revision in the line follows the direction; for GIT_TO_SVN it
        // reads, for example, commit abc to revision 5.
        if (translationRecord.getDirection() == SyncDirection.GIT_TO_SVN) {
            output.write("    translated commit " + translationRecord.getCommitId() + " to revision " + translationRecord.getRevision());
        } else {
            output.write("    translated revision " + translationRecord.getRevision() + " to commit " + translationRecord.getCommitId());
        }
    }

    @Override
    public void handle(SyncCompleted syncCompleted) {
        // Nothing is written when every commit was synced.
        if (!syncCompleted.getRemainingCommits().isEmpty()) {
            output.write(ConsolePrinter.formatUnsyncedCommits(syncCompleted.getRemainingCommits()));
        }
    }
}
