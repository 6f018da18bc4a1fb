/*
 * Adapts the Subversion nodes found at one path into a JGit DiffEntry, so that JGit's rename
 * detection can compare them. The change type comes from the two nodes' replaced flags. The old
 * and new ids come from their commit ids. The modes come from node kind and copy flag. Old and new
 * path are always the same string.
 */
package com.miratra.svngitkit.core.internal.rename;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;

public class PathDiffEntry extends DiffEntry {

    public PathDiffEntry(String path, SvnNode previous, SvnNode current) {
        // A side that is replaced counts as absent. Replaced before and present after reads as
        // ADD. Present before and replaced after reads as DELETE.
        if (!previous.isReplaced() && current.isReplaced()) {
            setChangeType(ChangeType.DELETE);
        } else if (previous.isReplaced() && !current.isReplaced()) {
            setChangeType(ChangeType.ADD);
        } else if (!previous.isReplaced() && !current.isReplaced()) {
            setChangeType(ChangeType.MODIFY);
        }

        setOldObject(previous.getCommitId());
        setNewObject(current.getCommitId());
        // Directories map to TREE. Copied files are marked EXECUTABLE_FILE and all other files
        // REGULAR_FILE, so the copy flag is carried in the mode bits.
        oldMode = previous.getKind().isTree() ? FileMode.TREE : previous.isCopied() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
        newMode = current.getKind().isTree() ? FileMode.TREE : current.isCopied() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
        oldPath = path;
        newPath = path;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public void setOldObject(CommitId oldId) {
        // A node without a commit id is stored as ObjectId.zeroId(), so oldId is never null.
        setOldId(oldId == null ? ObjectId.zeroId() : oldId.toObjectId());
    }

    public void setNewObject(CommitId newId) {
        // Same mapping as the old side: a null commit id becomes ObjectId.zeroId().
        setNewId(newId == null ? ObjectId.zeroId() : newId.toObjectId());
    }

    private void setNewId(ObjectId id) {
        newId = AbbreviatedObjectId.fromObjectId(id);
    }

    private void setOldId(ObjectId id) {
        oldId = AbbreviatedObjectId.fromObjectId(id);
    }

}
