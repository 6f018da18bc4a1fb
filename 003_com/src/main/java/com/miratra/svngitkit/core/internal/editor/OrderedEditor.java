/*
 * Sits in front of another SvnEditor and forwards the edit drive to it. It also holds pending
 * EditNode entries keyed by path, which callers register through addEntry or addPendingEntry. When
 * the drive adds or opens a path that has a pending entry, the NodeVisitor policy decides what is
 * sent and whether the entry is done. Pending entries the drive never reached are replayed when
 * their enclosing directory closes, with intermediate directories opened and closed around them.
 * currentPath follows the drive down on add/open and up on close, and closeEdit requires it at the
 * root with nothing pending.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class OrderedEditor implements SvnEditor {
	private final SvnEditor delegate;
	/**
	 * Keyed by path, so registering a second entry for the same path replaces the first.
	 */
	private final Map/*<String, EditNode>*/ pending;

	/**
	 * Defaults to NodeVisitor.DEFAULT_VISITOR, and setPolicy swaps it for all later visits.
	 */
	private NodeVisitor policy;
	/**
	 * Path of the node the drive is currently in, with "" for the root; flushPending moves it
	 * while replaying and must restore it.
	 */
	private String currentPath;


	public OrderedEditor(final SvnEditor delegate) {
		this.delegate = delegate;
		this.pending = new HashMap();
		this.currentPath = "";
		this.policy = NodeVisitor.DEFAULT_VISITOR;
	}

	@Override
	public void openTarget(final com.miratra.svngitkit.core.commit.Branch toBranch, final String toPath, final long svnCommitId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void openTarget(final com.miratra.svngitkit.core.commit.Branch toBranch, final long svnCommitId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void flush() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void skipEntry(final com.miratra.svngitkit.core.commit.Branch toBranch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void targetRevision(final long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(final long revision) {
		// A new root resets the position even if an earlier drive left currentPath elsewhere.
		currentPath = "";
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(final String path, final long revision) {
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(final String path) {
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(final String path) {
		delegate.absentFile(path);
	}

	@Override
	public void addDir(final String path, final String copyFromPath, final long copyFromRevision) {
		currentPath = path;
		// A pending entry for this path goes to the policy instead of the delegate. If the policy
		// returns true, the entry is removed and finished. Otherwise it stays pending and is
		// handled again when the node closes.
		EditNode pendingEntry = (EditNode)pending.get(path);
		if (pendingEntry != null) {
			if (policy.visitAddDir(delegate, pendingEntry, copyFromPath, copyFromRevision)) {
				pending.remove(path);
				pendingEntry.finish(delegate);
			}
		} else {
			delegate.addDir(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openDir(final String path, final long revision) {
		currentPath = path;
		// Same handling as addDir, through visitOpenDir.
		EditNode pendingEntry = (EditNode)pending.get(path);
		if (pendingEntry != null) {
			if (policy.visitOpenDir(delegate, pendingEntry, revision)) {
				pending.remove(path);
				pendingEntry.finish(delegate);
			}
		} else {
			delegate.openDir(path, revision);
		}
	}

	@Override
	public void changeDirProperty(final String name, final SVNPropertyValue value) {
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		// Pending entries under this directory that the drive never visited are flushed before the
		// directory itself closes, so they end up inside it.
		flushPending();
		// A directory that still has its own pending entry is closed through the policy, which
		// decides what the delegate receives.
		EditNode pendingEntry = (EditNode)pending.get(currentPath);
		if (pendingEntry != null) {
			policy.visitCloseDir(delegate, pendingEntry);
		} else {
			delegate.closeDir();
		}
		// Moves up one level, so closing "a/b" leaves currentPath at "a".
		currentPath = PathUtils.getParent(currentPath);
	}

	@Override
	public void addFile(final String path, final String copyFromPath, final long copyFromRevision) {
		currentPath = path;
		// Same handling as addDir, through visitAddFile.
		EditNode pendingEntry = (EditNode)pending.get(path);
		if (pendingEntry != null) {
			if (policy.visitAddFile(delegate, pendingEntry, copyFromPath, copyFromRevision)) {
				pending.remove(path);
				pendingEntry.finish(delegate);
			}
		} else {
			delegate.addFile(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openFile(final String path, final long revision) {
		currentPath = path;
		// Same handling as addDir, through visitOpenFile.
		EditNode pendingEntry = (EditNode)pending.get(path);
		if (pendingEntry != null) {
			if (policy.visitOpenFile(delegate, pendingEntry, revision)) {
				pending.remove(path);
				pendingEntry.finish(delegate);
			}
		} else {
			delegate.openFile(path, revision);
		}
	}

	@Override
	public void changeFileProperty(final String path, final String name, final SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(final String path, final String textChecksum) {
		// closeFile must match the file opened last, since currentPath is set by addFile or
		// openFile.
		Log.assertTrue(path.equals(currentPath));
		EditNode pendingEntry = (EditNode)pending.get(currentPath);
		if (pendingEntry != null) {
			policy.visitCloseFile(delegate, pendingEntry, textChecksum);
		} else {
			delegate.closeFile(path, textChecksum);
		}
		currentPath = PathUtils.getParent(currentPath);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		Log.assertTrue("".equals(currentPath));
		// Flushing at the root replays every pending entry that is left, which is why pending must
		// be empty afterwards.
		flushPending();
		currentPath = "";
		Log.assertTrue(pending.size() == 0);
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(final String path, final String baseChecksum) {
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(final String path, final SVNDiffWindow diffWindow) {
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(final String path) {
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish() {
		delegate.finish();
	}

	public void setPolicy(final NodeVisitor policy) {
		this.policy = policy;
	}

	/**
	 * Registers a node to be added or opened later. The copy path and revision matter only for
	 * adds, and the short form passes null and -1 for no copy source.
	 */
	public void addEntry(final String path, final boolean file, final boolean add, final String copyPath, final long copyRevision) {
		PendingEntryImpl entry = new PendingEntryImpl(path, file, add, copyPath, copyRevision);
		pending.put(path, entry);
	}

	public void addEntry(final String path, final boolean file, final boolean add) {
		addEntry(path, file, add, null, -1);
	}

	/**
	 * The entry's own path is the key, so it replaces any entry already registered for that path.
	 */
	public void addPendingEntry(final EditNode pendingEntry) {
		pending.put(pendingEntry.getPath(), pendingEntry);
	}

	/**
	 * Drops every pending entry and returns the position to the root.
	 */
	public void reset() {
		pending.clear();
		currentPath = "";
	}

	// Replays all pending entries below the current path in sorted order,
	// opening and closing the intermediate directories as needed.
	private void flushPending() {
		// Entries are sorted by compareTo, which for PendingEntryImpl compares paths, so a
		// directory sorts before the paths inside it and is replayed first.
		SortedSet sortedEntries = new TreeSet();
		// olddepth counts the segments currently open on the delegate, and startdepth is the depth
		// the flush must return to.
		int olddepth = PathUtils.countSegments(currentPath);
		int startdepth = olddepth;
		String oldpath = currentPath;
		for (Object name2 : pending.keySet()) {
			String name = (String)name2;
			EditNode pendingEntry = (EditNode)pending.get(name);
			if (PathUtils.isAncestorPath(name, currentPath, true)) {
				sortedEntries.add(pendingEntry);
			}
		}
		EditNode lastEntry = null;

		for (Object o : sortedEntries) {
			EditNode pendingEntry = (EditNode)o;
			final String name = pendingEntry.getPath();

			// When the next entry is not under the last replayed one, the delegate is closed back
			// to their common depth before the new branch is opened.
			if (!PathUtils.isAncestorPath(name, currentPath, true)) {
				if (lastEntry != null) {
					int newdepth = PathUtils.countCommonSegments(name, currentPath);
					closeDirsBetween(lastEntry, olddepth, newdepth);
					olddepth = newdepth;
				}
			}
			// Each directory between the open depth and the entry is opened with revision -1 and
			// raises the depth by one.
			Iterable pathItems = PathUtils.segmentsFrom(name, olddepth + 1, false);
			for (Object pathItem2 : pathItems) {
				String pathItem = (String)pathItem2;
				delegate.openDir(pathItem, -1);
				Log.getLogger().debug("(force visit): openDir " + pathItem);
				++olddepth;
			}
			// The entry itself is replayed with base revision -1 and becomes the deepest open
			// node.
			pendingEntry.replay(delegate, -1);
			pendingEntry.finish(delegate);
			++olddepth;
			lastEntry = pendingEntry;
			currentPath = name;
			// Removing from the map while iterating the separate sorted set is allowed, and it
			// keeps the entry from being replayed again.
			pending.remove(name);
		}

		if (lastEntry != null) {
			// Closes everything the flush opened, back to the starting depth. For example,
			// starting at "", a flush that opened two directories and one entry ends at depth 3
			// and closes the entry plus two directories.
			closeDirsBetween(lastEntry, olddepth, startdepth);
		}
		Log.assertTrue(currentPath.equals(oldpath));
	}

	/**
	 * Closes the last replayed entry through its own close, with a null checksum for files, then
	 * issues olddepth - newdepth - 1 closeDir calls. Depths 3 and 1 give the entry plus one
	 * closeDir. currentPath is cut to its first newdepth segments.
	 */
	private void closeDirsBetween(final EditNode pendingEntry, final int olddepth, final int newdepth) {
		int dirsToClose = olddepth - newdepth;
		pendingEntry.close(delegate, null);

		for (int j = 0; j < dirsToClose - 1; ++j) {
			delegate.closeDir();
		}
		currentPath = PathUtils.getPrefix(currentPath, newdepth);
	}
}
