/*
 * Converts between a mapping record and the one-line message text stating which SVN revision of a
 * path corresponds to which Git commit. parse reads the SVN-to-Git and Git-to-SVN forms of that
 * text into an immutable marker, of builds a marker from a MappingEvent, and toString writes the
 * text back out. Equality and hashing cover direction, commit, path and revision together.
 */
package org.tmatesoft.translator.message;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslationMarker implements SyncMessage {

    /**
     * Shows how the greedy path group behaves: for "'branches/foo bar to commit ' to commit
     * <hash>" the path becomes "branches/foo bar to commit " with its trailing space, because the
     * match must still end in the 40-character hash.
     */
    public static void printExamples(String[] args) {
        System.out.println(parse("translated revision 100 of 'trunk' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(parse("translated revision 100 of 'branches/foo' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(parse("translated revision 100 of 'tags/1.0.3' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(parse("translated revision 100 of 'trunk foo bar' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(parse("translated revision 100 of 'branches/foo bar' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(parse("translated revision 100 of 'branches/foo bar to commit' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));
        System.out.println(parse("translated revision 100 of 'branches/foo bar to commit ' to commit 9e64143e849829a94f87e465ffee741cd649a8b6"));

        System.out.println(parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'trunk'"));
        System.out.println(parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo'"));
        System.out.println(parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo bar'"));
        System.out.println(parse("translated commit 9e64143e849829a94f87e465ffee741cd649a8b6 to revision 100 of 'branches/foo bar '"));
    }

    private static final long VERSION = 1;

    /**
     * Each pattern must cover the whole trimmed message: the revision is digits only (no sign),
     * the commit is exactly 40 lowercase hex characters (an uppercase hash does not match), and
     * the quoted path may itself contain spaces and quotes.
     */
    private static final Pattern SVN_PATTERN =
            Pattern.compile("translated revision (\\d+) of '(.+)' to commit ([0-9a-f]{40})");
    private static final Pattern GIT_PATTERN =
            Pattern.compile("translated commit ([0-9a-f]{40}) to revision (\\d+) of '(.+)'");

    @Nullable
    public static TranslationMarker parse(@Nullable String message) {
        if (message == null) {
            return null;
        }

        // Only outer whitespace such as a trailing newline is removed; spaces inside the quoted
        // path are kept.
        final String tidyMessage = message.trim();

        SyncDirection type = null;
        String revisionText = null;
        String commitIdText = null;
        String path = null;

        final Matcher svnMatcher = SVN_PATTERN.matcher(tidyMessage);
        if (svnMatcher.matches()) {
            type = SyncDirection.SVN_TO_GIT;
            revisionText = svnMatcher.group(1);
            path = svnMatcher.group(2);
            commitIdText = svnMatcher.group(3);
        }

        // At most one pattern can match, because one form starts with "translated revision" and
        // the other with "translated commit", so this block never overwrites a result from the
        // first.
        final Matcher gitMatcher = GIT_PATTERN.matcher(tidyMessage);
        if (gitMatcher.matches()) {
            type = SyncDirection.GIT_TO_SVN;
            commitIdText = gitMatcher.group(1);
            revisionText = gitMatcher.group(2);
            path = gitMatcher.group(3);
        }

        // Any text that fits neither form gives null rather than an exception.
        if (type == null || commitIdText == null) {
            // Not a message we recognise
            return null;
        }

        // Every failure in here ends in a logged null. This includes a null from CommitId.parse,
        // or a revision too large for a long, such as 20 nines exceeding Long.MAX_VALUE and
        // throwing NumberFormatException. Callers therefore only need a null check.
        try {
            final CommitId commitId = CommitId.parse(commitIdText);

            if (commitId == null) {
                throw TranslatorException.create("Failed to extract commit ID from message %s", tidyMessage);
            }

            if (revisionText == null) {
                throw TranslatorException.create("Failed to extract revision from message %s", tidyMessage);
            }

            final long revision = Long.parseLong(revisionText);

            return new TranslationMarker(type, commitId, path, revision);
        } catch (Throwable t) {
            // Failed to get any properties from the string
            Logger2.getInstance().log(t);
        }

        return null;
    }

    @NotNull
    public static TranslationMarker of(final @NotNull MappingEvent event) {
        // Copies the event's four values as they are, without checking them.
        return new TranslationMarker(event.getType(), event.getCommitId(), event.getPath(), event.getRevision());
    }

    @NotNull private final SyncDirection type;
    @NotNull private final CommitId commitId;
    /**
     * parse always yields a non-empty path, because its group needs at least one character, but of
     * may pass null. toString then prints it as 'null'.
     */
    @Nullable private final String path;
    private final long revision;

    public TranslationMarker(@NotNull SyncDirection type, @NotNull CommitId commitId, @Nullable String path, long revision) {
        this.type = type;
        this.commitId = commitId;
        this.path = path;
        this.revision = revision;
    }

    @NotNull
    public SyncDirection getType() {
        return type;
    }

    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass instance never equals a plain marker.
        if (o == null || getClass() != o.getClass()) return false;

        TranslationMarker that = (TranslationMarker) o;

        if (revision != that.revision) return false;
        if (!commitId.equals(that.commitId)) return false;
        if (type != that.type) return false;
        if (path != null) {
            if (!path.equals(that.path)) {
                return false;
            }
        } else {
            if (that.path != null) return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + commitId.hashCode();
        result = 31 * result + (path != null ? path.hashCode() : 0);
        // Folds the 64-bit revision into an int by XORing its high and low halves; revision 100
        // has zero high bits and contributes 100.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Any direction other than GIT_TO_SVN, including SVN_TO_GIT, is written in the
        // revision-first form that SVN_PATTERN reads.
        if (type == SyncDirection.GIT_TO_SVN) {
            return "translated commit " + commitId + " to revision " + revision + " of '" + path + "'";
        } else {
            return "translated revision " + revision + " of '" + path + "' to commit " + commitId;
        }
    }

}
