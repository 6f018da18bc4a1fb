package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * The SVN branch layout of one remote: the trunk, branches and tags bindings, extra bindings and
 * excluded branch patterns. A path maps to a binding only when the binding found for the path and
 * the one found for its git ref agree, and neither is excluded.
 */
public class BranchSpec {

	/**
	 * The layout of a remote given by its URL alone: the URL itself is the one branch.
	 */
	public static final BranchSpec DEFAULT = new BranchSpec(new Branch(":refs/remotes/git-svn"), null, null);
	/**
	 * The same instance as DEFAULT, so an identity check against either matches both.
	 */
	public static final BranchSpec EMPTY = DEFAULT;

	private final Branch trunk;
	private final Branch branches;
	private final Branch tags;
	private final List extra;
	private final List all;
	private final List excluded;
	private final List byPriority;

	/**
	 * True when every binding of the second layout, joined to its URL path, segment-matches some
	 * binding of the first joined to the first URL path.
	 */
	public static boolean matches(RefSpec url1, BranchSpec spec1, RefSpec url2, BranchSpec spec2) {
		// Leading slashes are dropped so that "/a" and "a" join the same way.
		final String path1 = PathUtils.stripLeadingSlash(url1.getPath());
		final String path2 = PathUtils.stripLeadingSlash(url2.getPath());
		// A second layout with no bindings matches anything, because the loop never runs.
		for (Object o2 : spec2.getAll()) {
			final String joined2 = PathUtils.join(path2, ((Branch) o2).getSvnPath());
			boolean match = false;
			for (Object o1 : spec1.getAll()) {
				if (PathUtils.segmentsMatch(PathUtils.join(path1, ((Branch) o1).getSvnPath()), joined2)) {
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

	public BranchSpec(Branch trunk, Branch branches, Branch tags) {
		this(trunk, branches, tags, null, null);
	}

	/**
	 * The bindings are tried in the order trunk, branches, tags, extras (null ones skipped), the
	 * more specific binding first (Branch.COMPARATOR).
	 */
	public BranchSpec(Branch trunk, Branch branches, Branch tags, List extra, List excluded) {
		this.trunk = trunk;
		this.branches = branches;
		this.tags = tags;
		this.extra = extra;
		// all keeps the order trunk, branches, tags, extras. matchName, matchesDirectory and
		// findConflict walk it in that order.
		this.all = new ArrayList(3);
		if (trunk != null) {
			all.add(trunk);
		}
		if (branches != null) {
			all.add(branches);
		}
		if (tags != null) {
			all.add(tags);
		}
		if (extra != null) {
			all.addAll(extra);
		}
		// A null exclusion list becomes an empty one, so the loops need no null check and equals
		// treats null and empty alike.
		this.excluded = excluded == null ? Collections.emptyList() : excluded;
		this.byPriority = new ArrayList(all);
		// Collections.sort is stable, so bindings of equal priority keep the trunk, branches,
		// tags, extras order.
		Collections.sort(byPriority, Branch.COMPARATOR);
	}

	/**
	 * Throws GitKitException2 naming the first pair of intersecting bindings.
	 */
	public void validate() {
		final Branch[] conflict = findConflict();
		if (conflict != null) {
			throw new GitKitException2("Cannot parse repository config: branch bindings " + conflict[0] + " and " + conflict[1] + " intersect");
		}
	}

	/**
	 * Two bindings conflict when neither is more specific than the other and they overlap; the
	 * trunk binding never conflicts.
	 */
	public Branch[] findConflict() {
		for (Object o1 : all) {
			for (Object o2 : all) {
				// Stopping at o1 limits the inner loop to bindings before it. Each unordered pair
				// is checked once, and no binding is compared with itself.
				if (o1 == o2) {
					break;
				}
				final Branch b1 = (Branch) o1;
				final Branch b2 = (Branch) o2;
				if (Branch.COMPARATOR.compareRefs(b1, b2) != 0 || !Branch.overlaps(b1, b2)) {
					continue;
				}
				// Uses equals, so an extra binding equal to the trunk is exempt as well.
				if (trunk != null && (trunk.equals(b1) || trunk.equals(b2))) {
					continue;
				}
				return new Branch[]{b1, b2};
			}
		}
		return null;
	}

	public Branch getTrunk() {
		return trunk;
	}

	public Branch getDefaultBranch() {
		return trunk;
	}

	public Branch getFetch() {
		return trunk;
	}

	public Branch getBranches() {
		return branches;
	}

	public Branch getTags() {
		return tags;
	}

	public Branch getTarget() {
		return getTags();
	}

	public Branch getTagSpec() {
		return tags;
	}

	public List getExtra() {
		return extra;
	}

	public List getExcluded() {
		return excluded;
	}

	public List getAll() {
		return all;
	}

	/**
	 * The binding of an SVN path (relative to the remote), or null.
	 */
	public Branch findBranch(String path) {
		final Branch match = matchPath(path);
		if (match == null) {
			return null;
		}
		// Round trip: the binding found for the path must also be the one found for its own ref.
		// If a more specific binding claims that ref, the path has no binding.
		if (!match.equals(matchRef(match.toRefSpec()))) {
			return null;
		}
		return match;
	}

	public Branch find(String path) {
		return findBranch(path);
	}

	public Branch getBranch(String path) {
		return findBranch(path);
	}

	public Branch branchNamed(String path) {
		return findBranch(path);
	}

	/**
	 * The binding of a git ref, or null.
	 */
	public Branch getMappedRef(RefSpec2 ref) {
		final Branch match = matchRef(ref);
		if (match == null) {
			return null;
		}
		// Same round trip as findBranch, run from the ref side.
		if (!match.equals(matchPath(match.getSvnPath()))) {
			return null;
		}
		return match;
	}

	public Branch findRefMapping(RefSpec2 ref) {
		return getMappedRef(ref);
	}

	public Branch getBranchFor(RefSpec2 ref) {
		return getMappedRef(ref);
	}

	public Branch findBinding(RefSpec2 ref) {
		return getMappedRef(ref);
	}

	/**
	 * The shortest trailing part of svnPath that, as a branch name, maps back to svnPath; svnPath
	 * itself when there is none. svnPath must map to a binding.
	 */
	public String mapName(String svnPath) {
		Log.requireTrue(findBranch(svnPath) != null, "SVN branch " + svnPath + " contradicts the layout " + this);
		// Segments are reversed so the name grows from the end. For "branches/a/b" it tries "b",
		// then "a/b", then "branches/a/b".
		final List reversed = new LinkedList();
		for (String segment : PathUtils.segments(svnPath)) {
			reversed.add(0, segment);
		}
		String localName = "";
		for (Object segment : reversed) {
			localName = PathUtils.join((String) segment, localName);
			final Branch pattern = matchName(localName);
			// A name whose binding fails the ref round trip is skipped, and the next longer name
			// is tried.
			if (pattern != null && !pattern.equals(matchRef(pattern.toRefSpec()))) {
				continue;
			}
			if (pattern != null && svnPath.equals(pattern.getSvnPath())) {
				return localName;
			}
		}
		return svnPath;
	}

	public String nameForPath(String svnPath) {
		return mapName(svnPath);
	}

	/**
	 * Whether a binding's SVN pattern matches path (or, with acceptEqual, is path).
	 */
	public boolean matchesDirectory(String path, boolean acceptEqual) {
		for (Object o : all) {
			if (PathUtils.matchesPathPattern(((Branch) o).getSvnPath(), path, acceptEqual)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a single binding without wildcards. There must be at least one binding.
	 */
	public boolean isSimpleLayout() {
		// With no bindings, get(0) throws IndexOutOfBoundsException.
		if (all.size() > 1) {
			return false;
		}
		return !((Branch) all.get(0)).hasWildcard();
	}

	@Override
	public boolean equals(Object o) {
		// Comparing classes means a subclass instance never equals a BranchSpec.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		final BranchSpec that = (BranchSpec) o;
		// all and byPriority are left out because they are derived from the compared fields.
		return Objects.equals(trunk, that.trunk) && Objects.equals(branches, that.branches) && Objects.equals(tags, that.tags)
				&& Objects.equals(extra, that.extra) && Objects.equals(excluded, that.excluded);
	}

	@Override
	public int hashCode() {
		return Objects.hash(trunk, branches, tags, extra, excluded);
	}

	/**
	 * Each binding followed by ';', then each exclusion as "excludedBranches=NAME;".
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		for (Object binding : all) {
			result.append(binding).append(';');
		}
		for (Object name : excluded) {
			result.append("excludedBranches=").append(name).append(';');
		}
		return result.toString();
	}

	private Branch matchPath(String path) {
		// The first binding in priority order that resolves wins. If its result is excluded, the
		// answer is null and lower bindings are not tried.
		for (Object o : byPriority) {
			final Branch resolved = ((Branch) o).withRef(path);
			if (resolved != null) {
				return isExcluded(resolved.getSvnPath()) ? null : resolved;
			}
		}
		return null;
	}

	private Branch matchRef(RefSpec2 ref) {
		for (Object o : byPriority) {
			final Branch pattern = (Branch) o;
			if (!pattern.matchesGitRef(ref)) {
				continue;
			}
			// A null result from withRefName lets lower-priority bindings be tried. An excluded
			// result stops the search.
			final Branch resolved = pattern.withRefName(ref);
			if (resolved != null) {
				return isExcluded(resolved.getSvnPath()) ? null : resolved;
			}
		}
		return null;
	}

	private Branch matchName(String name) {
		// Walks in declaration order, not priority order.
		for (Object o : all) {
			final Branch resolved = ((Branch) o).bindWildcards(name);
			if (resolved != null) {
				return isExcluded(resolved.getSvnPath()) ? null : resolved;
			}
		}
		return null;
	}

	private boolean isExcluded(String svnPath) {
		for (Object pattern : excluded) {
			// Exclusion patterns are compared ignoring case.
			if (Branch.matchPathsIgnoreCase((String) pattern, svnPath)) {
				return true;
			}
		}
		return false;
	}
}
