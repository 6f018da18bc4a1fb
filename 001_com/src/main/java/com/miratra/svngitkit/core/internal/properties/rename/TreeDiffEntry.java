/*
 * Builds a JGit DiffEntry from two TreeNodes at one path, so the rename detector can pair
 * deletions with additions. The change type follows from which side is missing. The object ids
 * come from each node's copyFrom id, and both old and new path are set to the given path.
 */
package com.miratra.svngitkit.core.internal.properties.rename;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Diff entry between two tree nodes, fed to JGit's rename detection.
 */
public class TreeDiffEntry extends DiffEntry
{
	public TreeDiffEntry(
			String path,
			TreeNode entryA,
			TreeNode entryB)
	{
		// With both sides missing no branch matches, and changeType is left as DiffEntry had it.
		if (entryA.isMissing() == false && entryB.isMissing() == true)
		{
			setChangeType(ChangeType.DELETE);
		} else if (entryA.isMissing() == true && entryB.isMissing() == false)
		{
			setChangeType(ChangeType.ADD);
		} else if (entryA.isMissing() == false && entryB.isMissing() == false)
		{
			setChangeType(ChangeType.MODIFY);
		}

		// The old side takes entryA's id and the new side entryB's, each through the null handling
		// in setOldNode and setNewNode.
		setOldNode(entryA.getCopyFrom());
		setNewNode(entryB.getCopyFrom());
		// Mode depends only on the directory and executable flags. Every other kind, symlinks
		// included, counts as a regular file.
		oldMode = entryA.getKind().isDirectory()
				? FileMode.TREE
				: entryA.isExecutable()
				? FileMode.EXECUTABLE_FILE
				: FileMode.REGULAR_FILE;
		newMode = entryB.getKind().isDirectory()
				? FileMode.TREE
				: entryB.isExecutable()
				? FileMode.EXECUTABLE_FILE
				: FileMode.REGULAR_FILE;
		// Old and new path are equal here; differing paths appear only in the entries the detector
		// produces for renames and copies.
		oldPath = path;
		newPath = path;
	}

	public void setChangeType(ChangeType changeType)
	{
		this.changeType = changeType;
	}

	public void setNewNode(CommitId nodeId)
	{
		// A null id is stored as ObjectId.zeroId(), so AbbreviatedObjectId always receives an id.
		setNewObjectId(nodeId == null ? ObjectId.zeroId() : nodeId.getObjectId());
	}

	public void setOldNode(CommitId nodeId)
	{
		setOldObjectId(nodeId == null ? ObjectId.zeroId() : nodeId.getObjectId());
	}

	private void setNewObjectId(ObjectId id)
	{
		newId = AbbreviatedObjectId.fromObjectId(id);
	}

	private void setOldObjectId(ObjectId id)
	{
		oldId = AbbreviatedObjectId.fromObjectId(id);
	}
}
