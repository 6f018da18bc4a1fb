/*
 * Final message of a sync: successful when no unsynced commits remain, and abnormal otherwise,
 * with those commits listed. isComplete, toString and parse all key on whether the list is empty,
 * so parse never produces an abnormal message with an empty list.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.repository.UnsyncedCommit;

public class SyncCompleted implements SyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Shared success instance; parse returns this same object for every success text.
     */
    public static final SyncCompleted SUCCESS = new SyncCompleted(Collections.<UnsyncedCommit>emptyList());

    public static final String SUCCESS_TEXT = "Sync completed successfully";

    public static final String ABNORMAL_TEXT = "Sync completed abnormally; the following unsynced commits remain:";

    public static SyncCompleted parse(String text) {

        if (text == null) {
            return null;
        }

        String trimmed = text.trim();
        int i = trimmed.startsWith(SUCCESS_TEXT) ? 1 : 0;
        if (i != 0) {
            return SUCCESS;
        }

        i = trimmed.startsWith(ABNORMAL_TEXT) ? 1 : 0;
        if (i != 0) {
            // Everything after the abnormal header is taken as the commit list.
            String commitsText = trimmed.substring(ABNORMAL_TEXT.length());
            List commits = UnsyncedCommit.parseList(commitsText.trim());
            // An abnormal header with no commits yields null rather than an object whose toString
            // would print the success text.
            if ((commits != null) && !commits.isEmpty()) {
                return new SyncCompleted(commits);
            }

            return null;
        }

        return null;
    }

    private final List remainingCommits;

    public SyncCompleted(List remainingCommits) {
        this.remainingCommits = remainingCommits;
    }

    public List getRemainingCommits() {
        return remainingCommits;
    }

    public boolean isComplete() {
        return remainingCommits.isEmpty();
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        SyncCompleted syncCompleted = (SyncCompleted) other;

        if (!this.remainingCommits.equals(syncCompleted.remainingCommits)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int i = this.remainingCommits.hashCode();

        return i;
    }

    @Override
    public String toString() {
        // An empty list prints SUCCESS_TEXT, so SUCCESS round-trips through parse.
        String text = remainingCommits.isEmpty()
                ? SUCCESS_TEXT
                : ABNORMAL_TEXT + "\n" + UnsyncedCommit.formatList(remainingCommits);

        return text;
    }
}
