package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;

/**
 * Representation of branch names in Git refs namespace.
 */
public interface RefNameCodec {
	@NotNull
	BranchName toPath(@NotNull Ref2 ref);

	@NotNull
	Ref2 fromPath(@NotNull BranchName branchName);

	/**
	 * Throws PatternException for names that cannot be represented as refs.
	 */
	void validatePath(@NotNull BranchName branchName) throws PatternException;
}
