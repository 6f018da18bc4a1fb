/*
 * Implements WorkspaceEditor by passing each edit to a NodeSession and its current NodeEntry, and
 * writes file bytes as blobs into the GitContext. beginFile must run first: it builds a new
 * session from the constructor settings plus any observer and firstFetch set earlier, then starts
 * it from a revision, a path or no source. Later calls select an entry by path and set its node,
 * commit id or properties. rewind stores the entry's content and flushes a dirty session.
 * closeFlagged checks existence flags, logs state and throws when they disagree.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class NodeEditor
		implements WorkspaceEditor
{
	private final GitContext store;
	private final SvnSession revisionInfo;
	private final boolean cacheEnabled;
	private final boolean checksums;
	private final boolean verbose;
	private final boolean strictMode;

	/**
	 * Replaced on each beginFile, and the editing methods dereference it, so they need beginFile
	 * to have run; only closeEdit allows null.
	 */
	private NodeSession session;
	/**
	 * Id returned by the last rewind. getTarget prefers it over the node's id, and open, close,
	 * complete and reset clear it.
	 */
	private CommitId pendingObjectId;
	/**
	 * Kept here because no session may exist yet when it is set. It takes effect at the next
	 * beginFile, as firstFetch does.
	 */
	private PropertyRuleSet observer;
	private boolean firstFetch;
	private final DispatchState pathFilter;

	public NodeEditor(final GitContext store, final SvnSession revisionInfo, final DispatchState pathFilter, final boolean cacheEnabled, final boolean checksums, final boolean verbose, final boolean strictMode)
	{
		this.store = store;
		this.revisionInfo = revisionInfo;
		this.cacheEnabled = cacheEnabled;
		this.checksums = checksums;
		this.verbose = verbose;
		this.strictMode = strictMode;
		this.session = null;
		this.pendingObjectId = null;
		this.observer = null;
		this.pathFilter = pathFilter;
	}

	@Override
	public void openFlagged(final String path, final boolean flag1, final boolean flag2)
	{
		// The path is selected in the entry before it becomes the current directory.
		session.getEntry().select(path);
		session.enterDirectory(path);

		pendingObjectId = null;
	}

	@Override
	public void complete()
	{
		session.leaveDirectory();
		session.getEntry().clear();

		pendingObjectId = null;
	}

	@Override
	public void closeFlagged(final String path, final boolean flag1, final boolean flag2)
	{
		final NodeEntry entry = session.getEntry();
		entry.select(path);
		// If the node is missing and the flags allow that, a new FILE node is created at the path.
		if (!verifyExists(path, flag1, flag2, entry.getNode())) {
			entry.createNode();
			entry.getNode().setKind(EntryType.FILE);
			entry.getNode().setPath(path);
		}

		pendingObjectId = null;
	}

	@Override
	public void reset()
	{
		session.getEntry().clear();

		pendingObjectId = null;
	}

	@Override
	public void addDirectory(final String path)
	{
		final NodeEntry entry = session.getEntry();
		entry.select(path);
		// Marks the selected path with SvnNode.NULL_NODE, then clears the entry.
		entry.setNode(SvnNode.NULL_NODE);
		entry.clear();
	}

	@Override
	public void setContentId(final CommitId contentId)
	{
		session.getEntry().getNode().setCommitId(contentId);
	}

	@Override
	public void setRecord(final SvnNode node)
	{
		session.getEntry().setNode(node);
	}

	@Override
	public CommitId getTarget()
	{
		// Example: after rewind yields id X, getTarget returns X even if writeBytes later sets
		// another id on the node, until something clears pendingObjectId.
		if (pendingObjectId != null) {
			return pendingObjectId;
		}
		return session.getEntry().getNode().getCommitId();
	}

	@Override
	public void rewind()
	{
		// Takes the id from storeContent first, then flushes only when the session is dirty.
		pendingObjectId = session.getEntry().storeContent();
		if (session.isDirty()) {
			session.flush();
		}
	}

	@Override
	public void writeBytes(final byte[] bytes, final int offset, final int length)
	{
		// Each write replaces the node's commit id rather than adding to it.
		final CommitId objectId = store.writeBlob(bytes, offset, length);
		session.getEntry().getNode().setCommitId(objectId);
	}

	@Override
	public void writeStream(final InputStream inputStream, final long length)
	{
		final CommitId objectId = store.writeBlob(inputStream, length);
		session.getEntry().getNode().setCommitId(objectId);
	}

	@Override
	public void setKeepSpecial(final boolean value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isActive()
	{
		return session.isDirty();
	}

	@Override
	public boolean isDone()
	{
		return session.getEntry().getNode().getKind().isBlob();
	}

	@Override
	public void setProperty(final String name, final SVNPropertyValue value)
	{
		session.getEntry().setProperty(name, value);
	}

	@Override
	public void setDirProperty(final String name, final SVNPropertyValue value)
	{
		// Goes to the directory entry, not to the selected entry.
		session.getDirectoryEntry().setProperty(name, value);
	}

	@Override
	public void setObserver(final PropertyRuleSet rules)
	{
		observer = rules;
	}

	@Override
	public void setFirstFetch(final boolean firstFetch)
	{
		this.firstFetch = firstFetch;
	}

	@Override
	public void closeEdit()
	{
		// Flushes only when beginFile has created a session.
		if (session != null) {
			session.flush();
		}
	}

	@Override
	public void dispose()
	{
		session.getEntry().release();
	}

	@Override
	public ContentStream getState()
	{
		return session.getEntry().getContentStream();
	}

	@Override
	public void beginFile(final Branch branch, final long revision, final String fromPath, final long fromRevision)
	{
		session = new NodeSession(store, revisionInfo, pathFilter, cacheEnabled, checksums, verbose, strictMode);
		if (observer != null) {
			session.setPropertyRules(observer);
		}
		session.setFirstFetch(firstFetch);

		// With no fromPath: a fromRevision of -1 gives startWithoutSource, and any other value
		// gives startFromRevision with the branch as both target and source. Otherwise
		// startFromPath is used.
		if (fromPath == null) {
			if (fromRevision != -1) {
				session.startFromRevision(branch, revision, branch, fromRevision);
			} else {
				session.startWithoutSource(branch, revision, branch, fromRevision);
			}
		} else {
			session.startFromPath(branch, revision, fromPath, fromRevision);
		}
		session.getEntry().clear();
	}

	@Override
	public void addRenamed(final boolean flag, final String fromPath, final String toPath, final String blobPath)
	{
		throw new UnsupportedOperationException();
	}

	@SneakyThrows
	private boolean verifyExists(final String path, final boolean b1, final boolean b2, final SvnNode node)
	{
		// A node counts as existing unless it reports isReplaced. b1 requires it to exist and b2
		// requires it to be absent.
		final boolean exists = !node.isReplaced();
		if (b1 && !exists) {
			dumpState();
			throw new GitKitException(ErrorCode.MAYBE_ISSUE4129, describeKind(node) + " " + path + " doesn't exist but should");
		}
		if (b2 && exists) {
			dumpState();
			throw new GitKitException(ErrorCode.MAYBE_ISSUE4129, describeKind(node) + " " + path + " exists but shouldn't");
		}
		return exists;
	}

	private void dumpState()
	{
		// Any Throwable is only logged, so a diagnostic failure cannot hide the GitKitException
		// thrown afterwards.
		try {
			Log.get().warn("Remote=" + revisionInfo.getRemote() + ", latestFetchedRevision=" + revisionInfo.getLatestFetchedRevision() + ", firstFetch=" + firstFetch + ", detachedState=" + store.hasHeadCommit() + ", hasIndex=" + (!store.isBare() && !store.isIndexAbsent()) + ", bare=" + store.isBare() + ", compatibilityMode=" + store.isCompatibilityMode());
			final NodeEntry currentFolder = session.getEntry();
			// Walks the entry until the first node that reports isReplaced, which acts as the end
			// marker, and collects the paths on the way.
			currentFolder.startIteration();
			StringBuilder sb = new StringBuilder();
			while (true) {
				currentFolder.next();
				if (currentFolder.getNode().isReplaced()) {
					break;
				}
				sb.append(currentFolder.getNode().getPath()).append('\n');
			}
			Log.get().warn("Current directory contents: " + sb);
			Log.get().warn("Current directory name: " + session.getDirectoryName());
		} catch (Throwable e) {
			Log.get().error(e.getMessage(), e);
		}
	}

	private String describeKind(final SvnNode node)
	{
		return node.getKind().isBlob() ? "File" : "Directory";
	}
}
