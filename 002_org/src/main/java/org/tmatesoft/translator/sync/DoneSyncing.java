/*
 * Message marking the end of a sync pass, with its direction and, for fetches, the refs that
 * changed. parse reads the text that toString writes: a header line, followed for fetches by the
 * ref list in GitLayoutChange's format. equals and hashCode use direction and refs together.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.chook.SyncDirection;

public class DoneSyncing implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SENDING_DONE = "Done sending commits";

    public static final String FETCHING_DONE = "Done fetching changes, the following refs were updated:";

    public static DoneSyncing parse(String text) {

        if (text == null) {
            return null;
        }

        // Matching is by prefix on the trimmed text, so anything after the send header is ignored.
        String trimmed = text.trim();
        if (trimmed.startsWith(SENDING_DONE)) {
            DoneSyncing sending = new DoneSyncing(SyncDirection.GIT_TO_SVN, Collections.<GitLayoutChange>emptyList());

            return sending;
        }

        if (trimmed.startsWith(FETCHING_DONE)) {
            // Everything after the fetch header, trimmed, is handed to GitLayoutChange.parse.
            String refsText = trimmed.substring(FETCHING_DONE.length()).trim();
            List<GitLayoutChange> refs = GitLayoutChange.parse(refsText);

            DoneSyncing fetching = new DoneSyncing(SyncDirection.SVN_TO_GIT, refs);

            return fetching;
        }

        // Neither header matched; the null lets SyncMessageParser try the next message type.
        return null;
    }

    private final SyncDirection direction;

    private final List refs;

    public DoneSyncing(SyncDirection direction, List refs) {
        this.direction = direction;
        this.refs = refs;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public List getRefs() {
        return refs;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        DoneSyncing that = (DoneSyncing) other;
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

        return j;
    }

    @Override
    public String toString() {
        // The ternary binds first. A send prints only its header and no refs; every other
        // direction prints the header, a newline and the formatted refs.
        return direction == SyncDirection.GIT_TO_SVN ? SENDING_DONE : FETCHING_DONE + "\n" + GitLayoutChange.format(refs);
    }
}
