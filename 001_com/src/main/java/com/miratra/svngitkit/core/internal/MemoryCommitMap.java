/*
 * Finds the SVN branch bindings reachable from a set of Git refs. collectAtticRefs walks history
 * back from every ref. For each commit it looks up metadata and resolves it to a binding, and it
 * stops each line of history at the first commit that has one. excludeRefs then removes the
 * bindings whose Git reference is in a given collection. getAtticRefs maps the stored refs through
 * the repository and uses the result as that collection. The refs collection is kept as given and
 * read again on each call.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;

public class MemoryCommitMap {
	private final GitSvnRepository repository;
	private final Collection<Ref2> refs;

	public MemoryCommitMap(GitSvnRepository repository, Collection<Ref2> refs) {

		this.refs = refs;
		this.repository = repository;
	}

	/**
	 * Each stored ref is mapped through bindingFor, and those results are what excludeRefs filters
	 * out of the collected bindings.
	 */
	@NotNull
	public Collection<BranchBinding> getAtticRefs() {
		Collection<Ref2> gitRefs = refs;
		Collection<Ref2> resolvedRefs = new ArrayList<Ref2>(gitRefs.size());
		for (Ref2 ref : gitRefs) {
			resolvedRefs.add(repository.bindingFor(ref));
		}
		return excludeRefs(resolvedRefs);
	}

	/**
	 * SneakyThrows lets checked exceptions from the walk leave without a throws clause.
	 */
	@SneakyThrows
	@NotNull
	public Collection<BranchBinding> collectAtticRefs() {
		Collection<Ref2> gitRefs = refs;
		final Repository jgit = repository.getRepository();
		RevWalk walk = new RevWalk(jgit);
		Collection<BranchBinding> res = new HashSet<BranchBinding>();
		try {
			final Collection<Ref2> refs = gitRefs;
			walk.reset();
			for (Ref2 ref : refs) {
				// Every ref is resolved to a commit and marked as a start, so one walk covers the
				// history of all refs together.
				walk.markStart(walk.lookupCommit(repository.resolveCommitId(ref).getObjectId()));
			}
			// RevFilter.ALL lets every reached commit through; only the uninteresting marks below
			// limit the walk.
			walk.setRevFilter(RevFilter.ALL);
			for (Iterator<RevCommit> iter = walk.iterator(); iter.hasNext(); ) {
				RevCommit commit = iter.next();
				Metadata info = repository.getCommitHandler().findCommit(CommitId.ofNonZero(commit));
				BranchBinding svnPath = CommitBuilders.resolveBlobInfo(repository, info);
				// A commit with no binding is skipped, but its parents remain in the walk, so the
				// search goes deeper along that line.
				if (svnPath == null) {
					continue;
				}
				// Do not walk beyond the first commit that maps to an SVN branch
				walk.markUninteresting(walk.parseCommit(commit));
				// The set is a HashSet, so a binding reached from several refs is kept once.
				res.add(svnPath);
			}
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			// The walk is disposed in finally so its resources are released even when a lookup
			// fails.
			walk.dispose();
		}
		return res;
	}

	@NotNull
	public Collection<BranchBinding> excludeRefs(Collection<Ref2> paths) {
		Collection<BranchBinding> res = collectAtticRefs();
		// An empty result is returned at once, skipping the filter loop.
		if (res.size() == 0) {
			return res;
		}
		for (Iterator<BranchBinding> iterator = res.iterator(); iterator.hasNext(); ) {
			BranchBinding info = iterator.next();
			// Matching uses contains on the given collection, so it depends on Ref2 equality
			// between the binding's reference and the entries.
			if (paths.contains(info.getGitReference())) {
				iterator.remove();
			}
		}
		return res;
	}
}
