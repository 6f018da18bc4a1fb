package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Passes every call through, except that openRoot and openDir have their revision replaced by -1
 * for paths outside the target path and outside the created and deleted paths.
 */
public class MetadataEditor implements SvnEditor {
	private final SvnEditor delegate;
	private final Set includedPaths;
	private String relativePath;
	private boolean skipCheck;
	private String targetPath;

	public MetadataEditor(SvnEditor delegate) {
		this.delegate = delegate;
		this.includedPaths = new HashSet();
	}

	/**
	 * Stores the parent of the given path, not the path itself, so mapRevision matches the
	 * directory that contains it.
	 */
	public void addCreatedPath(String dir) {
		includedPaths.add(PathUtils.getParent(dir));
	}

	/**
	 * Identical to addCreatedPath: the parent directory is what gets recorded.
	 */
	public void addDeletedPath(String dir) {
		includedPaths.add(PathUtils.getParent(dir));
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setSkipCheck(boolean skipCheck) {
		this.skipCheck = skipCheck;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	@Override
	public void openTarget(Branch branch, String copyFromPath, long copyFromRevision) {
		delegate.openTarget(branch, copyFromPath, copyFromRevision);
	}

	@Override
	public void openTarget(Branch branch, long revision) {
		delegate.openTarget(branch, revision);
	}

	@Override
	public void flush() {
		delegate.flush();
	}

	@Override
	public void skipEntry(Branch branch) {
		delegate.skipEntry(branch);
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		// The root is mapped as the empty relative path, so it resolves to relativePath, or to ""
		// when none is set.
		delegate.openRoot(mapRevision("", revision));
	}

	@Override
	public void deleteEntry(String path, long revision) {
		delegate.deleteEntry(path, revision);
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
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openDir(String path, long revision) {
		// Only directory opens are remapped; files, adds and deletes keep their revisions.
		delegate.openDir(path, mapRevision(path, revision));
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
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
	}

	// Keeps the revision only for paths under the target path or explicitly included paths,
	// otherwise -1.
	private long mapRevision(String path, long revision) {
		// With skipCheck the editor path is used as is; otherwise it is joined onto relativePath,
		// where a null relativePath counts as "".
		String remapped = skipCheck ? path : PathUtils.join(relativePath == null ? "" : relativePath, path);
		// Anything under the target path keeps its revision, even -1, without consulting the
		// included set.
		if (targetPath != null && PathUtils.isAncestorPath(remapped, targetPath, false)) {
			return revision;
		}
		// An included path keeps a real revision; every other path, and any incoming -1, maps to
		// -1.
		return revision != -1 && includedPaths.contains(remapped) ? revision : -1;
	}
}
