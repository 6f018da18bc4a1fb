package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit that could not be synchronized: it was taken off the ref that pointed at it and kept
 * under that ref's name inside {@link #UNSYNCED_PREFIX}, the last segment naming the entry, e.g.
 * "refs/heads/main" with name "x" is kept as "refs/subgit/unsynced/heads/main/x".
 */
public class PathConflict {

    /**
     * The trailing slash keeps a ref such as "refs/subgit/unsyncedX" out of the namespace.
     */
    public static final String UNSYNCED_PREFIX = "refs/subgit/unsynced/";

    /**
     * Exactly 40 lowercase hex digits, whitespace, then the stored ref to the end of the line;
     * upper-case ids do not match.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+(.+)$");

    /**
     * One "id stored-ref" line per commit; lines that do not match, or name a ref outside the
     * unsynced namespace, are left out.
     */
    @NotNull
    public static List<PathConflict> parseList(@Nullable String list) {
        List<PathConflict> conflicts = new ArrayList<PathConflict>();
        // null gives an empty, modifiable list rather than null.
        if (list == null) {
            return conflicts;
        }
        // A "\r" left by Windows line ends is removed by trim in parseLine; blank lines fail the
        // pattern and are skipped.
        for (String line : list.split("\n")) {
            PathConflict conflict = parseLine(line);
            if (conflict != null) {
                conflicts.add(conflict);
            }
        }
        return conflicts;
    }

    @NotNull
    public static String formatList(@NotNull List<PathConflict> conflicts) {
        StringBuilder builder = new StringBuilder();
        for (PathConflict conflict : conflicts) {
            // Every line, the last one too, ends with '\n', the form parseList splits.
            builder.append(conflict.toLine()).append('\n');
        }
        return builder.toString();
    }

    @Nullable
    private static PathConflict parseLine(@NotNull String line) {
        Matcher matcher = LINE_PATTERN.matcher(line.trim());
        if (!matcher.matches()) {
            return null;
        }
        CommitId commit = CommitId.parse(matcher.group(1));
        String storedRef = matcher.group(2);
        // Checked first because toOriginalRef assumes the prefix and a slash below it, and throws
        // without them.
        if (commit == null || getLastSegment(storedRef) == null) {
            return null;
        }
        return new PathConflict(toOriginalRef(storedRef), Ref2.fromName(storedRef), getLastSegment(storedRef), commit);
    }

    /**
     * The segment after the last slash below the prefix, or null for a ref outside the prefix or
     * with a single segment below it.
     */
    @Nullable
    private static String getLastSegment(@NotNull String storedRef) {
        if (!storedRef.startsWith(UNSYNCED_PREFIX)) {
            return null;
        }
        // Slashes around the rest are ignored: "refs/subgit/unsynced//heads/main/x/" gives rest
        // "heads/main/x" and segment "x".
        String rest = trimSlashes(storedRef.substring(UNSYNCED_PREFIX.length()));
        int pos = rest.lastIndexOf('/');
        // E.g. "refs/subgit/unsynced/x" has no original ref left to restore, so it is rejected.
        if (pos < 0) {
            return null;
        }
        return rest.substring(pos + 1);
    }

    @NotNull
    private static Ref2 toOriginalRef(@NotNull String storedRef) {
        String rest = trimSlashes(storedRef.substring(UNSYNCED_PREFIX.length()));
        // Precondition: getLastSegment accepted storedRef, else substring or lastIndexOf's -1
        // throws. "refs/subgit/unsynced/heads/main/x" gives "refs/heads/main".
        return Ref2.fromName("refs/" + trimSlashes(rest.substring(0, rest.lastIndexOf('/'))));
    }

