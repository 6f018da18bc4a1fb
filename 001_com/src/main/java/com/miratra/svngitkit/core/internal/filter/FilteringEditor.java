/*
 * Passes an edit to a DeltaEditor delegate but drops every subtree whose path the subclass's
 * accepts rejects. An open or add is not forwarded when it is rejected or arrives while
 * filter.isNested() is true, and then it calls filter.enter. Each close seen while nested calls
 * filter.exit instead, so the delegate sees balanced opens and closes only for accepted paths.
 * While nested, property changes and text deltas are swallowed. absentDir, absentFile,
 * targetRevision and abortEdit are always forwarded.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.io.OutputStream;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class FilteringEditor
		implements DeltaEditor {
	private final DeltaEditor delegate;
	/**
	 * Holds the nesting state for the whole edit and starts as PathFilter.noneFilter. Because
	 * enter and exit go to whichever filter is set at the time, replacing it mid-edit would leave
	 * earlier enters to be exited on a different filter.
	 */
	private PathFilter filter;

	/**
	 * Decides per path whether the delegate sees it. isFile is true only for addFile and openFile.
	 * The root is checked as the directory path '', and bound branches as their getSvnPattern().
	 */
	protected abstract boolean accepts(String path, boolean isFile);

	public FilteringEditor(DeltaEditor delegate) {
		this.delegate = delegate;
		filter = PathFilter.noneFilter;
	}

	public void setFilter(PathFilter filter) {
		this.filter = filter;
	}

	@Override
	public void bindCopy(@NotNull BranchBinding binding, @Nullable String copyFromPath, long copyFromRevision) {
		if (!filter.isNested() && accepts(binding.getSvnPattern(), false)) {
			delegate.copyPath(binding, copyFromPath, copyFromRevision);
		} else {
			filter.enter();
		}
	}

	@Override
	public void bindPath(@NotNull BranchBinding binding, long revision) {
		if (!filter.isNested() && accepts(binding.getSvnPattern(), false)) {
			delegate.openPath(binding, revision);
		} else {
			filter.enter();
		}
	}

	/**
	 * Leaves one nesting level, if any, before the delegate flushes its pending work.
	 */
	@Override
	public void start() {
		if (filter.isNested()) {
			filter.exit();
		}
		delegate.flushPending();
	}

	@Override
	public void bind(@NotNull BranchBinding binding) {
		// A close while nested undoes the enter of the matching rejected or nested open.
		if (filter.isNested()) {
			filter.exit();
		} else if (accepts(binding.getSvnPattern(), false)) {
			delegate.closePath(binding);
		}
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		if (!filter.isNested() && accepts("", false)) {
			delegate.openRoot(revision);
		} else {
			filter.enter();
		}
	}

	/**
	 * A rejected or nested delete is dropped without entering a level, since no close ever follows
	 * a delete.
	 */
	@Override
	public void deleteEntry(@NotNull String path, long revision) {
		if (!filter.isNested() && accepts(path, false)) {
			delegate.deleteEntry(path, revision);
		}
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
		if (!filter.isNested() && accepts(path, false)) {
			delegate.addDir(path, copyFromPath, copyFromRevision);
		} else {
			filter.enter();
		}
	}

	@Override
	public void openDir(@NotNull String path, long revision) {
		if (!filter.isNested() && accepts(path, false)) {
			delegate.openDir(path, revision);
		} else {
			filter.enter();
		}
	}

	@Override
	public void changeDirProperty(@NotNull String path, SVNPropertyValue value) {
		if (filter.isNested()) {
		} else {
			delegate.changeDirProperty(path, value);
		}
	}

	@Override
	public void closeDir() {
		if (filter.isNested()) {
			filter.exit();
		} else {
			delegate.closeDir();
		}
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		if (!filter.isNested() && accepts(path, true)) {
			delegate.addFile(path, copyFromPath, copyFromRevision);
		} else {
			filter.enter();
		}
	}

	@Override
	public void openFile(@NotNull String path, long revision) {
		if (!filter.isNested() && accepts(path, true)) {
			delegate.openFile(path, revision);
		} else {
			filter.enter();
		}
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
		if (filter.isNested()) {
		} else {
			delegate.changeFileProperty(path, name, value);
		}
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) {
		if (filter.isNested()) {
			filter.exit();
		} else {
			delegate.closeFile(path, textChecksum);
		}
	}

	/**
	 * When the root itself was not forwarded, the matching closeEdit exits that level and yields
	 * null instead of commit info.
	 */
	@Override
	public SVNCommitInfo closeEdit() {
		if (filter.isNested()) {
			filter.exit();
			return null;
		} else {
			return delegate.closeEdit();
		}
	}

	@Override
	public void abortEdit() {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) {
		if (filter.isNested()) {
		} else {
			delegate.applyTextDelta(path, baseChecksum);
		}
	}

	/**
	 * No delegate stream exists while nested, so null is returned and callers get no stream to
	 * write this window to.
	 */
	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow window) {
		if (filter.isNested()) {
			return null;
		}
		return delegate.textDeltaChunk(path, window);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) {
		if (filter.isNested()) {
		} else {
			delegate.textDeltaEnd(path);
		}
	}
}
