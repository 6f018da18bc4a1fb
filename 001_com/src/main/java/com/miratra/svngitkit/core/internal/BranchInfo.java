/*
 * Maps SVN paths (trunk, branches, tags and extra patterns) to Git refs through BranchBinding
 * values, and answers lookups in both directions. The constructor collects the non-null bindings
 * into allRefs in trunk, branches, tags, extras order and then builds a RefSpecIndex over that
 * list, so index positions and ordering ties follow that order. Path and ref lookups go through
 * the index, while branch-name lookups scan allRefs. A result from any of these three matchers is
 * dropped when its SVN path matches an excluded branch. The public find methods return a binding
 * only when it resolves back to itself in the opposite direction.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes SVN branch layout for a repository.
 */
public class BranchInfo {
	public static final String remoteTagsName = "remote-tags";
	public static final String svnRemotesPrefix = "refs/remotes/svn/";
	public static final String svnRemoteTagsPrefix = "refs/remote-tags/svn/";

	private static final String gitSvnName = "git-svn";
	private static final BranchBinding gitSvnRefSpec = new BranchBinding(":refs/remotes/git-svn");
	private static final BranchBinding trunkRefSpec = new BranchBinding("trunk:refs/remotes/trunk");
	private static final BranchBinding branchesRefSpec = new BranchBinding("branches/*:refs/remotes/*");
	private static final BranchBinding tagsRefSpec = new BranchBinding("tags/*:refs/remotes/tags/*");

	private static final BranchBinding svnTrunkRefSpec = new BranchBinding("trunk:refs/remotes/svn/trunk");
	private static final BranchBinding svnBranchesRefSpec = new BranchBinding("branches/*:refs/remotes/svn/*");

	private static final BranchBinding plainTagsRefSpec = new BranchBinding("tags/*:refs/tags/*");
	private static final BranchBinding svnRemoteTagsRefSpec = new BranchBinding("tags/*:refs/remote-tags/svn/*");
	private static final BranchBinding trunkSvnRefSpec = new BranchBinding("trunk:refs/remotes/svn/trunk");
	private static final BranchBinding svnBranchesUnderBranchesRefSpec = new BranchBinding("branches/*:refs/remotes/svn/branches/*");
	private static final BranchBinding svnTagsRefSpec = new BranchBinding("tags/*:refs/remote-tags/svn/tags/*");

	/**
	 * Preset layouts. toString names four of them by identity, so alternateLayout and any equal
	 * but separate instance print their config string instead.
	 */
	public static final BranchInfo standardLayout = new BranchInfo(trunkRefSpec, branchesRefSpec, tagsRefSpec);
	public static final BranchInfo standardTagsLayout = new BranchInfo(trunkRefSpec, branchesRefSpec, plainTagsRefSpec);
	public static final BranchInfo compliantLayout = new BranchInfo(svnTrunkRefSpec, svnBranchesRefSpec, svnRemoteTagsRefSpec);
	/**
	 * Holds only the git-svn binding and leaves branches and tags unbound.
	 */
	public static final BranchInfo initialLayout = new BranchInfo(gitSvnRefSpec, null, null);
	public static final BranchInfo alternateLayout = new BranchInfo(trunkSvnRefSpec, svnBranchesUnderBranchesRefSpec, svnTagsRefSpec);

	protected final BranchBinding trunkRef;
	protected final BranchBinding branchesRef;
	protected final BranchBinding tagsRef;
	protected final List<BranchBinding> extraRefs;
	/**
	 * Non-null bindings in trunk, branches, tags, extras order. RefSpecIndex refers to bindings by
	 * their position in this list.
	 */
	protected final List<BranchBinding> allRefs;
	/**
	 * Never null after construction, because a null argument becomes an empty list.
	 */
	protected final List<String> excludedBranches;
	/**
	 * Built once from allRefs in the constructor, so it reflects the list as it was at that point.
	 */
	protected final RefSpecIndex index;

	/**
	 * Strips the leading slash from both URL paths so they join with binding patterns as relative
	 * paths.
	 */
	public static boolean isCoveredBy(@NotNull RepositoryLocation url1, @NotNull BranchInfo branchInfo1, @NotNull RepositoryLocation url2,
									  @NotNull BranchInfo branchInfo2) {
		String path1 = PathUtils.stripLeadingSlash(url1.getPath());
		String path2 = PathUtils.stripLeadingSlash(url2.getPath());

		return isCoveredBy(path1, branchInfo1, path2, branchInfo2);
	}

