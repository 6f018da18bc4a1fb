/*
 * Wraps another editor and rewrites directory calls by checking, against a separately opened
 * Subversion repository, whether each directory already exists at a tracked source path and
 * revision. An existing directory is sent on as openDir, and any other directory as addDir. Two
 * parallel stacks record the source path and revision for each open directory; they are pushed on
 * addDir and openDir and popped on closeDir. Deleted paths and copied directories are remembered
 * so that a deleted ancestor stops a path from counting as existing. openRoot must run before any
 * directory call, and finish closes the repository session.
 */
package com.miratra.svngitkit.core.internal.editor;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PathFilterEditor implements SvnEditor {

	private final SvnEditor delegate;

	/**
	 * Revision pushed for the root; every directory opened without a copy source inherits the
	 * revision above it.
	 */
	private final long baseRevision;

	/**
	 * Paths reported as directories without querying the repository; may be null.
	 */
	private final Set keptPaths;

	private SvnSession sessionFactory;

	private RefSpec locator;

	private boolean useRepositoryRoot;

	private SVNRepository repository;

	/**
	 * Source path for each open directory. The top entry is the parent that the next child's base
	 * name is joined to.
	 */
	private final Stack pathStack;

	/**
	 * Kept at the same depth as pathStack, holding the revision at which each source path is
	 * checked.
	 */
	private final Stack revisionStack;

	/**
	 * Copied directories; an entry here ends the upward search for a deleted ancestor.
	 */
	private final Set addedDirs;

	/**
	 * Every path passed to deleteEntry during this edit.
	 */
	private final Set deletedPaths;

	public PathFilterEditor(SvnEditor delegate, long baseRevision, Set keptPaths,
			SvnSession sessionFactory,
			RefSpec locator, boolean useRepositoryRoot) {
		this.delegate = delegate;
		this.baseRevision = baseRevision;
		this.keptPaths = keptPaths;
		this.sessionFactory = sessionFactory;
		this.locator = locator;
		this.useRepositoryRoot = useRepositoryRoot;
		pathStack = new Stack();
		revisionStack = new Stack();
		addedDirs = new HashSet();
		deletedPaths = new HashSet();
	}

	@Override
	public void openTarget(com.miratra.svngitkit.core.commit.Branch branch, String path,
			long revision) {

		delegate.openTarget(branch, path, revision);
	}

	@Override
	public void openTarget(com.miratra.svngitkit.core.commit.Branch branch, long revision) {

		delegate.openTarget(branch, revision);
	}

	@Override
	public void flush() {

		delegate.flush();
	}

	@Override
	public void skipEntry(com.miratra.svngitkit.core.commit.Branch branch) {
		delegate.skipEntry(branch);
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	@SneakyThrows
	public void openRoot(long revision) {
		// The repository location sets what the checked paths are relative to: the repository
		// root, or the locator's URL.
		delegate.openRoot(revision);
		repository = sessionFactory.createRepository();
		if (useRepositoryRoot) {
			repository.setLocation(repository.getRepositoryRoot(true), false);
		} else {
			repository.setLocation(locator.getSvnUrl(), false);
		}
		pathStack.push("");
		revisionStack.push(baseRevision);
	}

	@Override
	public void deleteEntry(String path, long revision) {
		delegate.deleteEntry(path, revision);
		deletedPaths.add(path);
	}

	@Override
	public void absentDir(String path) {
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(String path) {
		delegate.absentFile(path);
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		// A copied directory is forwarded as an add, and its children are resolved under the copy
		// source at the copy revision.
		if (copyFromPath != null) {
			delegate.addDir(path, copyFromPath, copyFromRevision);
			pathStack.push(copyFromPath);
			revisionStack.push(copyFromRevision);
			addedDirs.add(path);
		} else {
			// The child's source path is its base name under the parent's source path. For
			// example, top "trunk/x" at revision 7 and path "branches/b/y" gives "trunk/x/y",
			// checked at 7.
			String pathRef = PathUtils.join(
					(String) pathStack.peek(),
					PathUtils.getBaseName(path));
			long revision = ((Long) revisionStack.peek()).longValue();
			if (isDirAt(pathRef, revision)) {
				// An existing directory is opened rather than added, with revision -1 passed
				// through.
				delegate.openDir(path, -1);
			} else {
				delegate.addDir(path, copyFromPath, copyFromRevision);
			}
			pathStack.push(pathRef);
			revisionStack.push(revision);
		}
	}

	@Override
	public void openDir(String path, long revision) {
		// The incoming revision is ignored; the revision inherited from the parent is used. A
		// directory missing there is sent as an add without a copy source.
		String pathRef = PathUtils.join(
				(String) pathStack.peek(),
				PathUtils.getBaseName(path));
		long revision1 = ((Long) revisionStack.peek()).longValue();
		if (isDirAt(pathRef, revision1)) {
			delegate.openDir(path, -1);
		} else {
			delegate.addDir(path, null, -1);
		}
		pathStack.push(pathRef);
		revisionStack.push(revision1);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		// Pops both stacks so the parent's source path and revision are on top again for its next
		// child.
		pathStack.pop();
		revisionStack.pop();
		delegate.closeDir();
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(String path, long revision) {
		delegate.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(String path, String textChecksum) {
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
	public void applyTextDelta(String path, String baseChecksum) {
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(String path) {
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish() {
		delegate.finish();
		// The session closes after the delegate has finished; it was opened in openRoot.
		repository.closeSession();
	}

	@SneakyThrows
	private boolean isDirAt(String path, long revision) {
		// The deletion check comes first, so a path under a deleted directory is reported missing
		// even when keptPaths lists it.
		if (isUnderDeletedDir(path)) {
			return false;
		}
		if (keptPaths != null && keptPaths.contains(path)) {
			return true;
		}

		return repository.checkPath(path, revision) == SVNNodeKind.DIR;
	}

	private boolean isUnderDeletedDir(String path) {
		// Walks from the path up through its parents and stops at the first one that was either
		// added by copy or deleted. For example, with "a" deleted and "a/b" added, "a/b/c" returns
		// false once it reaches "a/b".
		while (path.length() > 0) {
			if (addedDirs.contains(path)) {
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
