/*
 * Builds a BranchHistoryIndex for the given branches, with an optional count of tip commits to
 * skip for each branch.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface HistoryIndexFactory {

	@NotNull
	BranchHistoryIndex buildIndex(Collection<Ref2> branches, Map<Ref2, Integer> numberOfCommitsToSkipByBranch) throws GitKitException2;
}