	/**
	 * Returns true when each binding of branchInfo2, joined under path2, segment-matches at least
	 * one binding of branchInfo1 joined under path1. A branchInfo2 binding with no match returns
	 * false at once, and a branchInfo2 with no bindings gives true.
	 */
	public static boolean isCoveredBy(String path1, BranchInfo branchInfo1, String path2, BranchInfo branchInfo2) {
		Collection<BranchBinding> allRefs1 = branchInfo1.getAllRefs();
		Collection<BranchBinding> allRefs2 = branchInfo2.getAllRefs();

		for (BranchBinding refSpec2 : allRefs2) {
			String path2a = PathUtils.join(path2, refSpec2.getSvnPattern());

			boolean match = false;
			for (BranchBinding refSpec1 : allRefs1) {
				String path1a = PathUtils.join(path1, refSpec1.getSvnPattern());
				if (PathUtils.segmentsMatch(path1a, path2a)) {
					match = true;
					break;
				}
			}

			if (!match) {
				return false;
			}
		}

		return true;
	}

	public BranchInfo(@Nullable BranchBinding trunkRef, @Nullable BranchBinding branchesRef, @Nullable BranchBinding tagsRef) {
		this(trunkRef, branchesRef, tagsRef, null);
	}

	public BranchInfo(@Nullable BranchBinding trunkRef, @Nullable BranchBinding branchesRef, @Nullable BranchBinding tagsRef,
					  @Nullable List<BranchBinding> extraRefs) {
		this(trunkRef, branchesRef, tagsRef, extraRefs, null);
	}

	public BranchInfo(@Nullable BranchBinding trunkRef, @Nullable BranchBinding branchesRef, @Nullable BranchBinding tagsRef,
					  @Nullable List<BranchBinding> extraRefs, @Nullable List<String> excludedBranches) {
		this.trunkRef = trunkRef;
		this.branchesRef = branchesRef;
		this.tagsRef = tagsRef;
		this.extraRefs = extraRefs;
		this.allRefs = new ArrayList<>(3);
		if (trunkRef != null) {
			allRefs.add(trunkRef);
		}
		if (branchesRef != null) {
			allRefs.add(branchesRef);
		}
		if (tagsRef != null) {
			allRefs.add(tagsRef);
		}
		if (extraRefs != null) {
			allRefs.addAll(extraRefs);
		}
		this.excludedBranches = (excludedBranches == null ? Collections.emptyList() : excludedBranches);

		// RefSpecIndex reads layout.allRefs, so the index is built only after allRefs is filled.
		// Building it earlier would index an incomplete list.
		index = new RefSpecIndex(this);
		index.buildIndex();
	}

