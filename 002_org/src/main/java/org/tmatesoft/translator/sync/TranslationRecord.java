/*
 * Parses and formats one-line records that pair an SVN revision and path with a commit ID, in
 * either sync direction. parse tries the SVN-to-Git wording, then the Git-to-SVN wording. It
 * returns null for text matching neither, or for text whose parts fail to convert. toString writes
 * the wording that matches the record's direction. fromResult builds a record from a repository
 * event, and main prints parse results for sample messages.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslationRecord implements SyncMessage {

    private static final long VERSION = 1;

    public static void main(String[] args) {
        System.out.println(TranslationRecord.parse("translated revision 100 of 'trunk' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(TranslationRecord.parse("translated revision 100 of 'branches/foo' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(TranslationRecord.parse("translated revision 100 of 'tags/1.0.3' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(TranslationRecord.parse("translated revision 100 of 'trunk foo bar' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(TranslationRecord.parse("translated revision 100 of 'branches/foo bar' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(TranslationRecord.parse("translated revision 100 of 'branches/foo bar to commit' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(TranslationRecord.parse("translated revision 100 of 'branches/foo bar to commit ' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));

        System.out.println(TranslationRecord.parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'trunk'"));
        System.out.println(TranslationRecord.parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo'"));
        System.out.println(TranslationRecord.parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo bar'"));
        System.out.println(TranslationRecord.parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo bar '"));
    }

    /**
     * Example: "translated revision 100 of 'trunk' to commit " followed by 40 lowercase hex digits
     * yields 100, trunk and the hex ID. The greedy path group takes everything up to the last
     * quote before " to commit", so 'branches/foo bar to commit' gives the path "branches/foo bar
     * to commit".
     */
    private static final Pattern SVN_PATTERN = Pattern.compile("translated revision (\\d+) of '(.+)' to commit ([0-9a-f]{40})");
    /**
     * The path is the final group and ends at the closing quote, so a space inside the quotes is
     * kept: 'branches/foo bar ' gives "branches/foo bar ".
     */
    private static final Pattern GIT_PATTERN = Pattern.compile("translated commit ([0-9a-f]{40}) to revision (\\d+) of '(.+)'");

    private final SyncDirection direction;
    private final CommitId commitId;
    private final String path;
    private final long revision;

    public static TranslationRecord parse(String message) {
        if (message == null) {
            return null;
        }
        // matches() requires the whole string to fit a pattern, so trimming lets surrounding
        // whitespace pass; whitespace inside the quotes is untouched.
        message = message.trim();
        SyncDirection syncDirection = null;
        String revisionString = null;
        String path = null;
        String commitIdString = null;

        Matcher svnMatcher = SVN_PATTERN.matcher(message);
        if (svnMatcher.matches()) {
            syncDirection = SyncDirection.SVN_TO_GIT;
            revisionString = svnMatcher.group(1);
            path = svnMatcher.group(2);
            commitIdString = svnMatcher.group(3);
        }
        Matcher gitMatcher = GIT_PATTERN.matcher(message);
        if (gitMatcher.matches()) {
            syncDirection = SyncDirection.GIT_TO_SVN;
            commitIdString = gitMatcher.group(1);
            revisionString = gitMatcher.group(2);
            path = gitMatcher.group(3);
        }

        // A message that fits neither pattern leaves syncDirection null and returns null without
        // logging.
        if (syncDirection == null || commitIdString == null) {
            return null;
        }

        // Every failure below, including a digit run too large for a long (for example a 20-digit
        // revision makes parseLong throw), is logged and turned into a null result.
        try {
            CommitId commitId = CommitId.parse(commitIdString);
            // A null from CommitId.parse is turned into an exception so it goes through the same
            // logging path.
            if (commitId == null) {
                throw TranslatorException.of(
                        "Failed to extract commit ID from message %s", message);
            }
            if (revisionString == null) {
                throw TranslatorException.of(
                        "Failed to extract revision from message %s", message);
            }

            long revision = Long.parseLong(revisionString);
            return new TranslationRecord(syncDirection, commitId, path, revision);
        } catch (Throwable e) {
            // a message that cannot be parsed is only logged
            Log.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Maps the event's notifier to the direction, its target to the commit ID, its kind value to
     * the path, and its revision to the revision.
     */
    public static TranslationRecord fromResult(RepositoryEvent resultSink) {
        return new TranslationRecord(resultSink.getNotifier(), resultSink.getTarget(),
                resultSink.getKind().getValue(), resultSink.getRevision());
    }

    public TranslationRecord(SyncDirection direction, CommitId commitId, String path, long revision) {
        this.direction = direction;
        this.commitId = commitId;
        this.path = path;
        this.revision = revision;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public CommitId getCommitId() {
        return commitId;
    }

    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TranslationRecord that = (TranslationRecord) o;

        if (revision != that.revision) return false;
        if (!commitId.equals(that.commitId)) return false;
        if (direction != that.direction) return false;
        // The path may be null and is compared null-safely; direction and commitId are
        // dereferenced directly.
        if (path != null ? !path.equals(that.path) : that.path != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = direction.hashCode();
        result = 31 * result + commitId.hashCode();
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The text follows the pattern for the record's direction; any direction other than
        // GIT_TO_SVN uses the SVN-first wording.
        if (direction == SyncDirection.GIT_TO_SVN) {
            return "translated commit " + commitId + " to revision " + revision + " of '" + path + "'";
        }
        return "translated revision " + revision + " of '" + path + "' to commit " + commitId;
    }

}
