package com.miratra.svngitkit.core.internal.properties.rename;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.properties.TreeWalker;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.Map;

import lombok.SneakyThrows;

/**
 * Performs tree walk in 'destination' tree, taking renames into consideration.
 * When descending into directory N and N was renamed from directory M, will
 * use M from source tree to generate list of files in N of destination tree.
 */
public class RenameAwareTreeWalk extends TreeWalker
{
	private final Map<String, String> renames;

	public RenameAwareTreeWalk(Map<String, String> renames)
	{
		this.renames = renames;
	}

	@Override
	@SneakyThrows
	public void walk() {
		// Tree 0 is the source and tree 1 the destination; the rename lookup below depends on
		// exactly this layout.
		if (count() != 2)
		{
			throw new GitKitException2("Rename aware treewalk works for 2 trees only");
		}

		super.walk();
	}

	@Override
	protected WorkItem resolveItem(int index, boolean isProhibited)
	{
		if (index == 1)
		{
			return super.resolveItem(1, isProhibited);
		}

		// Only the source side is redirected, and only for a prohibited item whose current path is
		// a recorded rename target.
		String renamedPath = renames.get(path);
		if (renamedPath != null && isProhibited == true)
		{
			return getRenamedTree(0, renamedPath);
		} else
		{
			return super.resolveItem(0, isProhibited);
		}

	}

	private WorkItem getRenamedTree(int targetTree, String renamedPath)
	{
		// Skips the source item at the current position, then walks down the old path from there.
		WorkItem skipped = items.get(targetTree).skip();
		return descendPath(skipped, renamedPath);

	}

	private WorkItem descendPath(WorkItem item, String path)
	{
		WorkItem result = item;
		String[] pathParts = path.split("/");
		for (String part : pathParts)
		{
			// Each segment is selected only long enough to fetch its child, then cleared, so the
			// parents are left without a selected path.
			result.setPath(part);
			WorkItem newResult = result.getChild();
			result.setPath((String) null);
			result = newResult;
		}

		return result;
	}
}
