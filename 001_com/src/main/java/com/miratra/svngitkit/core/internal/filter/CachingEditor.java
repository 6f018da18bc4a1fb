/*
 * Sits in front of another DeltaEditor and holds a path-keyed set of edits that must reach it even
 * when the incoming edit stream does not visit their paths. Text, property, delete and absent
 * calls pass straight through. Add and open calls for a path with a held edit go to the current
 * EditDriver, which decides whether that edit is emitted now and dropped. On each closeDir, and at
 * closeEdit, held edits under the current position are opened and closed in path order, with their
 * parent directories opened and closed around them. currentPath follows the open/close nesting so
 * these forced visits fit in, and closeEdit expects nothing to remain held.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class CachingEditor implements DeltaEditor {

	/**
	 * Held edits keyed by their own path, at most one per path.
	 */
	private final Map<String, EditEntry> pending;
	private final DeltaEditor delegate;
	/**
	 * Decides how a held edit is emitted when the stream reaches its path; starts as REPLAY and
	 * can be replaced through setPolicy.
	 */
	private EditDriver policy;
	/**
	 * Path of the node most recently added or opened, with "" as the root; closeDir and closeFile
	 * move it to the parent, so it mirrors the nesting of the open and close calls.
	 */
	private String currentPath;

	public CachingEditor(DeltaEditor delegate) {
		this.delegate = delegate;
		pending = new HashMap<String, EditEntry>();
		currentPath = "";
		policy = EditDriver.REPLAY;
	}

	/**
	 * The binding and start calls throw UnsupportedOperationException; this wrapper only relays
	 * tree edit calls.
	 */
	@Override
	public void bindCopy(@NotNull BranchBinding branch, @Nullable String headCommit, long revision) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void bindPath(@NotNull BranchBinding branch, long revision) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void bind(@NotNull BranchBinding branch) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		// A new root resets the position, so later flushes are measured from the top.
		currentPath = "";
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) {
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path) {
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path) {
		delegate.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		// The position is updated even when the held edit is deferred, so the following closeDir
		// flushes held edits below this directory.
		currentPath = path;
		final EditEntry edit = pending.get(path);
		if (edit != null) {
			// When the policy emits the held edit, it leaves the map and its afterOpen hook runs.
			// When it does not, the entry stays, and the close for this path is later routed
			// through the policy as well.
			if (policy.addDir(delegate, edit, copyFromPath, copyFromRevision)) {
				pending.remove(path);
				edit.afterOpen(delegate);
			}
		} else {
			delegate.addDir(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openDir(@NotNull String path, long directoryRevision) {
		currentPath = path;
		final EditEntry edit = pending.get(path);
		if (edit != null) {
			if (policy.openDir(delegate, edit, directoryRevision)) {
				pending.remove(path);
				edit.afterOpen(delegate);
			}
		} else {
			delegate.openDir(path, directoryRevision);
		}
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		// Held edits below this directory are emitted first, while the directory is still open on
		// the delegate, and only then is the directory itself closed.
		flushPendingEdits();
		final EditEntry edit = pending.get(currentPath);
		if (edit != null) {
			policy.closeDir(delegate, edit);
		} else {
			delegate.closeDir();
		}

		currentPath = PathUtils.getParent(currentPath);
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		currentPath = path;
		final EditEntry edit = pending.get(path);
		if (edit != null) {
			if (policy.addFile(delegate, edit, copyFromPath, copyFromRevision)) {
				pending.remove(path);
				edit.afterOpen(delegate);
			}
		} else {
			delegate.addFile(path, copyFromPath, copyFromRevision);
		}
	}

	@Override
	public void openFile(@NotNull String path, long revision) {
		currentPath = path;
		final EditEntry edit = pending.get(path);
		if (edit != null) {
			if (policy.openFile(delegate, edit, revision)) {
				pending.remove(path);
				edit.afterOpen(delegate);
			}
		} else {
			delegate.openFile(path, revision);
		}
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String expectedChecksum) {
		// The file being closed must be the one most recently added or opened.
		Log.check(path.equals(currentPath));
		final EditEntry edit = pending.get(currentPath);
		if (edit != null) {
			policy.closeFile(delegate, edit, expectedChecksum);
		} else {
			delegate.closeFile(path, expectedChecksum);
		}
		currentPath = PathUtils.getParent(currentPath);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		// Valid only once every directory is closed back to the root. The final flush emits
		// whatever is still held under the root, after which the map must be empty.
		Log.check("".equals(currentPath));
		flushPendingEdits();
		currentPath = "";
		Log.check(pending.size() == 0);
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) {
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow window) {
		return delegate.textDeltaChunk(path, window);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) {
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish() {
		// Only releases the delegate's buffer; the edit itself is not closed here.
		delegate.releaseBuffer();
	}

	public void setPolicy(EditDriver policy) {
		this.policy = policy;
	}

	/**
	 * Drops the held edits and returns to the root without sending anything to the delegate.
	 */
	public void reset() {
		pending.clear();
		currentPath = "";
	}

	public void addPending(String path, boolean file, boolean add, String copyFromPath, long copyFromRevision) {
		final PendingEditImpl edit = new PendingEditImpl(path, file, add, copyFromPath, copyFromRevision);
		// A later entry for the same path replaces the earlier one.
		pending.put(path, edit);
	}

	public void addPendingNoCopy(String path, boolean file, boolean add) {
		// A null copy source is paired with revision -1.
		addPending(path, file, add, null, -1);
	}

	public void addPendingEdit(EditEntry edit) {
		pending.put(edit.getPath(), edit);
	}

	// opens and closes all pending edits below the current path that were not visited by the driver
	private void flushPendingEdits() {
		// The TreeSet orders by EditEntry.compareTo, which compares paths, so a parent comes
		// before the entries below it.
		SortedSet<EditEntry> sortSet = new TreeSet<EditEntry>();
		// Depths count path segments, so the root is 0 and "a/b" is 2; startDepth is where the
		// walk has to end.
		int currentDepth = PathUtils.countSegments(currentPath);
		int startDepth = currentDepth;
		String startPath = currentPath;

		for (String path : pending.keySet()) {
			EditEntry edit = pending.get(path);
			if (PathUtils.isAncestorPath(path, currentPath, true)) {
				sortSet.add(edit);
			}
		}

		EditEntry pendingEdit = null;
		// Example starting at "a" (depth 1) with held "a/b/c" and "a/d". a/b/c is opened after
		// a/b, leaving depth 3. a/d is not under a/b/c and shares depth 1 with it, so closeDirs
		// closes a/b/c and a/b. a/d is then opened at depth 2, and the final closeDirs closes it
		// alone, ending at "a".
		for (EditEntry edit : sortSet) {
			String path = edit.getPath();
			// Once an earlier edit is open, currentPath points at it. An edit outside that subtree
			// first needs the earlier edit and its extra parents closed down to the shared prefix.
			if (!PathUtils.isAncestorPath(path, currentPath, true)) {
				if (pendingEdit != null) {
					int depth = PathUtils.countCommonSegments(path, currentPath);
					closeDirs(pendingEdit, currentDepth, depth);
					currentDepth = depth;
				}
			}

			// Parent directories between the current depth and the edit are opened with revision
			// -1 because no base revision is known for them.
			for (String item : PathUtils.segmentsFrom(path, currentDepth + 1, false)) {
				delegate.openDir(item, -1);
				Log.getLogger().info("(force visit): openDir " + item);
				currentDepth += 1;
			}

			// The matching close is sent later by closeDirs.
			edit.open(delegate, -1);
			edit.afterOpen(delegate);

			currentDepth += 1;
			pendingEdit = edit;
			currentPath = path;

			// Removing from the map is allowed here because the loop walks the separate sorted
			// set.
			pending.remove(path);
		}

		// Closes the last opened edit and every directory opened for it, back to the starting
		// depth.
		if (pendingEdit != null) {
			closeDirs(pendingEdit, currentDepth, startDepth);
		}
		// The walk must leave the position where it began, or the caller's own close would land on
		// the wrong node.
		Log.check(currentPath.equals(startPath));
	}

	private void closeDirs(EditEntry edit, int currentDepth, int depth) {
		// currentDepth counts the open edit itself, so one closeDir fewer than the depth
		// difference is needed after closing the edit; from depth 3 back to 1, that is the edit
		// plus one directory.
		int closeDirCount = currentDepth - depth;
		// Closed with a null checksum, so a file emitted this way carries no expected checksum.
		edit.close(delegate, null);
		for (int i = 0; i < closeDirCount - 1; i++) {
			delegate.closeDir();
		}
		// The position becomes the first depth segments of the current path.
		currentPath = PathUtils.getPrefix(currentPath, depth);
	}

	/**
	 * Queues a changed node (such as an internal.ChangedPath) as a pending edit.
	 */
	public void addChange(final EditNode change) {
		// The adapter reads path and kind from the change on every call, so a later setFile is
		// seen. It orders by path, as flushPendingEdits requires.
		addPendingEdit(new EditEntry() {
			@Override
			public String getPath() {
				return change.getPath();
			}

			@Override
			public boolean isFile() {
				return change.isFile();
			}

			@Override
			public boolean isDirectory() {
				return change.isDirectory();
			}

			@Override
			public String getName() {
				// getName and getRevision expose the change's copy source path and revision.
				return change.getCopySourcePath();
			}

			@Override
			public long getRevision() {
				return change.getCopySourceRevision();
			}

			@Override
			public void setFile(boolean file) {
				change.setFile(file);
			}

			@Override
			public void open(DeltaEditor editor, long baseRevision) {
				change.visit(editor, baseRevision);
			}

			@Override
			public void close(DeltaEditor editor) {
				change.finish(editor);
			}

			@Override
			public void close(DeltaEditor editor, String baseChecksum) {
				change.closeEntry(editor, baseChecksum);
			}

			@Override
			public int compareTo(EditEntry o) {
				return getPath().compareTo(o.getPath());
			}
		});
	}
}
