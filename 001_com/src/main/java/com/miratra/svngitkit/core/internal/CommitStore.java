/*
 * Keeps commit metadata and per-ref revision indexes in memory behind the RevisionStore interface.
 * Commits are written through the GitSvnRepository, and their metadata is recorded under the
 * returned id. findEntry records a revision for a ref, and listEntries reads those revisions back
 * in ascending or descending order within a range. The path argument is ignored by every index
 * method, so entries are keyed by ref alone.
 */
package com.miratra.svngitkit.core.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import org.eclipse.jgit.lib.CommitBuilder;
import org.jetbrains.annotations.NotNull;

public class CommitStore implements RevisionStore {
	/**
	 * Filled by createCommit and setRef; findRef returns null for an id that neither method
	 * stored.
	 */
	private Map<CommitId, Metadata> commitInfos;
	private GitSvnRepository commitWriter;
	/**
	 * For each ref, maps revision number to commit id; the TreeMap keeps revisions ascending,
	 * which listEntries relies on.
	 */
	private Map<Ref2, TreeMap<Long, CommitId>> pathRevisions;

	public CommitStore(GitSvnRepository commitWriter) {
		this.commitInfos = new HashMap<CommitId, Metadata>();
		this.pathRevisions = new HashMap<Ref2, TreeMap<Long, CommitId>>();
		this.commitWriter = commitWriter;
	}

	@Override
	public Metadata findRef(@NotNull CommitId commitId) {
		return this.commitInfos.get(commitId);
	}

	@Override
	@NotNull
	public CommitId createCommit(@NotNull CommitBuilder src, String logMessage, Metadata commitInfo) {
		// The message must be set before writeCommit so that it is part of the stored commit.
		src.setMessage(logMessage);
		CommitId id = this.commitWriter.writeCommit(src);
		// The previous metadata for the id is handed to Log.requireNull, so the check sees whether
		// this id was already stored.
		Log.requireNull(this.commitInfos.put(id, commitInfo));
		return id;
	}

	@Override
	public void setRef(@NotNull CommitId buildId, @NotNull Metadata sguCommit) {
		Log.requireNull(this.commitInfos.put(buildId, sguCommit));
	}

	@Override
	public RefTarget findEntry(String path, @NotNull Ref2 ref, long revision, CommitId commitId) {
		// The map for a ref is created on first use; recording the same revision again replaces
		// its commit id.
		if (!this.pathRevisions.containsKey(ref)) {
			this.pathRevisions.put(ref, new TreeMap<Long, CommitId>());
		}
		this.pathRevisions.get(ref).put(revision, commitId);
		return new RefTarget(ref, revision, commitId);
	}

	@Override
	@NotNull
	public List<RefTarget> listEntries(String path, Ref2 ref, RevisionRange range) {
		TreeMap<Long, CommitId> map = this.pathRevisions.get(ref);
		if (map == null) {
			return Collections.emptyList();
		}
		List<RefTarget> targets = new LinkedList<>();
		// The keys are copied to a list so that a reversed range can walk them from the highest
		// revision down.
		List<Long> keys = new ArrayList<Long>(map.keySet());
		if (range.isReversed()) {
			Collections.reverse(keys);
		}
		for (Long key : keys) {
			if (!range.contains(key)) {
				continue;
			}
			targets.add(new RefTarget(ref, key, map.get(key)));
			// Stops once the count reaches the peg: for peg 2 and ascending revisions 5, 7, 9 all
			// in range, the result holds 5 and 7.
			if (targets.size() >= range.getPeg()) {
				break;
			}
		}
		return targets;
	}

	@Override
	public void removeEntry(String path, @NotNull Ref2 ref) {
		this.pathRevisions.remove(ref);
	}

	@Override
	public void moveEntry(String path, @NotNull Ref2 ref, @NotNull Ref2 to) {
		TreeMap<Long, CommitId> map = this.pathRevisions.get(ref);
		if (map == null) {
			return;
		}
		// Copies the map, so later entries under either ref stay separate; the source ref keeps
		// its own map.
		this.pathRevisions.put(to, new TreeMap<Long, CommitId>(map));
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<CommitId, Metadata> getCommitInfos() {
		return commitInfos;
	}
}
