/*
 * Wraps another DeltaEditor and holds back directory and file opens, along with some directory
 * adds and directory property changes, in a queue until a call that really changes content
 * arrives. When such a call arrives, the whole queue is replayed to the delegate in arrival order,
 * and then the triggering call is forwarded. If a node closes while entries are still queued,
 * those entries are dropped and the close is swallowed, so untouched subtrees never reach the
 * delegate. Deleted paths are remembered for the life of the editor and help decide whether a
 * directory property change is deferred.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor that defers openDir, openFile and some addDir calls and forwards them to the delegate
 * only when a change follows; pending edits of nodes closed without changes are discarded.
 */
public class DeferredEditor
		implements DeltaEditor
{
	/**
	 * Receives replayed and forwarded calls; any queued entries must be replayed to it before a
	 * later call is forwarded.
	 */
	private final DeltaEditor delegate;
	/**
	 * Held-back calls, oldest first. Entries are only ever flushed all together, so the queue
	 * holds only nodes opened since the last flush, with the innermost at the tail.
	 */
	private final LinkedList<PendingEdit> pendingEdits;
	/**
	 * When true, addDir and changeDirProperty are forwarded at once; openDir and openFile are
	 * queued regardless.
	 */
	private final boolean immediate;
	/**
	 * Every path passed to deleteEntry; never cleared, so it covers the whole edit.
	 */
	private final Set<String> deletedPaths;
	/**
	 * When set, an addDir whose path maps to a ref spec is forwarded at once instead of queued;
	 * null turns that check off.
	 */
	@Nullable
	private BranchInfo nodeLookup;
	/**
	 * Settings used to decide whether a directory property matters inside a queued added
	 * directory; null makes every such change flush and forward.
	 */
	@Nullable
	private GitSvnSettings nodeInfo;

	public DeferredEditor(@NotNull final DeltaEditor deltaEditor, boolean immediate)
	{
		this.delegate = deltaEditor;
		pendingEdits = new LinkedList<>();
		this.immediate = immediate;
		deletedPaths = new HashSet<>();
	}

	public void setNodeLookup(@Nullable final BranchInfo nodeLookup)
	{
		this.nodeLookup = nodeLookup;
	}

	public void setNodeInfo(@Nullable GitSvnSettings nodeInfo)
	{
		this.nodeInfo = nodeInfo;
	}

	/**
	 * Binding calls and start are not handled by this editor and throw
	 * UnsupportedOperationException.
	 */
	@Override
	public void bindCopy(@NotNull BranchBinding refSpec, @Nullable String copyPath, long revision)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void bindPath(@NotNull BranchBinding refSpec, long revision)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void start()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void bind(@NotNull BranchBinding path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void targetRevision(long revision)
	{
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision)
	{
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision)
	{
		// Queued opens are replayed first so the delete lands inside its parent; the path is then
		// recorded for isUnderDeletedPath.
		flushPendingEdits();
		deletedPaths.add(path);
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path)
	{
		flushPendingEdits();
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path)
	{
		flushPendingEdits();
		delegate.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyPath, long copyRevision)
	{
		// Copies and paths known to nodeLookup are forwarded at once; for example, addDir("a/b",
		// null, -1) with no matching ref spec is queued until something changes inside it.
		if (immediate || copyPath != null || isKnownPath(path))
		{
			flushPendingEdits();
			delegate.addDir(path, copyPath, copyRevision);
		}
		else
		{
			pendingEdits.add(new PendingEdit(false, path, copyRevision, EditKind.ADD, copyPath, null, null));
		}
	}

	@Override
	public void openDir(@NotNull String path, long revision)
	{
		pendingEdits.add(new PendingEdit(false, path, revision, EditKind.OPEN, null, null, null));
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value)
	{
		// Deferred only when the nearest queued node is an ADD, settings are present, and either
		// the last queued entry's path relates to a deleted path or the property does not apply
		// under a copy of the settings; otherwise the queue is flushed and the change forwarded.
		if (!immediate
				&& isInsideAddedDir()
				&& nodeInfo != null
				&& (isUnderDeletedPath(pendingEdits.getLast().path)
				|| !PropertiesManager.appliesTo(name, copyNodeInfo(nodeInfo))))
		{
			// Revision -1 is not read when a property entry is replayed; the entry is dropped
			// along with its directory if that directory closes unflushed.
			pendingEdits.add(new PendingEdit(false, pendingEdits.getLast().path, -1, EditKind.CHANGE_PROPERTY, null, name, value));
		}
		else
		{
			flushPendingEdits();
			delegate.changeDirProperty(name, value);
		}
	}

	/**
	 * True when PathUtils.isAncestorPath, called with the given path first and a deleted path
	 * second, holds for any recorded deletion.
	 */
	private boolean isUnderDeletedPath(String path)
	{
		for ( String deletedPath : deletedPaths )
		{
			if ( PathUtils.isAncestorPath(path, deletedPath, false) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void closeDir()
	{
		// A non-empty queue means the node being closed was never flushed, so its open and
		// everything queued after it are removed and the close is not forwarded, which keeps opens
		// and closes balanced for the delegate.
		if (pendingEdits.size() > 0)
		{
			discardPendingEdits();
		}
		else
		{
			delegate.closeDir();
		}
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyPath, long copyRevision)
	{
		flushPendingEdits();
		delegate.addFile(path, copyPath, copyRevision);
	}

	@Override
	public void openFile(@NotNull String path, long revision)
	{
		pendingEdits.add(new PendingEdit(true, path, revision, EditKind.OPEN, null, null, null));
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value)
	{
		flushPendingEdits();
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum)
	{
		// Same rule as closeDir: an opened file with no delta or property change vanishes
		// entirely.
		if (pendingEdits.size() > 0)
		{
			discardPendingEdits();
		}
		else
		{
			delegate.closeFile(path, textChecksum);
		}
	}

	@Override
	public SVNCommitInfo closeEdit()
	{
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit()
	{
		flushPendingEdits();
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum)
	{
		// Flushing here makes the queued openFile and its parent opens reach the delegate before
		// the delta does.
		flushPendingEdits();
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow)
	{
		flushPendingEdits();
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(@NotNull String path)
	{
		flushPendingEdits();
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish()
	{
		delegate.finish();
	}

	private void flushPendingEdits()
	{
		// LinkedList iteration runs oldest first, so parents open before children and a queued
		// property change follows its directory's add.
		for (PendingEdit pe : this.pendingEdits)
		{
			pe.replayTo(delegate);
		}
		pendingEdits.clear();
	}

	/**
	 * Pops from the tail up to and including the most recent OPEN or ADD. Property entries are
	 * only queued behind an ADD and callers only call this on a non-empty queue, so such an entry
	 * is always found.
	 */
	private void discardPendingEdits()
	{
		PendingEdit pe;
		do
		{
			pe = pendingEdits.removeLast();
		}
		while (pe.kind != EditKind.OPEN && pe.kind != EditKind.ADD);
	}

	private boolean isKnownPath(String path)
	{
		// True only when nodeLookup is set and finds a ref spec for the path.
		return nodeLookup != null &&
				null != nodeLookup.findRefSpecForRef(path);
	}

	private boolean isInsideAddedDir()
	{
		// Scans from the tail: the nearest OPEN gives false and the nearest ADD gives true. For
		// example, the queue [OPEN a, ADD a/b, CHANGE_PROPERTY a/b] gives true.
		for (int i = this.pendingEdits.size() - 1; i >= 0; i--)
		{
			PendingEdit pe = pendingEdits.get(i);
			if (pe.kind == EditKind.OPEN)
			{
				return false;
			}
			else if (pe.kind == EditKind.ADD)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds new settings that copy the first four flags and force the fifth to false, leaving
	 * nodeInfo unchanged.
	 */
	@NotNull
	private GitSvnSettings copyNodeInfo(@NotNull GitSvnSettings n)
	{
		return new GitSvnSettings(n.isProcessExternals(), n.isProcessIgnores(), n.isProcessEols(), n.isProcessTags(), false);
	}
}
