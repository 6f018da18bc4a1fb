/*
 * Forwards an edit to a DeltaEditor delegate while asking a live repository session whether each
 * directory being added or opened already exists at its source location. An add of an existing
 * directory becomes openDir, and an open of a missing one becomes addDir. pathStack and
 * revisionStack move in step with open directories, and their tops give the source path and
 * revision that children are resolved under. Deletes and copied adds are recorded so that
 * directories deleted earlier in the edit count as missing. openRoot must come first, and finish
 * closes both sessions.
 */
package com.miratra.svngitkit.core.internal.filter;

import lombok.SneakyThrows;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class RepositoryAwareEditor
		implements DeltaEditor {

	private final DeltaEditor delegate;
	private final long baseRevision;
	/**
	 * Optional set of source paths that count as directories without asking the repository. It may
	 * be null.
	 */
	private final Set<String> knownDirs;
	private FetchState sessionProvider;
	private RepositoryLocation location;
	private boolean useRepositoryRoot;
	private SVNRepository repository;
	/**
	 * Runs parallel to revisionStack: entries are pushed together in openRoot, addDir and openDir,
	 * and popped together in closeDir.
	 */
	private final Stack<String> pathStack;
	private final Stack<Long> revisionStack;
	/**
	 * Edit paths of directories added with a copy source. Below them, a deletion recorded for an
	 * ancestor no longer applies.
	 */
	private final Set<String> addedPaths;
	private final Set<String> deletedPaths;

	public RepositoryAwareEditor(
			DeltaEditor delegate,
			long baseRevision,
			Set<String> knownDirs,
			FetchState sessionProvider,
			RepositoryLocation location,
			boolean useRepositoryRoot
	) {
		this.delegate = delegate;
		this.baseRevision = baseRevision;
		this.knownDirs = knownDirs;
		this.sessionProvider = sessionProvider;
		this.location = location;
		this.useRepositoryRoot = useRepositoryRoot;
		pathStack = new Stack<>();
		revisionStack = new Stack<>();
		addedPaths = new HashSet<>();
		deletedPaths = new HashSet<>();
	}

	@Override
	public void bindCopy(@NotNull BranchBinding binding, @Nullable String copyFromPath, long copyFromRevision) {
		this.delegate.copyPath(binding, copyFromPath, copyFromRevision);
	}

	@Override
	public void bindPath(@NotNull BranchBinding binding, long revision) {
		this.delegate.openPath(binding, revision);
	}

	@Override
	public void start() {
		delegate.flushPending();
	}

	@Override
	public void bind(@NotNull BranchBinding binding) {
		this.delegate.closePath(binding);
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	@SneakyThrows
	public void openRoot(long revision) {
		delegate.openRoot(revision);

		// The session opens here, not in the constructor. With useRepositoryRoot, lookups start at
		// the repository root; otherwise they start at the location's SVN URL.
		repository = sessionProvider.createRepository();
		if (useRepositoryRoot) {
			repository.setLocation(repository.getRepositoryRoot(true), false);
		}
		else {
			repository.setLocation(location.getSvnUrl(), false);
		}

		pathStack.push("");
		revisionStack.push(baseRevision);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) {
		delegate.deleteEntry(path, revision);
		deletedPaths.add(path);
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
		// A copied directory's children resolve inside the copy source. For example,
		// addDir('x/new', '/b/src', 7) pushes '/b/src' and 7, so a later child 'x/new/sub' is
		// checked as the join of '/b/src' and 'sub' at revision 7.
		if (copyFromPath != null) {
			delegate.addDir(path, copyFromPath, copyFromRevision);

			pathStack.push(copyFromPath);
			revisionStack.push(copyFromRevision);

			addedPaths.add(path);
		}
		else {
			// resolve the directory against the source location of its parent
			String fullPath = PathUtils.join(pathStack.peek(), PathUtils.getBaseName(path));
			long parentRevision = revisionStack.peek();

			// an already existing directory is opened instead of added
			if (isRepositoryDir(fullPath, parentRevision)) {
				delegate.openDir(path, -1);
			}
			else {
				delegate.addDir(path, copyFromPath, copyFromRevision);
			}

			pathStack.push(fullPath);
			// The child takes its parent's revision, so plain directories under a copy keep being
			// checked at the copy's revision.
			revisionStack.push(parentRevision);
		}
	}

	@Override
	public void openDir(@NotNull String path, long revision) {
		String fullPath = PathUtils.join(pathStack.peek(), PathUtils.getBaseName(path));
		long parentRevision = revisionStack.peek();

		// a directory missing at the source location is added instead of opened
		if (isRepositoryDir(fullPath, parentRevision)) {
			delegate.openDir(path, -1);
		}
		else {
			delegate.addDir(path, null, -1);
		}

		pathStack.push(fullPath);
		revisionStack.push(parentRevision);
	}

	@Override
	public void changeDirProperty(@NotNull String path, @Nullable SVNPropertyValue value) {
		delegate.changeDirProperty(path, value);
	}

	/**
	 * Pops before forwarding. A closeDir after the root entry has been popped throws
	 * EmptyStackException.
	 */
	@Override
	public void closeDir() {
		pathStack.pop();
		revisionStack.pop();
		delegate.closeDir();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(@NotNull String path, long revision) {
		delegate.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) {
		delegate.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) {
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
		// Closes the delegate first, then the repository session from openRoot. repository is null
		// if openRoot never ran.
		delegate.closeSession();
		repository.closeSession();
	}

	/**
	 * A deletion earlier in this edit wins over knownDirs, and knownDirs wins over the repository.
	 * Only a node of kind DIR counts, so a file or a missing node gives false. SneakyThrows lets
	 * checked SVN exceptions escape undeclared.
	 */
	@SneakyThrows
	private boolean isRepositoryDir(String path, long revision) {
		if (isDeletedInEdit(path)) {
			return false;
		}

		if (knownDirs != null && knownDirs.contains(path)) {
			return true;
		}

		return repository.checkPath(path, revision) == SVNNodeKind.DIR;
	}

	/**
	 * Walks from path up through its parents, checking addedPaths before deletedPaths at each
	 * level. For example, after deleting 'a' and re-adding 'a' with a copy, 'a/b' finds 'a' in
	 * addedPaths and counts as not deleted. An empty path returns false at once.
	 */
	private boolean isDeletedInEdit(String path) {
		while (path.length() > 0) {
			if (addedPaths.contains(path)) {
				return false;
			}
			if (deletedPaths.contains(path)) {
				return true;
			}
			path = PathUtils.getParent(path);
		}
		return false;
	}
}