    @NotNull
    private static String trimSlashes(@NotNull String value) {
        // Strips every leading and trailing slash; inner slashes stay.
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    @NotNull
    private final Ref2 originalRef;
    @NotNull
    private final Ref2 storedRef;
    @NotNull
    private final String name;
    @NotNull
    private final CommitId commit;
    /**
     * The only mutable field besides stateHolder; neither takes part in equals or hashCode.
     */
    @Nullable
    private String resolution;

    /**
     * Private: instances come only from parseLine, create and of.
     */
    private PathConflict(@NotNull Ref2 originalRef, @NotNull Ref2 storedRef, @NotNull String name, @NotNull CommitId commit) {
        this.originalRef = originalRef;
        this.storedRef = storedRef;
        this.name = name;
        this.commit = commit;
    }

    @NotNull
    public CommitId getCommit() {
        return commit;
    }

    @NotNull
    public CommitId getCommitId() {
        return commit;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The ref the commit is kept under.
     */
    @NotNull
    public Ref2 getRef() {
        return storedRef;
    }

    /**
     * getRef, getUnsyncedRef, getPath and getBackupRef all name the stored ref, not the original
     * one.
     */
    @NotNull
    public String getUnsyncedRef() {
        return storedRef.getName();
    }

    @NotNull
    public String getPath() {
        return storedRef.getName();
    }

    /**
     * The ref that pointed at the commit.
     */
    @NotNull
    public String getRefName() {
        return originalRef.getName();
    }

    @Nullable
    public String getResolution() {
        return resolution;
    }

    public void setResolution(@NotNull String resolution) {
        this.resolution = resolution;
    }

    @NotNull
    public String toLine() {
        // The "id storedRef" form parseLine reads, provided the id prints as 40 lowercase hex
        // digits.
        return commit + " " + storedRef.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PathConflict that = (PathConflict) o;
        // resolution and the lazy state are left out, so equality and hashing stay fixed while
        // state is marked.
        return commit.equals(that.commit) && name.equals(that.name) && storedRef.equals(that.storedRef)
                && originalRef.equals(that.originalRef);
    }

    @Override
    public int hashCode() {
        int result = originalRef.hashCode();
        result = 31 * result + storedRef.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + commit.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("unsynced commit %s initially referred by %s and now stored at %s", commit, originalRef, storedRef);
    }

    // Members TranslationLocation and UnsyncedBranch call (p006d). The unsynced state of the
    // commit (detection notice, recovery failures) is the note its 002 twin keeps under
    // TranslationLocation.UNSYNCED_REF.

    @Nullable
    private org.tmatesoft.translator.repository.UnsyncedCommit stateHolder;

    /**
     * The commit that the ref originalRef pointed at, kept as entry name of the unsynced group
     * name.
     */
    @NotNull
    public static PathConflict create(@NotNull Ref2 originalRef, @NotNull String name, @NotNull CommitId commit) {
        // The stored ref comes from UnsyncedCommit; name is kept as given, not re-read from that
        // ref.
        Ref2 storedRef = org.tmatesoft.translator.repository.UnsyncedCommit.toUnsyncedRef(originalRef, name);
        return new PathConflict(originalRef, storedRef, name, commit);
    }

    /**
     * The commit kept under storedRef, or null for a ref that is not an unsynced entry.
     */
    @Nullable
    public static PathConflict of(@NotNull Ref2 storedRef, @NotNull CommitId commit) {
        // The entry name is the last segment of storedRef, the same one parseLine would take for
        // it.
        String name = branchNameOf(storedRef);
        if (name == null) {
            return null;
        }
        return new PathConflict(toOriginalRef(storedRef.getName()), storedRef, name, commit);
    }

    @Nullable
    public static String branchNameOf(@NotNull Ref2 storedRef) {
        return getLastSegment(storedRef.getName());
    }

    @NotNull
    public Ref2 getOriginalRef() {
        return originalRef;
    }

    @NotNull
    public Ref2 getBackupRef() {
        return storedRef;
    }

    @NotNull
    public String getBranch() {
        return name;
    }

    @NotNull
    private org.tmatesoft.translator.repository.UnsyncedCommit stateHolder() {
        // Built on first use and then reused, so marks made by one call are seen by later ones and
        // by persistState.
        if (stateHolder == null) {
            stateHolder = org.tmatesoft.translator.repository.UnsyncedCommit.fromRef(storedRef, commit);
        }
        return stateHolder;
    }

    @NotNull
    public org.tmatesoft.translator.repository.UnsyncStatus getState() {
        return stateHolder().getState();
    }

    @NotNull
    public org.tmatesoft.translator.repository.UnsyncStatus updateState(@NotNull org.tmatesoft.translator.repository.RefStorage storage) {
        return stateHolder().updateState(storage);
    }

    public void markDetected(@Nullable java.util.Date date) {
        stateHolder().markDetected(date);
    }

    public void markRecoveryFailed(@NotNull String message) {
        stateHolder().markRecoveryFailed(message);
    }

    public void persistState(@NotNull org.tmatesoft.translator.repository.RefStorage storage) {
        stateHolder().persistState(storage);
    }

    /**
     * Reads the state stored for this commit before a resolution is set (updateState; 002 twin
     * UnsyncedChangeResolver/ReferenceSyncListener.markResolved order).
     */
    public void setWriter(@NotNull org.tmatesoft.translator.repository.RefStorage storage) {
        updateState(storage);
    }

    /**
     * Records the resolution set since setWriter in the stored state and writes it back to the
     * storage (markResolved + persistState).
     */
    public void clearWriter(@NotNull org.tmatesoft.translator.repository.RefStorage storage) {
        // With no resolution set, only persistState runs.
        if (resolution != null) {
            stateHolder().markResolved(resolution);
        }
        persistState(storage);
    }
}
