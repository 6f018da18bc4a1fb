/*
 * Keeps a set of branch-and-skip revisions and answers nearest-neighbour lookups within one
 * branch. findRevision returns the greatest skip at or below a number, and findNextRevision
 * returns the smallest skip above a given revision.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefSkip;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionStore {

	private final Set<RefSkip> revisions;

	public RevisionStore() {
		revisions = new HashSet<>();
	}

	public void addRevision(@NotNull RefSkip revision) {
		revisions.add(revision);
	}

	@Nullable
	public RefSkip findRevision(@NotNull Ref2 branch, int skip) {
		RefSkip result = null;
		for (RefSkip revision : revisions) {
			if (matchesRevision(revision, branch, skip)) {
				// Example: with skips 0, 2 and 5 stored for a branch, a query of 3 gives the
				// revision at 2, and a query below every stored skip gives null. On equal skips
				// the first one seen is kept.
				if (result == null || result.getSkip() < revision.getSkip()) {
					result = revision;
				}
			}
		}
		return result;
	}

	private boolean matchesRevision(@NotNull RefSkip revision, @NotNull Ref2 branch, int skip) {
		return revision.getRef().equals(branch)
				&& revision.getSkip() <= skip;
	}

	@NotNull
	public Collection<RefSkip> getRevisions() {
		return Collections.unmodifiableCollection(revisions);
	}

	@Nullable
	public RefSkip findNextRevision(@NotNull RefSkip refSkip) {
		final Ref2 ref = refSkip.getRef();
		RefSkip nextRefSkip = null;
		for (RefSkip revision : revisions) {
			if (!revision.getRef().equals(ref)) {
				continue;
			}
			if (revision.getSkip() <= refSkip.getSkip()) {
				continue;
			}
			// With skips 0, 2 and 5, the revision at 2 gives 5, and the revision at 5 gives null.
			if (nextRefSkip == null || nextRefSkip.getSkip() > revision.getSkip()) {
				nextRefSkip = revision;
			}
		}
		return nextRefSkip;
	}
}
