/*
 * Keeps commit data in memory for the CommitStore interface. One map links commit ids to
 * RepoBinding objects, filled by writeCommit and storeBinding. The other holds, per branch path, a
 * TreeMap from serial number to commit id in ascending serial order. writeCommit sets the message,
 * has the GitContext write the commit and records the returned id. listRevisions walks the serials
 * of one branch path, copyRevisions snapshots them and deleteRevisions drops them.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitStore;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RemoteRef;
import com.miratra.svngitkit.core.commit.RevisionRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.CommitBuilder;

public class RevisionCache implements CommitStore {

	private Map objectsById;
	/**
	 * Branch path to TreeMap of serial to CommitId; putRevision creates an inner map on first use.
	 */
	private Map revisionsByRef;
	private GitContext objectWriter;

	public RevisionCache(GitContext objectWriter) {
		super();
		objectsById = new HashMap();
		revisionsByRef = new HashMap();
		this.objectWriter = objectWriter;
	}

	public RepoBinding findBinding(CommitId id) {
		return (RepoBinding)objectsById.get(id);
	}

	public CommitId writeCommit(CommitBuilder builder, String message, RepoBinding binding) {
		builder.setMessage(message);
		// The binding is stored under the id that the GitContext returns, so findBinding works
		// right after the write.
		final CommitId id = objectWriter.writeCommit(builder);
		objectsById.put(id, binding);
		return id;
	}

	public void storeBinding(CommitId id, RepoBinding binding) {
		objectsById.put(id, binding);
	}

	/**
	 * Storing the same serial again on one branch path replaces the earlier commit id.
	 */
	public RemoteRef putRevision(String repositoryUrl, String branchPath, long serial, CommitId id) {
		if (!revisionsByRef.containsKey(branchPath)) {
			revisionsByRef.put(branchPath, new TreeMap());
		}
		((TreeMap)revisionsByRef.get(branchPath)).put(serial, id);
		return new RemoteRef(branchPath, serial, id);
	}

	public List listRevisions(String repositoryUrl, String branchPath, RevisionRange range) {
		final TreeMap revisions = (TreeMap)revisionsByRef.get(branchPath);
		if (revisions == null) {
			return Collections.EMPTY_LIST;
		}
		final List result = new LinkedList();
		// Keys come out in ascending order from the TreeMap and are reversed for an inverted
		// range.
		final List serials = new ArrayList(revisions.keySet());
		if (range.isInverted()) {
			Collections.reverse(serials);
		}
		for (Object serial1 : serials) {
			final Long serial = (Long) serial1;
			if (!range.contains(serial)) {
				continue;
			}
			result.add(new RemoteRef(branchPath, serial, (CommitId)revisions.get(serial)));
			// The limit is checked after each addition, so at least one matching serial is
			// returned even when the limit is zero or less.
			if (result.size() >= range.getLimit()) {
				break;
			}
		}
		return result;
	}

	public void deleteRevisions(String repositoryURL, String path) {
		revisionsByRef.remove(path);
	}

	/**
	 * The new TreeMap is a snapshot: later changes to fromPath do not reach toPath. An existing
	 * entry for toPath is replaced, and a missing fromPath changes nothing.
	 */
	public void copyRevisions(String repositoryURL, String fromPath, String toPath) {
		final TreeMap revisions = (TreeMap)revisionsByRef.get(fromPath);
		if (revisions != null) {
			revisionsByRef.put(toPath, new TreeMap(revisions));
		}
	}

	public Map/* <CommitId, RepoBinding> */getObjects() {
		// Returns the live map itself, so changes made through it affect findBinding.
		return objectsById;
	}
}
