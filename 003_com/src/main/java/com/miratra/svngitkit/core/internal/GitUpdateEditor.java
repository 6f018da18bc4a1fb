/*
 * Turns AbstractEditor callbacks about added, changed, deleted and closed nodes into calls on an
 * SvnEditor. The calls are openDir, addDir, addFile, property changes, text deltas, closeFile,
 * deleteEntry and abortEdit. Most callbacks first consult dispatchState: while it is pending, or
 * when pathFilter matches the entry, nothing reaches the editor, and the close callbacks pop the
 * state instead. Every change sent is reported through progress.onRevision and sets changed, which
 * hasChanges exposes. Copy sources come from copyPaths and properties come from propertyProvider.
 * An SVNRepository session is opened lazily to check node kinds and is released by closeSession.
 */
package com.miratra.svngitkit.core.internal;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.ChangeAction;
import com.miratra.svngitkit.core.commit.ChangeSource;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.commit.SyncListener;
import com.miratra.svngitkit.core.internal.editor.DeltaHandler;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.editor.SvnEditor;
import com.miratra.svngitkit.core.internal.attributes2.AbstractEditor;
import com.miratra.svngitkit.core.internal.attributes2.FileNode;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.ignore.AttrFilter;
import com.miratra.svngitkit.core.internal.ignore.AttributeFileSet;
import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.internal.properties.PropertyProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class GitUpdateEditor extends AbstractEditor {

	private final SvnEditor editor;
	private final String pathPrefix;
	private final long startRevision;
	private final long targetRevision;

	private final GitContext context;
	private final SvnSession repositoryProvider;

	/**
	 * Path-to-path map. The add callbacks look up the entry path as a key and send the value as
	 * the copy source. matchesRemapping treats keys as source roots and values as replacement
	 * roots.
	 */
	private final Map copyPaths;
	private final Branch pathFilter;
	private final PropertyProvider propertyProvider;
	private final List extraListA;
	private final List extraListB;
	private final List extraListC;

	/**
	 * Paths tested by isExcluded. Only entries related to one of them get the EOL and text
	 * attribute comparison in hasModifiedContent.
	 */
	private final Set excludePatterns;

	/**
	 * Entry paths already known as directories. addDirectory asks the repository for the node kind
	 * only when a path is missing here.
	 */
	private final SortedSet directories;

	private final NodeEntry sourceEntry;
	private final NodeEntry targetEntry;
	private SyncListener progress;

	private final DispatchState dispatchState;

	/**
	 * Stays false while only opens, closes and unchanged properties occur. Any add, delete,
	 * differing property or text delta sets it.
	 */
	private boolean changed;
	private final String rootPath;
	/**
	 * Opened on first use by getRepository and cleared by closeSession.
	 */
	private SVNRepository repository;

	public GitUpdateEditor(GitContext context, SvnSession repositoryProvider, SvnEditor editor, String rootPath,
						   String pathPrefix, long startRevision, long targetRevision,
						   Map copyPaths,
						   DispatchState dispatchState,
						   Branch pathFilter, PropertyProvider propertyProvider, List extraListA, List extraListB,
						   List extraListC, Set excludePatterns,
						   SortedSet directories,
						   NodeEntry sourceEntry, NodeEntry targetEntry, SyncListener progress) {
		super(rootPath);
		this.repositoryProvider = repositoryProvider;
		this.rootPath = rootPath;
		this.editor = editor;
		this.pathPrefix = pathPrefix;
		this.startRevision = startRevision;
		this.context = context;
		this.targetRevision = targetRevision;
		this.copyPaths = copyPaths;
		this.pathFilter = pathFilter;
		this.propertyProvider = propertyProvider;
		this.extraListA = extraListA;
		this.extraListB = extraListB;
		this.extraListC = extraListC;
		this.excludePatterns = excludePatterns;
		this.directories = directories;
		this.sourceEntry = sourceEntry;
		this.targetEntry = targetEntry;
		this.progress = progress;

		this.dispatchState = dispatchState;

		changed = false;
	}

	@Override
	protected void changeDirProperties(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// A pending state, or a directory path matched by the filter, is recorded with skip and
		// nothing is sent. closeDirectory later pops the state for this directory.
		if (dispatchState.isPending() || dispatchState.matchesPath(pathFilter, entry.getPath(), false)) {
			dispatchState.skip();
			return;
		}

		// Revision 0 entries get no openDir, and closeDirectory skips closeDir for them too, so
		// opens and closes stay paired.
		if (entry.getRevision() != 0) {
			progress.onRevision(startRevision, sourcePath, true, ChangeAction.OPEN_DIR, -1);
			editor.openDir(sourcePath, getRevision());
		}

		final Map oldProps = oldNode.getAttributes();
		final Map newProps = newNode.getAttributes();

		// Keys of the old map cover both changed and removed properties. A removed property has
		// value1 null, which Objects.equals counts as a change, so the editor receives null for
		// it.
		for (String name : (Set<String>) oldProps.keySet()) {
			SVNPropertyValue value0 = (SVNPropertyValue)oldProps.get(name);
			SVNPropertyValue value1 = (SVNPropertyValue)newProps.get(name);
			if (!java.util.Objects.equals(value0, value1)) { // property changed
				progress.onRevision(startRevision, sourcePath, true, ChangeAction.DIR_PROPERTIES, -1);
				editor.changeDirProperty(name, value1);
				changed = true;
			}
		}

		// This second pass sends only names absent from the old map, so no property is sent twice.
		for (String name : (Set<String>) newProps.keySet()) {
			if (!oldProps.containsKey(name)) { // property added
				SVNPropertyValue value1 = (SVNPropertyValue)newProps.get(name);
				progress.onRevision(startRevision, sourcePath, true, ChangeAction.DIR_PROPERTIES, -1);
				editor.changeDirProperty(name, value1);
				changed = true;
			}
		}
	}

	@Override
	protected void changeFileProperties(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// Files use the file-level filter match with true as the last argument; directories above
		// use matchesPath with false.
		if (dispatchState.isPending() || dispatchState.matchesFilePath(pathFilter, entry.getPath(), true)) {
			dispatchState.skip();
			return;
		}

		// When the path, mapped through the first related copyPaths entry, passes the file filter,
		// the change becomes a full add against an empty old node. No openFile is sent in that
		// case.
		if (matchesRemapping(targetPath, entry, newNode)) {
			final SvnNode empty = SvnNode.NULL_NODE;
			addFile(sourcePath, targetPath, entry, empty, newNode);
			return;
		}

		progress.onRevision(startRevision, sourcePath, true, ChangeAction.OPEN_FILE, -1);
		editor.openFile(sourcePath, getRevision());

		// When the sub-path match holds, only properties that DispatchState.isAllowedProperty
		// accepts are sent.
		final boolean matchesSubPath = dispatchState.matchesFilePath(pathFilter, entry.getPath(), false);
		final Map oldProps = oldNode.getAttributes();
		final Map newProps = newNode.getAttributes();
		for (String name : (Set<String>) oldProps.keySet()) {
			// The executable property is dropped in both passes when the context does not support
			// it.
			if (name.equals(SVNProperty.EXECUTABLE) && !ExecutableSupport.supportsExecutable(context)) {
				continue;
			}
			if (matchesSubPath && !DispatchState.isAllowedProperty(name)) {
				continue;
			}
			SVNPropertyValue value0 = (SVNPropertyValue)oldProps.get(name);
			SVNPropertyValue value1 = (SVNPropertyValue)newProps.get(name);
			if (!java.util.Objects.equals(value0, value1)) { // property changed
				progress.onRevision(startRevision, sourcePath, true, ChangeAction.FILE_PROPERTIES, -1);
				editor.changeFileProperty(sourcePath, name, value1);
				changed = true;
			}
		}

		for (String name : (Set<String>) newProps.keySet()) {
			if (name.equals(SVNProperty.EXECUTABLE) && !ExecutableSupport.supportsExecutable(context)) {
				continue;
			}
			if (matchesSubPath && !DispatchState.isAllowedProperty(name)) {
				continue;
			}
			if (oldProps.containsKey(name)) { // already handled above
				continue;
			}
			progress.onRevision(startRevision, sourcePath, true, ChangeAction.FILE_PROPERTIES, -1);
			SVNPropertyValue value1 = (SVNPropertyValue)newProps.get(name);
			editor.changeFileProperty(sourcePath, name, value1);
			changed = true;
		}

		final CommitId oldCommitId = oldNode.getCommitId();
		final CommitId newCommitId = newNode.getCommitId();

		/*
		 * Only send a text delta when the content changed; otherwise the checksum of the unchanged content is passed on.
		 */
		String checksum = null;

		// A text delta is sent only when hasModifiedContent says the content differs. Otherwise
		// the digest of the old content is used, so closeFile always gets a checksum.
		if (hasModifiedContent(entry, oldCommitId, newCommitId)) {
			progress.onRevision(startRevision, sourcePath, true, ChangeAction.TEXT_DELTA, -1);
			checksum = sendTextDelta(editor, sourcePath, entry, oldCommitId, newCommitId);
			changed = true;
		} else {
			checksum = readContent(entry);
		}

		editor.closeFile(sourcePath, checksum);
	}

	private boolean matchesRemapping(String targetPath, ChangeSource entry, SvnNode newNode) {

		final String entryPath = entry.getPath();

		final List remappingItems = new ArrayList(copyPaths.entrySet());
		// Sorting gives a fixed order, and the first entry whose key relates to the path decides.
		// The break after the filter test means at most one entry is ever tested.
		Collections.sort(remappingItems, new EntryComparator(this));

		for (Map.Entry remapItem : (List<Map.Entry>) remappingItems) {
			final String copySourcePath = (String) remapItem.getKey();
			final String copyTargetPath = (String) remapItem.getValue();
			if (!PathUtils.isAncestorPath(entryPath, copySourcePath, true)) {
				continue;
			}
			// Example: key "trunk", value "branches/b" and a relative part "a.txt" give gitPath
			// "branches/b/a.txt", which is then tested against the file filter.
			final String gitPath = PathUtils.join(copyTargetPath, (String) Log.checkNotNull(PathUtils.relativize(copySourcePath, entryPath)));
			if (dispatchState.matchesFilePath(pathFilter, gitPath, true)) {
				return true;
			}
			break;
		}

		return false;
	}

	@Override
	protected void addDirectory(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode,
								SvnNode newNode) {
		if (dispatchState.isPending() || dispatchState.matchesPath(pathFilter, entry.getPath(), false)) {
			dispatchState.skip();
			return;
		}

		// Adds go on only when the old or the new node is marked replaced; otherwise
		// verifyPathState throws.
		verifyPathState(entry.getPath(), copyPaths, oldNode, newNode);

		// A copy source turns the add into a copy: the stored path is joined to pathPrefix, or to
		// rootPath when there is no prefix, and paired with getRevision. Without one, fromPath
		// stays null and fromRevision stays -1.
		String fromPath = (String)copyPaths.get(entry.getPath());
		long fromRevision = -1;
		if (fromPath != null) {
			final String pathRoot = (pathPrefix == null ? rootPath : pathPrefix);
			fromPath = PathUtils.join(pathRoot, fromPath);
			fromRevision = getRevision();
		}

		if (entry.getRevision() != 0) {

			boolean existsInSvn = directories.contains(entry.getPath());
			if (!existsInSvn) {
				/*
				 * Not known as a directory yet: add it unless the SVN repository already has a directory at this path.
				 */
				final long rev = getRevision();
				// Only paths missing from directories are checked against the repository at
				// getRevision. addDir is sent when the node kind there is anything other than DIR;
				// openDir is sent when a directory already exists.
				existsInSvn = (checkNodeKind(sourcePath, rev) != SVNNodeKind.DIR);
			}

			if (existsInSvn) {
				progress.onRevision(startRevision, sourcePath, true, ChangeAction.ADD_DIR, -1);
				editor.addDir(sourcePath, fromPath, fromRevision);
			} else {
				progress.onRevision(startRevision, sourcePath, true, ChangeAction.OPEN_DIR, -1);
				editor.openDir(sourcePath, getRevision());
			}
		}

		// Properties come from propertyProvider rather than a diff of old and new. Under a
		// sub-path match only allowed properties are sent.
		final boolean matchesSubPathOrFile = dispatchState.matchesFilePath(pathFilter, entry.getPath(), false);
		final Map changedProperties = propertyProvider.getProperties(context, entry.getPath(), newNode);
		for (Object o : changedProperties.keySet()) {
			final String name = (String)o;
			if (matchesSubPathOrFile && !DispatchState.isAllowedProperty(name)) {
				continue;
			}
			progress.onRevision(startRevision, sourcePath, true, ChangeAction.DIR_PROPERTIES, -1);
			SVNPropertyValue value1 = (SVNPropertyValue)changedProperties.get(name);
			editor.changeDirProperty(name, value1);
		}

		// changed is set even when no property was sent.
		changed = true;
	}

	@Override
	protected void addFile(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		if (dispatchState.isPending() || dispatchState.matchesFilePath(pathFilter, entry.getPath(), true)) {
			dispatchState.skip();
			return;
		}

		verifyPathState(entry.getPath(), copyPaths, oldNode, newNode);

		String fromPath = (String)copyPaths.get(entry.getPath());
		long fromRevision = -1;
		if (fromPath != null) {
			final String pathRoot = (pathPrefix == null ? rootPath : pathPrefix);
			fromPath = PathUtils.join(pathRoot, fromPath);
			fromRevision = getRevision();
		}

		progress.onRevision(startRevision, sourcePath, true, ChangeAction.ADD_FILE, -1);
		// fromPath and fromRevision carry the copy source found above, or null and -1.
		editor.addFile(sourcePath, fromPath, fromRevision);

		final Map changedProperties = propertyProvider.getProperties(context, entry.getPath(), newNode);
		for (Object o : changedProperties.keySet()) {
			final String name = (String)o;
			if (name.equals(SVNProperty.EXECUTABLE) && !ExecutableSupport.supportsExecutable(context)) {
				continue;
			}
			progress.onRevision(startRevision, sourcePath, true, ChangeAction.FILE_PROPERTIES, -1);
			SVNPropertyValue value1 = (SVNPropertyValue)changedProperties.get(name);
			editor.changeFileProperty(sourcePath, name, value1);
		}

		// With no old commit id, sendTextDelta streams the whole new content from an empty source
		// with a null base checksum.
		final String checksum = sendTextDelta(editor, sourcePath, entry, null, newNode.getCommitId());
		editor.closeFile(sourcePath, checksum);

		changed = true;
	}

	@Override
	protected void deleteFile(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// On a pending state or a filter match the delete is dropped, and dispatchState is left
		// unchanged.
		if (dispatchState.isPending() || dispatchState.matchesPath(pathFilter, entry.getPath(), false)) {
			return;
		}
		progress.onRevision(startRevision, sourcePath, true, ChangeAction.DELETE_FILE, -1);
		// The deletion is based on getRevision, the same base revision that opens use.
		editor.deleteEntry(sourcePath, getRevision());

		changed = true;
	}

	@Override
	protected void deleteDirectory(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode,
								   SvnNode newNode) {
		if (dispatchState.isPending() || dispatchState.matchesFilePath(pathFilter, entry.getPath(), true)) {
			return;
		}
		progress.onRevision(startRevision, sourcePath, true, ChangeAction.DELETE_DIR, -1);
		editor.deleteEntry(sourcePath, getRevision());

		changed = true;
	}

	@Override
	protected void replaceDirectoryWithFile(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode,
											SvnNode newNode) throws GitKitException2 {
		if (dispatchState.isPending() || dispatchState.matchesPath(pathFilter, entry.getPath(), false)) {
			return;
		}
		// The edit is aborted before throwing, because a directory replaced by a file of the same
		// name cannot be expressed in one SVN commit.
		editor.abortEdit();
		throw new GitKitException2("SVN cannot process removing a directory " + sourcePath + " and adding a file with the same name in one commit");
	}

	@Override
	protected void closeDirectory(String sourcePath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// While pending, closing a directory only pops the dispatch state and sends nothing.
		if (dispatchState.isPending()) {
			dispatchState.pop();
			return;
		}

		// Mirrors the revision 0 check in changeDirProperties and addDirectory.
		if (entry.getRevision() != 0) {
			editor.closeDir();
		}
	}

	@Override
	protected void finishFileEdit(String sourcePath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// Outside the pending state nothing is left to do, because closeFile was already sent by
		// the add or change callback.
		if (dispatchState.isPending()) {
			dispatchState.pop();
			return;
		}
	}

	@Override
	protected void abortDirectory(String sourcePath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// The edit is aborted before the exception, so the editor is not left open.
		editor.abortEdit();
		throw new UnsupportedOperationException();
	}

	public boolean hasChanges() {
		return changed;
	}

	private boolean hasModifiedContent(ChangeSource entry, CommitId oldCommitId, CommitId newCommitId) {
		final NodeEntry oldEntry = entry.getEntry(DIFF_SIDE_OLD);
		final NodeEntry newEntry = entry.getEntry(DIFF_SIDE_NEW);
		// Different commit ids always count as modified. Equal ids count only when both sides are
		// FileNode entries whose path is matched by isExcluded and whose attributes differ.
		if (!oldCommitId.equals(newCommitId)) {
			return true;
		} else if (oldEntry instanceof FileNode && newEntry instanceof FileNode) {
			final String currentPath = entry.getPath();
			if (!isExcluded(currentPath)) {
				return false;
			}

			final String sourcePath = ((FileNode)oldEntry).getFilePath();
			final String targetPath = ((FileNode)newEntry).getFilePath();
			// Example: entry "docs/a.txt" with old file path "x" looks up attributes at "x/a.txt";
			// the new side does the same with its own file path.
			final String currentSuffix = PathUtils.getBaseName(currentPath);
			final String oldPath = PathUtils.join(sourcePath, currentSuffix);
			final String newPath = PathUtils.join(targetPath, currentSuffix);
			TextAttributes oldFileContent = new TextAttributes();
			AttributeFileSet oldContentSource = ((FileNode) oldEntry).getContentSource().getAttributeSet();
			oldContentSource.visit(AttrFilter.create(oldPath, oldFileContent));

			TextAttributes newFileContent = new TextAttributes();
			AttributeFileSet newContentSource = ((FileNode) newEntry).getContentSource().getAttributeSet();
			newContentSource.visit(AttrFilter.create(newPath, newFileContent));

			// A differing EOL or text attribute marks the content as modified even though the
			// commit ids are equal.
			if (!java.util.Objects.equals(oldFileContent.getEol(), newFileContent.getEol())) {
				return true;
			}

			if (!java.util.Objects.equals(oldFileContent.getText(), newFileContent.getText())) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns the checksum that SVNDeltaGenerator.sendDelta computes for the new content, because
	 * its final argument is true. DeltaHandler wraps the editor as the consumer of the delta.
	 */
	private String sendTextDelta(SvnEditor editor, String path, ChangeSource entry, CommitId oldCommitId, CommitId newCommitId) {
		InputStream in = null;
		InputStream out = null;

		final SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();

		try {
			out = entry.openContent(DIFF_SIDE_NEW);
			if (oldCommitId != null) {
				in = entry.openContent(DIFF_SIDE_OLD);
				// The base checksum comes from readContent, which opens the old side a second
				// time; the stream in is the delta source.
				editor.applyTextDelta(path, readContent(entry));
				return deltaGenerator.sendDelta(path, in, 0, out, new DeltaHandler(editor), true);
			}
			editor.applyTextDelta(path, null);
			// SVNFileUtil.DUMMY_IN is an empty source, so the delta carries the full new content.
			return deltaGenerator.sendDelta(path, SVNFileUtil.DUMMY_IN, 0, out, new DeltaHandler(editor), true);
		} finally {
			FileUtil.closeQuietly(in);
			FileUtil.closeQuietly(out);
		}
	}

	private void verifyPathState(String entryPath, Map copiedPaths, SvnNode oldNode, SvnNode newNode) {
		if (!oldNode.isReplaced() && !newNode.isReplaced()) {
			// sneakyThrow lets the checked GitKitException2 escape without a throws clause.
			throw sneakyThrow(new GitKitException2("Shouldn't be executed, bug"));
		}
	}

	private long getRevision() {
		// Without a path prefix the start revision is the base; with one, the target revision is
		// used.
		return (pathPrefix == null ? startRevision : targetRevision);
	}

	private String readContent(ChangeSource entry) {
		final InputStream oldIn = entry.openContent(DIFF_SIDE_OLD);
		try {
			// StreamText.digestStream supplies the digest of the old content. It serves as the
			// base checksum for deltas and as the closeFile checksum for unchanged files.
			return StreamText.digestStream(oldIn, false);
		} finally {
			FileUtil.closeQuietly(oldIn);
		}
	}

	private boolean isExcluded(String currentPath) {
		// Returns true at the first pattern accepted by isAncestorPath with false as the last
		// argument. An empty set gives false.
		for (Object o : excludePatterns) {
			final String p = (String)o;
			if (PathUtils.isAncestorPath(currentPath, p, false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Side indices passed to ChangeSource.getEntry and openContent: 0 is the old tree and 1 is the
	 * new one.
	 */
	private static final int DIFF_SIDE_OLD = 0;
	private static final int DIFF_SIDE_NEW = 1;

	/**
	 * Calling this twice is harmless. A later checkNodeKind opens a fresh session through
	 * getRepository.
	 */
	public void closeSession() {
		if (repository != null) {
			repository.closeSession();
			repository = null;
		}
	}

	private SVNRepository getRepository() {
		if (repository == null) {
			repository = repositoryProvider.openRepository();
		}
		return repository;
	}

	@SneakyThrows
	private SVNNodeKind checkNodeKind(String nodePath, long revision) {
		return getRepository().checkPath(nodePath, revision);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets the caller write "throw sneakyThrow(e)" while the checked
		// exception passes up unchanged.
		throw (T) thrown;
	}

}
