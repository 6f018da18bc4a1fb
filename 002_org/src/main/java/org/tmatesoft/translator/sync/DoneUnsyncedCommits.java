/*
 * Message marking the end of a pass over commits that were not synced earlier. A send carries only
 * a commit list; a fetch carries a commit list and the refs that changed. toString writes each
 * header followed by its section. parse splits text on those same headers and hands the sections
 * to UnsyncedCommit.parseList and GitLayoutChange.parse. equals compares commits, direction and
 * refs.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.UnsyncedCommit;

public class DoneUnsyncedCommits implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SENDING_HEADER = "Done sending unsynced commits:";

    public static final String FETCHING_HEADER = "Done fetching unsynced commits:";

    public static final String REFS_UPDATED_HEADER = "The following refs were updated:";

    public static DoneUnsyncedCommits parse(String text) {
        if (text == null) {
            return null;
        }

        String trimmed = text.trim();
        // The send header is tested first; the two headers differ right after "Done ", so at most
        // one can match.
        int j = trimmed.startsWith(SENDING_HEADER) ? 1 : 0;
        if (j != 0) {
            String commitsText = trimmed.substring(SENDING_HEADER.length()).trim();
            List commits = UnsyncedCommit.parseList(commitsText);
            // A send never reports refs.
            List<GitLayoutChange> refs = Collections.emptyList();

            DoneUnsyncedCommits result = new DoneUnsyncedCommits(SyncDirection.GIT_TO_SVN, refs, commits);

            return result;

        }

        j = trimmed.startsWith(FETCHING_HEADER) ? 1 : 0;
        if (j != 0) {
            String body = trimmed.substring(FETCHING_HEADER.length()).trim();
            // The refs header splits the fetch body into commits before it and refs after it.
            // Example: body "A\nB\nThe following refs were updated:\nR" gives commits text "A\nB"
            // and refs text "R".
            int i = body.indexOf(REFS_UPDATED_HEADER);
            String commitsText;
            if (i < 0) {
                commitsText = body;
            } else {
                commitsText = body.substring(0, i);
            }


            List<?> commits = UnsyncedCommit.parseList(commitsText.trim());
            List<GitLayoutChange> refs;
            // Without the refs header the whole body is commits and refs is empty.
            if (i < 0) {
                refs = Collections.emptyList();
            } else {
                String refsSection = body.substring(i).trim();
                // body.substring(i) starts exactly at the header, so cutting off its length leaves
                // only the ref lines.
                String refsText = refsSection.substring(REFS_UPDATED_HEADER.length()).trim();
                refs = GitLayoutChange.parse(refsText);
            }

            DoneUnsyncedCommits result = new DoneUnsyncedCommits(SyncDirection.SVN_TO_GIT, refs, commits);

            return result;

        }

        // Neither header matched; null lets the caller try another type.
        return null;
    }

    private final SyncDirection direction;

    private final List refs;

    private final List commits;

    public DoneUnsyncedCommits(SyncDirection direction, List refs, List commits) {
        this.direction = direction;
        this.refs = refs;
        this.commits = commits;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public List getRefs() {
        return refs;
    }

    public List getCommits() {
        return commits;
    }

    @Override
    public boolean equals(Object other) {
        DoneUnsyncedCommits that;

        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        that = (DoneUnsyncedCommits) other;

        if (!this.commits.equals(that.commits)) {
            return false;
        }
        if (this.direction != that.direction) {
            return false;
        }

        if (!this.refs.equals(that.refs)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int i = this.direction.hashCode();

        int j = 31 * i + this.refs.hashCode();
        int k = 31 * j + this.commits.hashCode();

        return k;
    }

    @Override
    public String toString() {
        // A fetch always prints the refs header, so parse takes the splitting branch when it reads
        // fetch output back; a send prints no refs.
        return direction == SyncDirection.GIT_TO_SVN
                ? SENDING_HEADER + "\n" + UnsyncedCommit.formatList(commits)
                : FETCHING_HEADER + "\n" + UnsyncedCommit.formatList(commits) + "\n" + REFS_UPDATED_HEADER + "\n" + GitLayoutChange.format(refs);
    }
}