	/**
	 * Throws GitKitException2 naming the first intersecting pair found by findBindingConflict.
	 */
	public void validate() {
		BranchBinding[] conflict = findBindingConflict();
		if (conflict != null) {
			throw new GitKitException2("Cannot parse repository config: branch bindings " + conflict[0] + " and " + conflict[1] + " intersect");
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		BranchInfo that = (BranchInfo) o;
		// Requires the exact same runtime class, so an instance of a subclass never equals a
		// BranchInfo.
		return org.eclipse.jgit.util.a.a(trunkRef, that.trunkRef)
				&&
				org.eclipse.jgit.util.a.a(branchesRef, that.branchesRef)
				&&
				org.eclipse.jgit.util.a.a(tagsRef, that.tagsRef)
				&&
				org.eclipse.jgit.util.a.a(extraRefs, that.extraRefs)
				&&
				org.eclipse.jgit.util.a.a(allRefs, that.allRefs)
				&&
				org.eclipse.jgit.util.a.a(excludedBranches, that.excludedBranches);
	}

	@Override
	public int hashCode() {
		int result = 0;
		result ^= (trunkRef != null ? trunkRef.hashCode() : 0);
		result ^= (branchesRef != null ? branchesRef.hashCode() : 0);
		result ^= (tagsRef != null ? tagsRef.hashCode() : 0);
		result ^= (extraRefs != null ? extraRefs.hashCode() : 0);
		result ^= (allRefs != null ? allRefs.hashCode() : 0);
		result ^= (excludedBranches != null ? excludedBranches.hashCode() : 0);
		return result;
	}

	@Nullable
	public BranchBinding getTrunkRef() {
		return trunkRef;
	}

	@Nullable
	public BranchBinding getBranchesRef() {
		return branchesRef;
	}

	@Nullable
	public BranchBinding getTagsRef() {
		return tagsRef;
	}

	@Nullable
	public List<BranchBinding> getExtraRefs() {
		return extraRefs;
	}

	@NotNull
	public List<String> getExcludedBranches() {
		return excludedBranches;
	}

	@NotNull
	public List<BranchBinding> getAllRefs() {
		return allRefs;
	}

	@Nullable
	public BranchBinding findRefSpecForRef(String path) {
		BranchBinding match = matchRefSpecByPath(path);
		if (match == null) {
			return null;
		}
		if (!match.equals(matchRefSpecByUrl(match.getGitReference()))) {
			return null;
		}
		return match;
	}

	@Nullable
	public BranchBinding findRefSpecForPath(Ref2 ref) {
		BranchBinding match = matchRefSpecByUrl(ref);
		if (match == null) {
			return null;
		}
		if (!match.equals(matchRefSpecByPath(match.getSvnPattern()))) {
			return null;
		}
		return match;
	}

	@Nullable
	public BranchBinding findRefSpecForBranch(@NotNull String branch) {
		BranchBinding match = matchBranchName(branch);
		if (match == null) {
			return null;
		}
		if (!match.equals(matchRefSpecByUrl(match.getGitReference()))) {
			return null;
		}
		return match;
	}

	@Nullable
	public BranchBinding findBranchForPath(String path) {
		for (; ; ) {
			BranchBinding refSpec = findRefSpecForRef(path);
			if (refSpec != null) {
				return refSpec;
			}

			if (path.length() == 0) {
				break;
			}
			path = PathUtils.getParent(path);
		}

		return null;
	}

	@NotNull
	public String toRefName(@NotNull String svnPath) {
		// Precondition: svnPath must resolve through findRefSpecForRef, otherwise Log.requireTrue
		// fails with the layout in its message.
		Log.requireTrue(findRefSpecForRef(svnPath) != null, "SVN branch " + svnPath + " contradicts the layout " + this.toString());

		String localName = "";

		// To find refs namespace for the branch defined by a wildcard,
		// we need the shortest suffix matched by a pattern, so take
		// all components from right to left
		List<String> revNames = new LinkedList<>();
		for (String name : PathUtils.segments(svnPath)) {
			revNames.add(0, name);
		}

		// Each pass grows the candidate by one segment, starting from the last one. For
		// "branches/feature" it tries "feature" and then "branches/feature", and returns the first
		// candidate whose resolved binding's SVN pattern equals the whole svnPath.
		for (String name : revNames) {
			localName = PathUtils.join(name, localName);

			// Find which branch namespace the path refers to
			// then strip that part from the final result path
			BranchBinding pattern = findRefSpecForBranch(localName);

			if (pattern != null && svnPath.equals(pattern.getSvnPattern())) {
				return localName;
			}
		}

		// If neither trunk nor branches nor tags reference contains this SVN path, then it's directly bound by URL
		return svnPath;
	}

	@Nullable
	public BranchBinding[] findBindingConflict() {
		List<BranchBinding[]> conflicts = findAllConflicts();
		return conflicts.size() == 0 ? null : conflicts.get(0);
	}

	@NotNull
	public List<BranchBinding[]> findAllConflicts() {
		List<BranchBinding[]> conflicts = new ArrayList<>();

		BranchBinding trunkRef = getTrunkRef();

		List<BranchBinding> allRefs = getAllRefs();

		// The inner loop stops on reaching refSpec1 itself by identity. So each pair is visited
		// once, with refSpec2 earlier in allRefs than refSpec1, and no binding is paired with
		// itself. A pair is reported only when compareBindings ranks the two equal and overlaps
		// holds.
		for (BranchBinding refSpec1 : allRefs) {
			for (BranchBinding refSpec2 : allRefs) {
				if (refSpec1 == refSpec2) {
					break;
				}

				if (BranchBinding.EMPTY.compareBindings(refSpec1, refSpec2) != 0) {
					continue;
				}
				if (!BranchBinding.overlaps(refSpec1, refSpec2)) {
					continue;
				}
				// Bindings involving the trunk binding are not reported as intersecting
				if (trunkRef != null && (trunkRef.equals(refSpec1) || trunkRef.equals(refSpec2))) {
					continue;
				}
				conflicts.add(new BranchBinding[]{refSpec1, refSpec2});
			}
		}

		return conflicts;
	}

	/**
	 * Returns true as soon as any binding's SVN pattern matches path under
	 * PathUtils.matchesPathPattern. acceptEqual is passed through unchanged.
	 */
	public boolean containsBranchPath(@NotNull String path, boolean acceptEqual) {
		List<BranchBinding> allRefs = getAllRefs();

		for (BranchBinding refSpec : allRefs) {
			if (PathUtils.matchesPathPattern(refSpec.getSvnPattern(), path, acceptEqual)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only for a layout with exactly one binding that has no wildcard. Two or more
	 * bindings give false without being inspected.
	 */
	public boolean isTrunkOnly() {
		List<BranchBinding> allRefs = getAllRefs();
		if (allRefs.size() > 1) {
			return false;
		}
		return !allRefs.get(0).isWildcard();
	}

	@Override
	public String toString() {
		if (standardLayout == this) {
			return "standard";
		} else if (compliantLayout == this) {
			return "compliant";
		} else if (initialLayout == this) {
			return "initial";
		} else if (standardTagsLayout == this) {
			return "standard-tags";
		}
		return toConfigString();
	}

	public String toConfigString() {
		// Writes each binding's toString followed by ';', then one "excludedBranches=<name>;"
		// entry per excluded branch.
		StringBuilder result = new StringBuilder();
		for (BranchBinding refSpec : allRefs) {
			result.append(refSpec).append(';');
		}
		if (excludedBranches != null) {
			for (String excluded : excludedBranches) {
				result.append("excludedBranches=").append(excluded).append(';');
			}
		}
		return result.toString();
	}

	@Nullable
	private BranchBinding matchRefSpecByPath(@NotNull String path) {
		Iterable<BranchBinding> patterns = index.matchByName(path);

		for (BranchBinding pattern : patterns) {
			BranchBinding resolvedRefSpec = pattern.rebindIfMatches(path);
			if (resolvedRefSpec != null) {
				if (isExcluded(resolvedRefSpec.getSvnPattern())) {
					return null;
				}
				return resolvedRefSpec;
			}
		}
		return null;
	}

	@Nullable
	private BranchBinding matchRefSpecByUrl(Ref2 ref) {
		Iterable<BranchBinding> patterns = index.matchByUrl(ref);

		for (BranchBinding pattern : patterns) {
			BranchBinding resolvedRefSpec = pattern.rebindIfGitRefMatches(ref);
			if (resolvedRefSpec != null) {
				if (isExcluded(resolvedRefSpec.getSvnPattern())) {
					return null;
				}
				return resolvedRefSpec;
			}
		}
		return null;
	}

	@Nullable
	private BranchBinding matchBranchName(@NotNull String branch) {
		List<BranchBinding> allRefs = getAllRefs();
		for (BranchBinding refSpec : allRefs) {
			BranchBinding resolvedRefSpec = refSpec.applyWildcardMatch(branch);
			if (resolvedRefSpec != null) {
				if (isExcluded(resolvedRefSpec.getSvnPattern())) {
					return null;
				}
				return resolvedRefSpec;
			}
		}
		return null;
	}

	/**
	 * Compares each excluded entry with the branch path case-insensitively through
	 * matchesPathIgnoreCase.
	 */
	private boolean isExcluded(@NotNull String branchPath) {
		for (String excludedBranch : getExcludedBranches()) {
			if (BranchBinding.matchesPathIgnoreCase(excludedBranch, branchPath)) {
				return true;
			}
		}
		return false;
	}

	// The layout's queries under the other names their callers use.

	@Nullable
	public BranchBinding getFetch() {
		return getTrunkRef();
	}

	@Nullable
	public BranchBinding getMasterBinding() {
		return getTrunkRef();
	}

	@Nullable
	public BranchBinding getDefaultBranch() {
		return getTrunkRef();
	}

	@Nullable
	public BranchBinding getBranchBinding() {
		return getTrunkRef();
	}

	@Nullable
	public BranchBinding getBranches() {
		return getBranchesRef();
	}

	@Nullable
	public BranchBinding getTags() {
		return getTagsRef();
	}

	@Nullable
	public BranchBinding findBranch(@NotNull String branch) {
		return findRefSpecForBranch(branch);
	}

	@Nullable
	public BranchBinding findEnclosingBranch(String path) {
		return findBranchForPath(path);
	}

	@Nullable
	public BranchBinding findBinding(String path) {
		return findRefSpecForRef(path);
	}

	@Nullable
	public BranchBinding findMatching(Ref2 ref) {
		return findRefSpecForPath(ref);
	}

	public boolean isSingleBranch() {
		return isTrunkOnly();
	}

	public boolean matchesLayout(@NotNull String path, boolean acceptEqual) {
		return containsBranchPath(path, acceptEqual);
	}

	/**
	 * Forwards to the RepositoryLocation form of isCoveredBy, which strips leading slashes before
	 * comparing.
	 */
	public static boolean matchesRemote(@NotNull RepositoryLocation url1, @NotNull BranchInfo branchInfo1, @NotNull RepositoryLocation url2,
										@NotNull BranchInfo branchInfo2) {
		return isCoveredBy(url1, branchInfo1, url2, branchInfo2);
	}
}
