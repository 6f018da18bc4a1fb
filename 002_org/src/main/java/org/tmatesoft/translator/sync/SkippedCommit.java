/*
 * Message naming a commit that a sync pass skipped. It is built either from a SkippedRevisionEvent
 * or by parsing "skipped commit " followed by a 40-character hex id, the form toString writes.
 * Equality and hashing depend only on the commit.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;

public class SkippedCommit implements SyncMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Exactly 40 lowercase hex digits; uppercase letters or a short id do not match.
     */
    private static final Pattern PATTERN = Pattern.compile("skipped commit ([0-9a-f]{40})");

    public static SkippedCommit parse(String text) {
        String hash;
        ObjectId objectId;
        CommitId commitId;
        SkippedCommit skippedCommit;

        if (text == null) {
            return null;
        }

        // Unlike the other parsers, this one does not trim the text, so surrounding whitespace or
        // a trailing newline makes matches() fail.
        Matcher matcher = PATTERN.matcher(text);
        hash = null;
        if (matcher.matches()) {
            hash = matcher.group(1);
        }

        if (hash == null) {
            return null;
        }
        // The regex has already checked the form; any Throwable from ObjectId or CommitId is
        // logged and null is returned.
        try {
            objectId = ObjectId.fromString(hash);

            commitId = CommitId.of(objectId);
            skippedCommit = new SkippedCommit(commitId);

            return skippedCommit;
        }
        catch (Throwable e) {
            Log.getInstance().log(e);
        }

        return null;
    }

    /**
     * Takes the commit straight from the event, with no parsing.
     */
    public static SkippedCommit of(SkippedRevisionEvent event) {
        CommitId commitId = event.getCommit();

        SkippedCommit skippedCommit = new SkippedCommit(commitId);

        return skippedCommit;
    }

    private final CommitId commit;

    public SkippedCommit(CommitId commit) {
        this.commit = commit;
    }

    public CommitId getCommit() {
        return commit;
    }

    @Override
    public boolean equals(Object other) {
        SkippedCommit that;

        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        that = (SkippedCommit) other;

        if (!this.commit.equals(that.commit)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int i = this.commit.hashCode();

        return i;
    }

    @Override
    public String toString() {
        // parse reads this back only when the commit's text form is 40 lowercase hex digits.
        String text = "skipped commit " + this.commit.toString();

        return text;
    }
}
