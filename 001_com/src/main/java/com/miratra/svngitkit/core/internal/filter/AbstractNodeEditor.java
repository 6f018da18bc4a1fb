/*
 * Finds two commits for one branch binding at the revision of a RevisionEntry. The node is the
 * commit that the fetch state's range maps to the fetched revision, checked against the ref's
 * current commit by selectNode. The copy source is the commit of another configured branch that
 * the revision copied this branch, or one of its parent paths, from. setEditor must be called
 * before bindCopy or bindPath, because both read the entry's changed paths and revision. Each
 * binding call first clears the previous results, and getSourceNode, getTargetNode and getChildren
 * read them afterwards.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.util.ArrayList;
import java.util.List;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RevisionEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractNodeEditor extends AbstractEditor implements NodeEditor {
	protected final EditorContext handler;
	protected final GitSvnRepository repository;
	protected final FetchState cache;
	/**
	 * Commit chosen by findNode for the current binding. It is null when the range has no commit
	 * at the fetched revision, and reset clears it.
	 */
	protected CommitId node;
	/**
	 * Commit found by resolveCopySource. It is null when no changed path above the pattern leads
	 * to a known branch commit.
	 */
	protected CommitId copySource;
	/**
	 * Only reset touches this list in this class, by clearing it, so any entries come from
	 * subclasses.
	 */
	protected final List<CommitId> children;
	/**
	 * Revision entry whose changed paths and revision number drive both lookups. It must be set
	 * through setEditor before any binding call.
	 */
	protected RevisionEntry editor;

	public AbstractNodeEditor(EditorContext handler, GitSvnRepository repository, FetchState cache) {
		this.handler = handler;
		this.repository = repository;
		this.cache = cache;
		this.children = new ArrayList<>();
		this.copySource = null;
		this.node = null;
	}

	public void setEditor(RevisionEntry revision) {
		this.editor = revision;
	}

	public CommitId getSourceNode() {
		return node;
	}

	/**
	 * Returns the copy source, not the node; getSourceNode returns the node.
	 */
	public CommitId getTargetNode() {
		return copySource;
	}

	public List<CommitId> getChildren() {
		return children;
	}

	/**
	 * Ignores sourcePath and sourceRevision and does the same work as bindPath: the copy source
	 * comes from the entry's changed paths, not from the arguments.
	 */
	public void bindCopy(@NotNull BranchBinding source, @Nullable String sourcePath, final long sourceRevision) {
		reset();
		this.node = findNode(source);
		this.copySource = resolveCopySource(editor, source);
	}

	public void bindPath(@NotNull BranchBinding source, final long sourceRevision) {
		reset();
		this.node = findNode(source);
		this.copySource = resolveCopySource(editor, source);
	}


	/**
	 * Prefers the copy source over the node and returns null only when neither was found.
	 */
	protected CommitId resolveNode() {
		if (copySource != null) {
			return copySource;
		} else if (node != null) {
			return node;
		} else {
			return null;
		}
	}

	/**
	 * Walks from the binding's SVN pattern toward the root one parent at a time. A path with no
	 * change, or a change without copy-from that is neither an add nor a replace, moves the walk
	 * to the parent. An add or replace without copy-from ends the walk with null. A copy whose
	 * rebuilt source path maps to a branch commit returns that commit; otherwise the walk goes on
	 * upward. Once the path is empty, the result is null.
	 */
	protected CommitId resolveCopySource(RevisionEntry file, BranchBinding source) {
		final ChangedPaths paths = file.getChangedPaths();
		String sourceNode = source.getSvnPattern();
		while (sourceNode.length() > 0) {
			final ChangedPath change = paths.get(sourceNode);

			if (change == null) {
				sourceNode = PathUtils.getParent(sourceNode);
				continue;
			}

			final String copyFromPath = change.getCopyFromPath();
			if (copyFromPath == null) {
				if (change.isAdded() || change.isReplaced()) {
					return null;
				} else {
					sourceNode = PathUtils.getParent(sourceNode);
					continue;
				}
			} else {

				// The lookup path is the copy-from path joined with the pattern relativized
				// against the changed path, so a copy of a parent directory is looked up at the
				// matching place under its source.
				final CommitId sourceCommit = findCopySource(
						PathUtils.join(copyFromPath,
								Log.assertNotNull(PathUtils.relativize(sourceNode, source.getSvnPattern()))),
						change.getCopyFromRevision());
				if (sourceCommit != null) {
					return sourceCommit;
				} else {
					sourceNode = PathUtils.getParent(sourceNode);
				}
			}
		}
		return null;
	}

	/**
	 * <p>Finds a current node of a binding.
	 *
	 * @param source - binding to check
	 */
	@Nullable
	protected CommitId findNode(BranchBinding source) {
		// The same binding is passed as both target and source, the entry's revision as the copy
		// revision and the fetched revision as the source revision. selectNode's ref check
		// therefore runs only when the entry is exactly one revision past the fetched one.
		final CommitRange range = this.cache.getRange(source.getGitReference());
		final long revision = this.cache.getFetchedRevision();
		return selectNode(this.repository, this.cache, range, source, editor.getRevision(), source, revision);
	}

	protected void reset() {
		node = null;
		copySource = null;
		children.clear();
	}

	/**
	 * Starts from the commit the range maps to sourceRevision and returns null if there is none.
	 * Only when both bindings are equal and copyRevision is sourceRevision + 1 does it weigh the
	 * ref's current commit. That commit is current when its metadata records sourceRevision, its
	 * root URL resolves to an entry bound to the target, and history holds a ref target at exactly
	 * sourceRevision.
	 */
	public static CommitId selectNode(
			final GitSvnRepository repository,
			final FetchState state,
			final CommitRange range,
			final BranchBinding targetBinding,
			final long copyRevision,
			final BranchBinding sourceBinding,
			final long sourceRevision
	) {
		final CommitId node = range.getCommit(sourceRevision);
		if (node == null) {
			return null;
		}

		// Example: copyRevision 42 and sourceRevision 41 enter this branch; copyRevision 45 skips
		// it and returns node.
		if (targetBinding.equals(sourceBinding) && copyRevision == (sourceRevision + 1)) {
			final CommitId lastUpdateCommit = repository.getRefCommit(sourceBinding.getGitReference());
			boolean currentIsValid = true;
			if (lastUpdateCommit == null) {
				currentIsValid = false;
			}

			// A source revision beyond the fetched revision stops the ref commit from counting as
			// a match for node.
			if (currentIsValid && (sourceRevision > state.getFetchedRevision())) {
				currentIsValid = false;
			}

			boolean current = false;
			if (lastUpdateCommit != null) {
				final Metadata metadata = repository.getHistory().getMetadata(lastUpdateCommit);
				current = metadata != null
						&& (metadata.getRevision() == sourceRevision);
				if (current) {
					final PathEntry svnEntry = repository.findEntry(metadata.getRootUrl(), state.getConfig());
					if (svnEntry == null) {
						current = false;
					} else if (!svnEntry.getBinding().equals(targetBinding)) {
						current = false;
					} else {
						// Range that covers sourceRevision alone, with both bounds inclusive.
						final RevisionRange sourceTimedRange = new RevisionRange(
								sourceRevision,
								RangeBound.INCLUDING,
								sourceRevision,
								RangeBound.INCLUDING,
								1);
						final List<RefTarget> refs = repository.getHistory().findEntries(
								state.resolveUuid(false),
								targetBinding.getGitReference(),
								sourceTimedRange);
						// An empty result, or a first entry at another revision, means history
						// records no ref target for this branch at sourceRevision, so the ref
						// commit is not current.
						if ((refs.size() == 0) ||
								(refs.get(0).getRevision() != sourceRevision)) {
							current = false;
						}
					}
				}
			}

			// The ref commit is returned only when it is current but does not equal node, or when
			// sourceRevision is past the fetched revision. Example: the range maps 41 to C1, the
			// ref points at C2, and C2's metadata says 41 and passes the checks, so C2 is
			// returned.
			if (currentIsValid) {
				currentIsValid = node.equals(lastUpdateCommit);
			}
			if (currentIsValid && current) {
				return node;
			} else if (current) {
				return lastUpdateCommit;
			} else {
				return node;
			}
		} else {
			return node;
		}
	}

	/**
	 * Maps the copy-from path to its configured branch binding and returns that branch's commit at
	 * the copy revision. The result is null when the path is null or belongs to no configured
	 * branch, and otherwise whatever the range's getCommit returns for that revision.
	 */
	private CommitId findCopySource(String copyFromPath, long revision) {
		if (copyFromPath == null) {
			return null;
		}
		final BranchBinding sourceBranchBinding = this.cache.getConfig()
				.getBranchInfo()
				.findBinding(copyFromPath);

		if (sourceBranchBinding == null) {
			return null;
		}

		final CommitRange sourceRange;
		sourceRange = this.cache.getRange(sourceBranchBinding.getGitReference());
		return sourceRange.getCommit(revision);
	}
}
