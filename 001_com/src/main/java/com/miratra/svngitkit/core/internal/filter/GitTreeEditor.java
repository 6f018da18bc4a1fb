/*
 * Routes editor calls for one node at a time onto a FileEditorFactory session and the WorkItem it
 * holds: openNode builds the session, entry calls seek the item to a path, and content is stored
 * through the repository with the returned id set on the current entry. The handler and
 * first-fetch flag are only handed to each new session, so their setters must run before openNode
 * to reach it.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;

public class GitTreeEditor implements EditorContext {
	private final GitSvnRepository repository;
	private final FetchState fetchState;
	private final boolean useIndex;
	private final boolean sortEntries;
	private final boolean detached;
	private final boolean bare;

	/**
	 * Null until openNode runs; every method that reads it needs openNode first and throws
	 * NullPointerException otherwise, while finish alone checks for null.
	 */
	private FileEditorFactory session;
	/**
	 * Set by finishNode and cleared by deleteEntry, closeDirectory, addFile and closeFileEntry;
	 * the content setters leave it alone, so a value from finishNode still wins in getContent over
	 * content set later.
	 */
	private CommitId pendingContent;
	private boolean firstFetch;
	private PropertyRuleSet handler;

	private final PathFilter filter;

	public GitTreeEditor(final GitSvnRepository repository, final FetchState fetchState, final PathFilter filter, final boolean useIndex, final boolean sortEntries, final boolean detached, final boolean bare) {
		this.repository = repository;
		this.fetchState = fetchState;
		this.useIndex = useIndex;
		this.sortEntries = sortEntries;
		this.detached = detached;
		this.bare = bare;

		session = null;
		pendingContent = null;
		handler = null;
		this.filter = filter;
	}

	@Override
	public void deleteEntry(final String path, final boolean mustExist, final boolean mustWillExist) {
		// No existence check is made here, unlike addFile, so mustExist and mustWillExist are not
		// consulted.
		session.getWorkItem().seek(path);

		session.removeEntry(path);
		pendingContent = null;
	}

	@Override
	public void closeDirectory() {
		session.closeDirectory();
		session.getWorkItem().update();
		pendingContent = null;
	}

	@Override
	public void addFile(final String path, final boolean mustExist, final boolean mustNotExist) {
		final WorkItem workItem = session.getWorkItem();
		workItem.seek(path);

		// Example: mustNotExist true with the seeked entry present throws; both flags false with
		// the entry missing returns false, so a new FILE entry is created with this path.
		final boolean exists = checkExistence(path, mustExist, mustNotExist, workItem.getEntry());
		if (!exists) {
			workItem.createEntry();

			workItem.getEntry().setKind(NodeKind.FILE);
			workItem.getEntry().setPath(path);
		}
		pendingContent = null;
	}

	@Override
	public void closeFileEntry() {
		session.getWorkItem().update();
		pendingContent = null;
	}

	@Override
	public void openDir(final String path) {
		final WorkItem workItem = session.getWorkItem();
		workItem.seek(path);

		// The item is marked a directory and updated at once, with no existence check on path.
		workItem.setKind(TreeNode.DIRECTORY);
		workItem.update();
	}

	@Override
	public void setContent(final CommitId commit) {
		session.getWorkItem().getEntry().setContent(commit);
	}

	@Override
	public void setKind(final TreeNode node) {
		session.getWorkItem().setKind(node);
	}

	@Override
	public CommitId getContent() {
		return pendingContent != null ? pendingContent : session.getWorkItem().getEntry().getContent();
	}

	@Override
	public void finishNode() {
		// Once the session reports it is done it is closed here, so finish later closes it a
		// second time unless the factory guards against that.
		pendingContent = session.getWorkItem().finishContent();

		if (session.isDone()) {
			session.close();
		}
	}

	@Override
	public void setContentBytes(final byte[] bytes, final int offset, final int length) {
		final CommitId id = repository.storeBytes(bytes, offset, length);
		session.getWorkItem().getEntry().setContent(id);
	}

	@Override
	public void setContentStream(final InputStream content, final long length) {
		final CommitId id = repository.storeStream(content, length);
		session.getWorkItem().getEntry().setContent(id);
	}

	@Override
	public void setRecursive(final boolean recursive) {
		// Both setRecursive and setUnsupported always throw, so callers cannot rely on either with
		// this editor.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDone() {
		return session.isDone();
	}

	@Override
	public boolean isOpen() {
		// Reports whether the current entry is a file, so any other kind counts as not open.
		return session.getWorkItem().getEntry().getKind().isFile();
	}

	@Override
	public void setProperty(final String name, final SVNPropertyValue value) {
		session.getWorkItem().setProperty(name, value);
	}

	@Override
	public void setDirProperty(final String name, final SVNPropertyValue value) {
		// Directory properties go to the session's directory item, not to the current work item
		// that setProperty writes to.
		session.getDirectoryItem().setProperty(name, value);
	}

	@Override
	public void setHandler(final PropertyRuleSet handler) {
		this.handler = handler;
	}

	@Override
	public void setFirstFetch(final boolean firstFetch) {
		this.firstFetch = firstFetch;
	}

	@Override
	public void finish() {
		if (session != null) {
			session.close();
		}
	}

	@Override
	public void flush() {
		session.getWorkItem().flush();
	}

	@Override
	public BlobContent getTree() {
		return session.getWorkItem().getTree();
	}

	@Override
	public void openNode(final BranchBinding binding, final long revision, final String copyFromPath, final long copyFromRevision) {
		session = new FileEditorFactory(repository, fetchState, filter, useIndex, sortEntries, detached, bare);
		if (handler != null) {
			session.setHandler(handler);
		}
		session.setFirstFetch(firstFetch);

		// Example: copyFromPath null with copyFromRevision 41 opens from revision 41 of the same
		// binding; null with INVALID_REVISION opens new; any non-null path opens a copy whatever
		// the revision.
		if (copyFromPath == null) {
			if (copyFromRevision != SVNRepository.INVALID_REVISION) {
				session.openFromRevision(binding, revision, binding, copyFromRevision);
			} else {
				session.openNew(binding, revision, binding, copyFromRevision);
			}
		} else { // copy from an explicit source path
			session.openFileCopy(binding, revision, copyFromPath, copyFromRevision);
		}

		session.getWorkItem().update();
	}

	@Override
	public void setUnsupported(final boolean recursive, final String name, final String oldVersion, final String newVersion) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return true if EXISTS and false if DOESN'T
	 */
	@SneakyThrows
	private boolean checkExistence(final String path, final boolean mustExist, final boolean mustNotExist, final TreeNode entry) {
		// An entry exists unless isMissing is true; the state is logged before either throw.
		final boolean exists = !entry.isMissing();
		if (mustExist && !exists) {
			logState();
			throw new GitKitException(ErrorCode.MAYBE_ISSUE4129, describeEntry(entry) + " " + path + " doesn't exist but should");
		}

		if (mustNotExist && exists) {
			logState();
			throw new GitKitException(ErrorCode.MAYBE_ISSUE4129, describeEntry(entry) + " " + path + " exists but shouldn't");
		}

		return exists;
	}

	private void logState() {
		// Failures while gathering diagnostics are caught and logged as errors, so the
		// GitKitException that checkExistence throws next is not replaced by them.
		try {
			// hasIndex is derived from the repository as not bare and index not disabled, not from
			// this editor's useIndex field.
			Log.get().info("Remote=" + fetchState.getRemote() + ", latestFetchedRevision=" + fetchState.getLatestFetchedRevision() + ", firstFetch=" + firstFetch + ", detachedState=" + repository.getDetachedState() + ", hasIndex=" + (!repository.isBare() && !repository.isIndexDisabled()) + ", bare=" + repository.isBare() + ", compatibilityMode=" + repository.getCompatibilityMode());
			final WorkItem wi = session.getWorkItem();
			// Rewinding moves the work item's cursor to the start; the loop then lists names until
			// the first missing entry marks the end.
			wi.rewind();

			final StringBuilder sb = new StringBuilder();
			for (;;) {
				wi.next();

				final TreeNode entry = wi.getEntry();
				if (entry.isMissing()) {
					break;
				}

				sb.append(entry.getName()).append('\n');
			}

			Log.get().info("Current directory contents: " + sb);
			Log.get().info("Current directory name: " + session.getCurrentDirectoryName());
		} catch (Throwable t) {
			Log.get().error(t.getMessage(), t);
		}
	}

	private String describeEntry(final TreeNode entry) {
		return entry.getKind().isFile() ? "File" : "Directory";
	}
}
