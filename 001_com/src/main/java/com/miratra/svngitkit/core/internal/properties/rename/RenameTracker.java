/*
 * Feeds per-path differences between two trees to a JGit RenameDetector and turns its RENAME and
 * COPY results into lookups keyed by new path. runRenameDetection walks a two-tree walker, adding
 * an entry wherever either side is a non-directory, non-gitlink node, and collects directories
 * present only in the second tree into addedPaths. addEntry can add further entries.
 * computeRenames must come after this feeding: it clears and refills renamedPaths and renamedIds,
 * and the getters hand out these same mutable collections.
 */
package com.miratra.svngitkit.core.internal.properties.rename;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.properties.TreeWalker;
import com.miratra.svngitkit.core.fetch.DiffListener;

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

public class RenameTracker
{
	/**
	 * Accumulates entries from runRenameDetection and addEntry until computeRenames runs it.
	 */
	final RenameDetector detector;

	private final HashMap<String, String> renamedPaths;
	private final HashMap<String, CommitId> renamedIds;

	final SortedSet<String> addedPaths;

	@SneakyThrows
	public RenameTracker(GitSvnRepository objectStore)
	{
		try
		{
			// An IllegalArgumentException from building the detector is rethrown as
			// GitKitException2 with the same message.
			detector = new RenameDetector(objectStore.getRepository());
		} catch (IllegalArgumentException e)
		{
			throw new GitKitException2(e.getMessage(), e);
		}

		renamedPaths = new HashMap<String, String>();
		renamedIds = new HashMap<String, CommitId>();

		addedPaths = new TreeSet<String>();
	}

	public HashMap<String, String> getRenamedPaths()
	{
		return renamedPaths;
	}

	public HashMap<String, CommitId> getRenamedIds()
	{
		return renamedIds;
	}

	public SortedSet<String> getAddedPaths()
	{
		return addedPaths;
	}

	public void runRenameDetection(TreeWalker treeWalk)
	{
		Log.requireIntsEqual(2, treeWalk.count());
		treeWalk.setStrategy(new DiffListener()
		{
			@Override
			public void onChangesBegin(FileChange result)
			{
				// Index 0 is the old tree and index 1 the new one; an add is absent in the first
				// and present in the second.
				TreeNode entryA = result.getEntry(0);
				TreeNode entryB = result.getEntry(1);

				boolean isAdd = entryA.isMissing() == true && entryB.isMissing() == false;

				if (isAdd == true && entryB.getKind().isDirectory() == true)
				{
					addedPaths.add(result.getPath());
				}

				// A side that cannot be renamed, such as a directory replaced by a file, is passed
				// as NULL_ENTRY, so the pair reaches the detector as a plain add or delete.
				if (isRenameable(entryA) || isRenameable(entryB))
				{
					TreeDiffEntry diffEntry = new TreeDiffEntry(
							result.getPath(),
							isRenameable(entryA) ? entryA : TreeNode.NULL_ENTRY,
							isRenameable(entryB) ? entryB : TreeNode.NULL_ENTRY);
					detector.add(diffEntry);
				}
			}

			@Override
			public void onChangesEnd(FileChange change)
			{
			}
		});

		treeWalk.walk();
	}

	private boolean isRenameable(TreeNode entry)
	{
		if (entry.isMissing() == true) return false;
		NodeKind kind = entry.getKind();
		// Missing nodes, nodes with no kind, directories and gitlinks are all excluded.
		return kind != null && kind.isNotDirectory() && kind != NodeKind.GITLINK;
	}

	public void addEntry(TreeDiffEntry diffEntry)
	{
		detector.add(diffEntry);
	}

	@SneakyThrows
	public Map<String, String> computeRenames()
	{
		renamedPaths.clear();
		renamedIds.clear();

		List<DiffEntry> renames;
		try
		{
			renames = detector.compute();
		} catch (IOException e)
		{
			throw GitKitException2.wrap(e);
		}

		for (DiffEntry entry : renames)
		{
			// Other change types are dropped. If a.txt was deleted and b.txt added with the same
			// blob and the detector pairs them, b.txt maps to a.txt and to the old blob's id.
			if (entry.getChangeType() == ChangeType.RENAME || entry.getChangeType() == ChangeType.COPY)
			{
				final String newPath = entry.getNewPath();
				renamedPaths.put(newPath, entry.getOldPath());
				renamedIds.put(newPath, CommitId.ofNonZero(entry.getOldId().toObjectId()));
			}
		}
		// The returned map is the same instance that getRenamedPaths returns, and the next call
		// clears it.
		return renamedPaths;
	}
}
