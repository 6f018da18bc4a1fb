/*
 * Converts between Git refs and branch names in both directions. validatePath rejects branch names
 * the conversion cannot carry. The defaults are aliases: toBranch, getBranch and map call toPath,
 * and toRef and findRef call fromPath.
 */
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
	 * Implementations throw PatternException for a name that cannot be represented; callers check
	 * a name here before converting it.
	 */
	void validatePath(@NotNull BranchName branchName) throws PatternException;

	/**
	 * The conversions under the other names their callers use.
	 */
	@NotNull
	default BranchName toBranch(@NotNull Ref2 ref) {
		return toPath(ref);
	}

	@NotNull
	default BranchName getBranch(@NotNull Ref2 ref) {
		return toPath(ref);
	}

	@NotNull
	default Ref2 toRef(@NotNull BranchName branchName) {
		return fromPath(branchName);
	}

	@NotNull
	default Ref2 findRef(@NotNull BranchName branchName) {
		return fromPath(branchName);
	}

	@NotNull
	default BranchName map(@NotNull Ref2 ref) {
		return toPath(ref);
	}
}
