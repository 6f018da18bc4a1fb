/*
 * Message announcing an attempt to sync commits that were left unsynced, with its direction and
 * the commit list. parse picks the direction from the header, hands the rest to
 * UnsyncedCommit.parseList, and rejects the text when that list is empty. toString writes the same
 * header, a newline and the output of UnsyncedCommit.formatList.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import java.util.List;

import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.UnsyncedCommit;

public class TryingUnsyncedCommits implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SEND_PREFIX = "Trying to send unsynced commits:";

    public static final String FETCH_PREFIX = "Trying to fetch unsynced commits:";

    public static TryingUnsyncedCommits parse(String text) {
        String commitsText;
        SyncDirection direction;
        List commits;

        if (text == null) {
            return null;
        }

        String trimmed = text.trim();
        // The send header is checked first; the two headers differ only in the verb, so only one
        // can match.
        int i = trimmed.startsWith(SEND_PREFIX) ? 1 : 0;
        if (i != 0) {
            // Everything after the header is the commit list; it is trimmed below before parsing.
            commitsText = trimmed.substring(SEND_PREFIX.length());
            direction = SyncDirection.GIT_TO_SVN;
        }
        else {
            i = trimmed.startsWith(FETCH_PREFIX) ? 1 : 0;
            if (i != 0) {
                commitsText = trimmed.substring(FETCH_PREFIX.length());
                direction = SyncDirection.SVN_TO_GIT;
            }
            else {
                return null;
            }
        }

        commits = UnsyncedCommit.parseList(commitsText.trim());
        // A header with no commits is not accepted, so parse never yields an empty commit list.
        if (commits.isEmpty()) {
            return null;
        }

        TryingUnsyncedCommits result = new TryingUnsyncedCommits(direction, commits);

        return result;
    }

    private final SyncDirection direction;

    private final List commits;

    public TryingUnsyncedCommits(SyncDirection direction, List commits) {
        this.direction = direction;
        this.commits = commits;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public List getCommits() {
        return commits;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        TryingUnsyncedCommits that = (TryingUnsyncedCommits) other;

        // Lists compare element by element in order, so the same commits in another order are
        // unequal.
        if (!this.commits.equals(that.commits)) {
            return false;
        }

        if (this.direction != that.direction) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int i = this.direction.hashCode();
        int j = 31 * i + this.commits.hashCode();

        return j;
    }

    @Override
    public String toString() {
        // The literals equal SEND_PREFIX and FETCH_PREFIX, so parse reads this output back; any
        // direction other than GIT_TO_SVN prints the fetch header.
        return direction == SyncDirection.GIT_TO_SVN
                ? "Trying to send unsynced commits:" + "\n" + UnsyncedCommit.formatList(commits)
                : "Trying to fetch unsynced commits:" + "\n" + UnsyncedCommit.formatList(commits);
    }
}
