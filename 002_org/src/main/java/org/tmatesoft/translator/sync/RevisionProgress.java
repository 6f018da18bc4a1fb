/*
 * Progress message for one sync pass. A fetch (SVN_TO_GIT) carries a revision range. A send
 * (GIT_TO_SVN) stores 0 as the start and the commit count as the end, so getCommitCount and
 * toString give the count back. parse accepts exactly the two phrases toString writes and returns
 * null for anything else.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.SyncDirection;

public class RevisionProgress implements SyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * matches() needs the whole trimmed text to fit, e.g. "Fetching revisions from r10 to r25";
     * extra words before or after make it fail.
     */
    private static final Pattern FETCH_PATTERN = Pattern.compile("Fetching\\s+revisions\\s+from\\s+r(\\d+)\\s+to\\s+r(\\d+)");

    private static final Pattern SEND_PATTERN = Pattern.compile("Sending\\s+(\\d+)\\s+commits");

    public static RevisionProgress parse(String text) {

        Matcher matcher;
        String count;

        if (text == null) {
            return null;
        }

        // Trimmed so that surrounding whitespace doesn't defeat matches().
        String trimmed = text.trim();

        try {
            matcher = FETCH_PATTERN.matcher(trimmed);
            if (matcher.matches()) {
                String from = matcher.group(1);
                String to = matcher.group(2);
                if ((from != null) && (to != null)) {
                    // Example: "Fetching revisions from r10 to r25" gives SVN_TO_GIT, 10, 25.
                    RevisionProgress progress = new RevisionProgress(SyncDirection.SVN_TO_GIT, Long.parseLong(from), Long.parseLong(to));

                    return progress;
                }
            }

            matcher = SEND_PATTERN.matcher(trimmed);
            if (matcher.matches()) {
                count = matcher.group(1);

                if (count != null) {
                    // Example: "Sending 7 commits" gives GIT_TO_SVN with from 0 and to 7, so
                    // getCommitCount returns 7.
                    return new RevisionProgress(SyncDirection.GIT_TO_SVN, 0, Long.parseLong(count));
                }
            }


            return null;
        }
        catch (Throwable e) {
            Log.getInstance().log(e, "Failed to parse message '%s'", trimmed);
        }

        return null;
    }

    private final SyncDirection direction;

    private final long fromRevision;

    private final long toRevision;

    public RevisionProgress(SyncDirection direction, long fromRevision, long toRevision) {
        this.direction = direction;
        this.fromRevision = fromRevision;
        this.toRevision = toRevision;
    }

    public SyncDirection getDirection() {
        return this.direction;
    }

    public long getFromRevision() {
        return this.fromRevision;
    }

    public long getToRevision() {
        return this.toRevision;
    }

    public long getCommitCount() {
        // Distance between the two ends regardless of their order: r10 to r25 gives 15, and a send
        // stored as 0 to 7 gives 7.
        long l1 = this.toRevision - this.fromRevision;

        return Math.abs(l1);
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        RevisionProgress that = (RevisionProgress) other;
        if (this.direction != that.direction) {
            return false;
        }

        if (this.fromRevision != that.fromRevision) {
            return false;
        }

        if (this.toRevision != that.toRevision) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        int l;

        if (this.direction != null) {
            i = this.direction.hashCode();
        }

        // Standard fold of a long's high and low 32 bits into an int, as Long.hashCode does.
        i = 31 * i + (int) (this.fromRevision ^ this.fromRevision >>> 32);

        l = 31 * i + (int) (this.toRevision ^ this.toRevision >>> 32);

        return l;
    }

    @Override
    public String toString() {
        // Any direction other than SVN_TO_GIT, null included, prints the send form.
        return this.direction == SyncDirection.SVN_TO_GIT
                ? "Fetching revisions from r" + this.fromRevision + " to r" + this.toRevision
                : "Sending " + getCommitCount() + " commits";
    }
}
