/*
 * Tracks a commit kept under a ref named "refs/subgit/unsynced/" plus the original ref without
 * "refs/", a slash and a name. Static helpers convert between original and stored ref names and
 * serialize lists as "<id> <stored ref>" lines. Each instance also carries a status message that
 * starts empty and can be loaded from or saved to a RefStorage keyed by commit id. The mark
 * methods replace or extend the message and flag it for persistState.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.log.Log;

public class UnsyncedCommit {

    public static final String UNSYNCED_PREFIX = "refs/subgit/unsynced/";

    private static final String DATE_PATTERN = "MMMM dd, yyyy";
    private static final Pattern REF_LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+(.+)$");

    public static UnsyncedCommit create(Ref2 originalRef,
                                        String refName,
                                        com.miratra.svngitkit.core.fetch.CommitId id) {
        return new UnsyncedCommit(originalRef, toUnsyncedRef(originalRef, refName), refName, id);
    }

    public static UnsyncedCommit fromRef(Ref2 storedRef,
                                         com.miratra.svngitkit.core.fetch.CommitId id) {
        String refName = getLastSegment(storedRef);
        if (refName == null) {
            return null;
        }

        return new UnsyncedCommit(toOriginalRef(storedRef), storedRef, refName, id);
    }

    /**
     * Example: refs/heads/master with name "abc" gives refs/subgit/unsynced/heads/master/abc;
     * slashes right after "refs/" are dropped so no empty segment appears.
     */
    public static Ref2 toUnsyncedRef(Ref2 originalRef,
                                   String refName) {
        checkNotUnsynced(originalRef);

        String originalRefSuffix = originalRef.getName().substring("refs/".length());

        while (originalRefSuffix.startsWith("/")) {
            originalRefSuffix = originalRefSuffix.substring("/".length());
        }

        return Ref2.fromName(UNSYNCED_PREFIX + originalRefSuffix + "/" + refName);
    }

    /**
     * Reverses toUnsyncedRef by dropping the last segment, e.g.
     * refs/subgit/unsynced/heads/master/abc gives refs/heads/master, after stripping slashes from
     * both ends.
     */
    public static Ref2 toOriginalRef(Ref2 storedRef) {
        checkUnsyncedNamespace(storedRef);

        String withoutNamespace = storedRef.getName().substring(UNSYNCED_PREFIX.length());
        while (withoutNamespace.startsWith("/")) {
            withoutNamespace = withoutNamespace.substring("/".length());
        }
        while (withoutNamespace.endsWith("/")) {
            withoutNamespace = withoutNamespace.substring(0, withoutNamespace.length() - "/".length());
        }

        int pos = withoutNamespace.lastIndexOf("/");
        String suffix = withoutNamespace.substring(0, pos);

        while (suffix.startsWith("/")) {
            suffix = suffix.substring("/".length());
        }
        while (suffix.endsWith("/")) {
            suffix = suffix.substring(0, suffix.length() - "/".length());
        }

        return Ref2.fromName("refs/" + suffix);
    }

    /**
     * The condition is the one getLastSegment uses: under the unsynced prefix with at least two
     * segments after it.
     */
    public static void checkUnsyncedNamespace(Ref2 ref) {
        com.miratra.svngitkit.core.internal.Log.check(getLastSegment(ref) != null,
                "Internal error: unexpected namespace for ref '" + ref + "'; expected is '" + UNSYNCED_PREFIX + "**'");
    }

    public static void checkNotUnsynced(Ref2 ref) {
        // The original must be under "refs/" and outside the unsynced namespace, so stored refs
        // are never nested in one another.
        com.miratra.svngitkit.core.internal.Log.check(ref.getName().startsWith("refs/") && !ref.getName().startsWith(UNSYNCED_PREFIX),
                "Internal error: unexpected ref namespace ('" + ref + "'); not expected to be within '" + UNSYNCED_PREFIX + "**'");
    }

    /**
     * Returns the text after the last slash, e.g. "abc" for refs/subgit/unsynced/heads/master/abc.
     * Returns null when the ref is outside the namespace or has one segment after it, as in
     * refs/subgit/unsynced/abc.
     */
    public static String getLastSegment(Ref2 ref) {
        String value = ref.getName();
        if (!value.startsWith(UNSYNCED_PREFIX)) {
            return null;
        }

        String withoutNamespace = value.substring(UNSYNCED_PREFIX.length());
        while (withoutNamespace.startsWith("/")) {
            withoutNamespace = withoutNamespace.substring("/".length());
        }
        while (withoutNamespace.endsWith("/")) {
            withoutNamespace = withoutNamespace.substring(0, withoutNamespace.length() - "/".length());
        }

        int pos = withoutNamespace.lastIndexOf("/");
        if (pos < 0) {
            return null;
        }

        String result = withoutNamespace.substring(pos);
        while (result.startsWith("/")) {
            result = result.substring("/".length());
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - "/".length());
        }

        return result;
    }

    public static String formatList(List<UnsyncedCommit> unsyncedCommits) {
        StringBuilder builder = new StringBuilder();
        for (UnsyncedCommit commit : unsyncedCommits) {
            builder.append(commit.toLine()).append('\n');
        }
        return builder.toString();
    }

    /**
     * A malformed line, an invalid id or ref name, or a ref outside the unsynced namespace is
     * skipped, so it shortens the result instead of failing the whole list.
     */
    public static List<UnsyncedCommit> parseList(String list) {
        List<UnsyncedCommit> unsyncedCommits = new ArrayList<UnsyncedCommit>();

        for (String line : list.split("\n")) {
            UnsyncedCommit commitInfo = parseLine(line);
            if (commitInfo != null) {
                unsyncedCommits.add(commitInfo);
            }
        }

        return unsyncedCommits;
    }

    private static UnsyncedCommit parseLine(String line) {
        String trimmedLine = line.trim();

        // Only 40 lowercase hex digits, whitespace and a non-empty ref match; trimming first lets
        // a trailing carriage return or padding through.
        Matcher matcher = REF_LINE_PATTERN.matcher(trimmedLine);
        if (!matcher.find()) {
            return null;
        }

        String idRaw = matcher.group(1);
        String refRaw = matcher.group(2);

        ObjectId id;
        try {
            id = ObjectId.fromString(idRaw);
        } catch (InvalidObjectIdException ignored) {
            // ignore invalid record
            Log.getInstance().log(ignored);
            return null;
        }

        try {
            Ref2 storedRef = Ref2.fromName(refRaw);
            return UnsyncedCommit.fromRef(storedRef, com.miratra.svngitkit.core.fetch.CommitId.of(id));
        } catch (PatternException ignored) {
            // ignore invalid record
            Log.getInstance().log(ignored);
            return null;
        }
    }

    private final Ref2 originalRef;
    private final Ref2 storedRef;
    private final String name;
    private final com.miratra.svngitkit.core.fetch.CommitId commitId;
    private UnsyncStatus state;
    private boolean stateChanged;

    private UnsyncedCommit(Ref2 originalRef,
                           Ref2 storedRef,
                           String name,
                           com.miratra.svngitkit.core.fetch.CommitId commitId) {
        this.originalRef = originalRef;
        this.storedRef = storedRef;
        this.name = name;
        this.commitId = commitId;
        this.state = UnsyncStatus.EMPTY;
        this.stateChanged = false;
    }

    public Ref2 getOriginalRef() {
        return originalRef;
    }

    public Ref2 getStoredRef() {
        return storedRef;
    }

    public String getName() {
        return name;
    }

    public com.miratra.svngitkit.core.fetch.CommitId getCommitId() {
        return commitId;
    }

    public UnsyncStatus getState() {
        return state;
    }

    /**
     * Loads the stored text without marking a change, so persistState writes nothing until a mark
     * method runs.
     */
    public UnsyncStatus updateState(RefStorage manager) {
        this.state = UnsyncStatus.of(manager.load(commitId));
        return state;
    }

    public void markDetected(Date date) {
        Date now = date == null ? new Date() : date;
        String formattedDate = new SimpleDateFormat(DATE_PATTERN).format(now);
        String referrer;
        if (originalRef.isBranch()) {
            referrer = "branch " + originalRef.getShortName();
        } else if (originalRef.isTag()) {
            referrer = "tag " + originalRef.getTagName();
        } else {
            referrer = "ref " + originalRef;
        }

        // Arguments by position: 1 commit id, 2 original ref, 3 detection date, 4 stored ref, 5
        // referrer such as "branch master".
        UnsyncStatus newState = UnsyncStatus.of(
                String.format("Unsynced commit '%1$s' referred by '%5$s' has been detected at %3$s;\n" +
                                "Git and Subversion repositories are out of sync at the moment.\n" +
                                "\n" +
                                "To translate this unsynced commit to Subversion and restore synchronized state do:\n" +
                                "\n" +
                                "1. Fetch unsynced commit to your local Git clone\n" +
                                "    $ git fetch origin %4$s:%4$s\n" +
                                "\n" +
                                "2. Merge fetched ref to '%5$s'\n" +
                                "    $ git merge %4$s %2$s\n" +
                                "\n" +
                                "3. Push merged commit back to the Git repository\n" +
                                "    $ git push origin %2$s",
                        commitId,
                        originalRef,
                        formattedDate,
                        storedRef,
                        referrer));

        // The date has day precision. After updateState loads a saved message, detecting the same
        // commit again that day gives equal text and no save, while a later day changes the text.
        if (!state.equals(newState)) {
            this.state = newState;
            stateChanged = true;
        }
    }

    /**
     * Replaces any earlier message, detection text included, and the marker sets the
     * conflict-resolved flag.
     */
    public void markResolved(String resolutionText) {
        this.state = UnsyncStatus.of(UnsyncStatus.CONFLICT_RESOLVED_TEXT + resolutionText);
        this.stateChanged = true;
    }

    /**
     * Keeps the existing message and appends the marked failure text, so the recovery-failed flag
     * is set and the detection instructions remain.
     */
    public void markRecoveryFailed(String recoveryText) {
        this.state = state.append(UnsyncStatus.RECOVERY_FAILED_TEXT + recoveryText);
        this.stateChanged = true;
    }

    public void persistState(RefStorage manager) {
        if (!stateChanged) {
            return;
        }

        manager.save(commitId, state.getText());
    }

    /**
     * The status message takes no part, so the same commit with different states compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnsyncedCommit that = (UnsyncedCommit) o;

        if (!commitId.equals(that.commitId)) return false;
        if (!name.equals(that.name)) return false;
        if (!storedRef.equals(that.storedRef)) return false;
        if (!originalRef.equals(that.originalRef)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = originalRef.hashCode();
        result = 31 * result + storedRef.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + commitId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("unsynced commit %s initially referred by %s and now stored at %s", commitId, originalRef, storedRef);
    }

    public String toLine() {
        return commitId + " " + storedRef;
    }
}
