/*
 * Collects file-level changes from a two-tree walk and runs JGit's RenameDetector over them. The
 * results are kept as maps from new path to old path and to old object id. The intended order is
 * walkRenames, which installs a RenameListener that calls addEntry and fills changedPaths, then
 * detectRenames. The getters return the live collections, not copies.
 */
package com.miratra.svngitkit.core.internal.rename;


import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.attributes2.TreeWalker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.RenameDetector;

public class RenameTracker {

    final RenameDetector detector;
    /**
     * Maps each renamed or copied target path to its source path. It is refilled by detectRenames.
     */
    private final HashMap oldPaths;
    /**
     * Maps each renamed or copied target path to the CommitId of its source object.
     */
    private final HashMap oldIds;
    /**
     * Directory paths that replace a replaced node, kept sorted by the TreeSet's natural ordering.
     */
    final SortedSet changedPaths;

    @SneakyThrows
    public RenameTracker(GitContext git) {
        try {
            // JGit's RenameDetector can reject the repository with IllegalArgumentException, which
            // is rethrown as GitKitException2 with the same message.
            detector = new RenameDetector(git.getRepository());
        } catch (IllegalArgumentException e) {
            throw new GitKitException2(e.getMessage(), e);
        }
        oldPaths = new HashMap();
        oldIds = new HashMap();
        changedPaths = new TreeSet();
    }

    public HashMap getOldPaths() {
        return oldPaths;
    }

    public HashMap getOldIds() {
        return oldIds;
    }

    public SortedSet getChangedPaths() {
        return changedPaths;
    }

    public void walkRenames(TreeWalker walk) {
        // The listener reads nodes 0 and 1 of each change, so exactly two trees are required.
        Log.checkEquals(2, walk.getTreeCount());
        walk.setListener(new RenameListener(this));
        walk.walk();
    }

    /**
     * Only present (non-replaced) files qualify. Directories, a null kind and GITLINK entries are
     * excluded.
     */
    boolean isRenameCandidate(SvnNode node) {
        if (!node.isReplaced()) {
            final EntryType kind = node.getKind();
            return kind != null && kind.isFile() && kind != EntryType.GITLINK;
        }
        return false;
    }

    public void addEntry(PathDiffEntry entry) {
        detector.add(entry);
    }

    @SneakyThrows
    public Map detectRenames() {
        // Both maps are cleared so that a second call does not keep pairs from earlier runs.
        oldPaths.clear();
        oldIds.clear();
        List entries;
        try {
            entries = detector.compute();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
        for (Object o : entries) {
            DiffEntry de = (DiffEntry) o;
            if (de.getChangeType() == ChangeType.RENAME || de.getChangeType() == ChangeType.COPY) {
                // Despite the variable name, the key is the new path. For a rename from "a.txt" to
                // "b.txt", the result is oldPaths{"b.txt"->"a.txt"}.
                String from = de.getNewPath();
                oldPaths.put(from, de.getOldPath());
                oldIds.put(from, CommitId.of(de.getOldId().toObjectId()));
            }
        }
        // Returns the same map instance that getOldPaths exposes.
        return oldPaths;
    }

}
