/*
 * A DispatchState whose containsPath looks up only PathUtils.getBaseName of the path in a set
 * filled by addPath, ignoring branch and isDir.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.HashSet;
import java.util.Set;

public class PathSet
		extends DispatchState
{
	private final Set paths = new HashSet();

	@Override
	public boolean containsPath(final Branch branch, final String path, final boolean isDir)
	{
		return paths.contains(PathUtils.getBaseName(path));
	}

	public boolean addPath(final String path)
	{
		// Returns false if the path was already present.
		return paths.add(path);
	}

	public void clearPaths()
	{
		paths.clear();
	}
}
