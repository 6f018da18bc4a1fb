package org.tmatesoft.translator.hook2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.repository.RefStorage;

/**
 * The unsynced commits kept under one name in refs/subgit/unsynced/: each entry is a commit that
 * could not be sent to Subversion, stored under the ref that pointed at it with the group name as
 * last segment. Names are numbers, each new group taking one more than the largest one.
 */
public class UnsyncedBranch {

    /**
     * Numeric names in numeric order, other names last; equal numbers by name length.
     */
    public static final Comparator<UnsyncedBranch> BY_NAME = new Comparator<UnsyncedBranch>() {
        @Override
        public int compare(UnsyncedBranch left, UnsyncedBranch right) {
            // A name that is not a number maps to Integer.MAX_VALUE, so it sorts after every
            // number. Two such names tie here and are ordered only by length.
            int leftId = parseName(left.getName());
            int rightId = parseName(right.getName());
            if (leftId != rightId) {
                // Compares instead of subtracting, because subtracting Integer.MAX_VALUE from a
                // small or negative id can overflow the int.
                return leftId < rightId ? -1 : 1;
            }
            // Only equal numbers reach this line. For example, "7" and "07" both parse to 7, and
            // "7" comes first because it is shorter. Names of equal length compare as 0 even when
            // they differ.
            return left.getName().length() - right.getName().length();
        }
    };

    private static int parseName(@NotNull String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * One more than the largest numeric name among the given groups, "1" when there is none.
     */
    @NotNull
    public static String nextName(@NotNull List<UnsyncedBranch> branches) {
        // Starting at 0 means negative names never lower the result, and an empty list gives "1".
        // For example, names "2", "5" and "x" give "6", and "x" is logged.
        int maxId = 0;
        for (UnsyncedBranch branch : branches) {
            try {
                maxId = Math.max(maxId, Integer.parseInt(branch.getName()));
            } catch (NumberFormatException e) {
                Logger2.getInstance().info("Unexpected unsynced commits name: %s", branch.getName());
            }
        }
        return String.valueOf(maxId + 1);
    }

    /**
     * The commits of the plan that are not part of an existing group, one entry per ref that
     * points at the commit, under a new group name; null when there is none. Translated commits are
     * left out.
     */
    @Nullable
    public static UnsyncedBranch fromOutcome(@NotNull TranslationPlan plan, @NotNull List<UnsyncedBranch> existing, @NotNull LocationOptions location) {
        // The name is chosen before scanning so that every entry of the new group carries it. The
        // constructor checks this.
        String name = nextName(existing);
        List<PathConflict> commits = new ArrayList<PathConflict>();
        for (CommitNode node : plan.getPendingNodes()) {
            // A commit that is already in any existing group is skipped, so no commit is stored
            // under two groups.
            if (node.isTranslated() || containsCommit(existing, node.getCommitId())) {
                continue;
            }
            // A commit with no ref at it adds no entry. A commit with three refs adds three
            // entries, all with the same commit id.
            for (RefKey ref : plan.getTargetGraph().getRefsAt(node.getCommitId())) {
                commits.add(PathConflict.create(ref.getName(), name, node.getCommitId()));
            }
        }
        // Returns null instead of an empty group, so callers never store a group without refs.
        if (commits.isEmpty()) {
            return null;
        }
        Logger2.getInstance().debug("Unsynced commits of location '%s': %s", location.getLocationId(), commits);
        return new UnsyncedBranch(name, commits);
    }

    private static boolean containsCommit(@NotNull List<UnsyncedBranch> branches, @Nullable CommitId commit) {
        // A null commit id never matches a stored commit.
        if (commit == null) {
            return false;
        }
        for (UnsyncedBranch branch : branches) {
            for (PathConflict conflict : branch.getCommits()) {
                if (commit.equals(conflict.getCommit())) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    private final String name;
    @NotNull
    private final List<PathConflict> commits;

    public UnsyncedBranch(@NotNull String name, @NotNull List<PathConflict> commits) {
        // Every entry must name this group. A mismatch fails Log.check with the offending backup
        // ref in the message.
        for (PathConflict commit : commits) {
            com.miratra.svngitkit.core.internal.Log.check(name.equals(commit.getBranch()),
                    "Internal error: unsynced ref '" + commit.getBackupRef() + "' has non valid name ('" + commit.getBranch() + "'); expected '" + name + "'");
        }
        this.name = name;
        this.commits = commits;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<PathConflict> getCommits() {
        // The view is read-only, but the list passed to the constructor is kept without copying.
        // Later changes made by the caller show through this view.
        return Collections.unmodifiableList(commits);
    }

    @NotNull
    public List<PathConflict> getConflicts() {
        return getCommits();
    }

    /**
     * Reads the stored state of every commit.
     */
    public void reset(@NotNull RefStorage storage) {
        for (PathConflict commit : commits) {
            commit.updateState(storage);
        }
    }

    /**
     * Marks the commits not reported yet as detected now and writes the notes, in one commit that
     * lists every stored ref.
     */
    public void backup(@NotNull RefStorage storage, @NotNull PersonIdent ident) {
        // State is read from storage first, so a detection time that is already stored is kept.
        // Only entries that have no state yet are marked and written.
        for (PathConflict commit : commits) {
            commit.updateState(storage);
            if (commit.getState().isEmpty()) {
                commit.markDetected(ident.getWhen());
                commit.persistState(storage);
            }
        }
        // The message lists every entry, including entries whose state was already stored before
        // this call.
        StringBuilder message = new StringBuilder("Detected unsynced commits:");
        for (PathConflict commit : commits) {
            message.append('\n').append(commit.getBackupRef());
        }
        storage.commit(ident, message.toString());
    }

    /**
     * Writes the current state of every commit (a failure message set meanwhile included).
     */
    public void restore(@NotNull RefStorage storage, @NotNull PersonIdent ident) {
        for (PathConflict commit : commits) {
            // Unlike backup, this does not read storage first. It writes whatever state is in
            // memory, so reset or backup must have loaded that state beforehand.
            if (commit.getState().isEmpty()) {
                commit.markDetected(ident.getWhen());
            }
            commit.persistState(storage);
        }
        storage.commit(ident, "Updated unsynced commits: " + name);
    }

    /**
     * Records on every commit that the automatic recovery failed, with the reason.
     */
    public void setFailureMessage(@Nullable String message) {
        for (PathConflict commit : commits) {
            // A null message is recorded as the text "null" by String.valueOf.
            commit.markRecoveryFailed(String.valueOf(message));
        }
    }

    @NotNull
    public String getDisplayName() {
        StringBuilder builder = new StringBuilder("unsynced commits: ");
        for (int i = 0; i < commits.size(); i++) {
            if (i > 0) {
                builder.append("; ");
            }
            builder.append(commits.get(i));
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnsyncedBranch that = (UnsyncedBranch) o;
        // Equality depends on the order of commits as well as their content, so the same refs in a
        // different order compare unequal.
        return name.equals(that.name) && commits.equals(that.commits);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + commits.hashCode();
    }

    @Override
    public String toString() {
        return name + ": " + getDisplayName();
    }
}
