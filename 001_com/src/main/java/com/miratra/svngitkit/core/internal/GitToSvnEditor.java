/*
 * Turns a tree comparison into calls on a DeltaEditor. Each AbstractPathEditor callback opens or
 * adds a directory or file, sends property changes and text deltas, or deletes an entry, and sets
 * the changed flag when it sends something. The onAdd, onDelete, onReplace and onModify callbacks
 * first ask the PathFilter whether the path lies inside a filtered subtree or matches the
 * BranchBinding. If so, they call enter(), and onAddPath and onDeletePath call exit() while still
 * nested. Editor revisions come from getRevision, and a repository session for node-kind checks is
 * opened lazily and must be released with close().
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.autoprops.PropertyProvider;
import com.miratra.svngitkit.core.internal.filter.DeltaEditor;
import com.miratra.svngitkit.core.internal.filter.ErrorTrappingEditor;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.AbstractPathEditor;
import com.miratra.svngitkit.core.internal.properties.PrefixedTreeEditor;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.ignore.AttrFilter;
import com.miratra.svngitkit.core.internal.ignore.AttributeFileSet;
import com.miratra.svngitkit.core.internal.ignore.TextAttributes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class GitToSvnEditor extends AbstractPathEditor {
	/**
	 * Receives every open, add, property, delta, close and delete call made here; this class never
	 * finishes the edit itself and only aborts it in onFailure and onUnchangedPath.
	 */
	private final DeltaEditor targetEditor;
	private final String basePath;
	private final long sourceRevision;
	private final long targetRevision;
	private final GitSvnRepository settings;
	private final FetchState repositoryProvider;
	/**
	 * Maps a path to a copy source. A hit makes onReplace and onModify pass a copy source to
	 * addDir or addFile, and matchesSourceMapping uses these entries to re-check a path under its
	 * mapped location.
	 */
	private final Map<String, String> pathMapping;
	private final PropertyProvider propertyReader;
	/**
	 * Directory paths that onReplace treats as existing without asking the repository.
	 */
	private final SortedSet<String> knownDirs;
	private final WorkItem sourceRoot;
	private final WorkItem targetRoot;
	private CommitOption progressReporter;
	private final String rootPath;
	private final PathFilter pathMatcher;
	/**
	 * Set by any callback that sends a change to the editor and read through isChanged; it stays
	 * false if every path was filtered out.
	 */
	private boolean changed;
	private final BranchBinding pathFilter;
	private final List<String> extraPaths;
	private final List<String> includedPaths;
	private final List<String> excludedPaths;
	/**
	 * Opened by getRepository on first use; it is null before that and again after close.
	 */
	private SVNRepository repository;
	private final Set<String> ignorePatterns;

	public GitToSvnEditor(GitSvnRepository settings,
						  FetchState repositoryProvider,
						  DeltaEditor targetEditor,
						  String rootPath,
						  String basePath,
						  long sourceRevision,
						  long targetRevision,
						  Map<String, String> pathMapping,
						  PathFilter fileFilter,
						  BranchBinding pathFilter,
						  PropertyProvider propertyReader,
						  List<String> extraPaths,
						  List<String> includedPaths,
						  List<String> excludedPaths,
						  Set<String> ignorePatterns,
						  SortedSet<String> knownDirs,
						  WorkItem sourceRoot,
						  WorkItem targetRoot,
						  CommitOption progressReporter) {
		super(rootPath);
		this.repositoryProvider = repositoryProvider;
		this.rootPath = rootPath;
		this.sourceRoot = sourceRoot;
		this.targetEditor = targetEditor;
		this.basePath = basePath;
		this.sourceRevision = sourceRevision;
		this.settings = settings;
		this.targetRevision = targetRevision;
		this.pathMapping = pathMapping;
		this.pathFilter = pathFilter;
		this.propertyReader = propertyReader;
		this.extraPaths = extraPaths;
		this.includedPaths = includedPaths;
		this.excludedPaths = excludedPaths;
		this.ignorePatterns = ignorePatterns;
		this.knownDirs = knownDirs;
		this.targetRoot = targetRoot;
		this.progressReporter = progressReporter;
		this.pathMatcher = fileFilter;

		changed = false;
	}

	@Override
	protected void onAdd(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		// A skipped path calls enter() here so that onAddPath can call exit() for it instead of
		// closing a directory that was never opened.
		if (pathMatcher.isNested() || pathMatcher.matchesAncestors(pathFilter, nodeInfo.getPath(), false)) {
			pathMatcher.enter();
			return;
		}

		// A directory is opened only for a nonzero parent count, and onAddPath closes it under the
		// same condition, so opens and closes stay paired.
		if (nodeInfo.getParentCount() != 0) {
			progressReporter.onNode(sourceRevision, path, true, NotificationMessage.openDirectory, -1);
			targetEditor.openDir(path, getRevision());
		}

		Map<String, SVNPropertyValue> oldProperties = oldNode.getProperties();
		Map<String, SVNPropertyValue> newProperties = newNode.getProperties();
		// The first loop covers names present in the old properties; a name missing from the new
		// map sends null as its value. The second loop sends names that exist only in the new map.
		for (String name : oldProperties.keySet()) {
			SVNPropertyValue oldValue = oldProperties.get(name);
			SVNPropertyValue newValue = newProperties.get(name);
			if (!org.eclipse.jgit.util.a.a(oldValue, newValue)) {
				progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendProperties, -1);
				targetEditor.changeDirProperty(name, newValue);
				changed = true;
			}
		}
		for (String name : newProperties.keySet()) {
			if (oldProperties.containsKey(name)) {
				continue;
			}
			SVNPropertyValue value = newProperties.get(name);
			progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendProperties, -1);
			targetEditor.changeDirProperty(name, value);
			changed = true;
		}
	}

	@Override
	protected void onDelete(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		if (pathMatcher.isNested() || pathMatcher.matchesPath(pathFilter, nodeInfo.getPath(), true)) {
			pathMatcher.enter();
			return;
		}

		// When the path, rewritten through pathMapping, matches the filter, the file is handled by
		// onModify with an empty old node, so it is added whole rather than opened.
		if (matchesSourceMapping(sourcePath, nodeInfo, newNode)) {
			onModify(path, sourcePath, nodeInfo, TreeNode.NULL_ENTRY, newNode);
			return;
		}

		progressReporter.onNode(sourceRevision, path, true, NotificationMessage.openFile, -1);
		targetEditor.openFile(path, getRevision());
		// For a path matched by the filter, only properties that pass PathFilter.isIgnoreProperty
		// are sent.
		boolean isExcluded = pathMatcher.matchesPath(pathFilter, nodeInfo.getPath(), false);

		Map<String, SVNPropertyValue> oldProperties = oldNode.getProperties();
		Map<String, SVNPropertyValue> newProperties = newNode.getProperties();
		for (String name : oldProperties.keySet()) {
			// svn:executable is left out entirely when the settings do not allow it, both when it
			// changes and when it is new.
			if (name.equals("svn:executable") && !CommitBuilders.canSetExecutable(settings)) {
				continue;
			}

			if (isExcluded && !PathFilter.isIgnoreProperty(name)) {
				continue;
			}

			SVNPropertyValue oldValue = oldProperties.get(name);
			SVNPropertyValue newValue = newProperties.get(name);
			if (!org.eclipse.jgit.util.a.a(oldValue, newValue)) {
				progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendDirProperties, -1);
				targetEditor.changeFileProperty(path, name, newValue);
				changed = true;
			}
		}

		for (String name : newProperties.keySet()) {
			if (name.equals("svn:executable") && !CommitBuilders.canSetExecutable(settings)) {
				continue;
			}

			if (isExcluded && !PathFilter.isIgnoreProperty(name)) {
				continue;
			}

			if (oldProperties.containsKey(name)) {
				continue;
			}
			progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendDirProperties, -1);
			SVNPropertyValue newValue = newProperties.get(name);
			targetEditor.changeFileProperty(path, name, newValue);
			changed = true;
		}

		CommitId oldFileId = oldNode.getCopyFrom();
		CommitId newFileId = newNode.getCopyFrom();

		String checksum;
		// Without a content change no delta is sent, but closeFile still needs a checksum, so the
		// MD5 of the old content is computed instead.
		if (hasContentChange(nodeInfo, oldFileId, newFileId)) {
			progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendDelta, -1);
			checksum = sendTextDelta(targetEditor, path, nodeInfo, oldFileId, newFileId);
			changed = true;
		} else {
			checksum = readFileText(nodeInfo);
		}

		targetEditor.closeFile(path, checksum);
	}

	/**
	 * Different file ids always count as a change. Equal ids count as a change only when both
	 * sides are PrefixedTreeEditor, the path falls under an ignore pattern, and the eol or text
	 * attributes resolved for the file under each side's prefix fail the a.a check.
	 */
	private boolean hasContentChange(FileChange nodeInfo, CommitId oldFileId, CommitId newFileId) {
		WorkItem oldCode = nodeInfo.getNodeInfo(0);
		WorkItem newCode = nodeInfo.getNodeInfo(1);

		if (!oldFileId.equals(newFileId)) {
			return true;
		}

		if (!(oldCode instanceof PrefixedTreeEditor && newCode instanceof PrefixedTreeEditor)) {
			return false;
		}

		String path = nodeInfo.getPath();
		if (!isIgnored(path)) {
			return false;
		}

		String oldPath = ((PrefixedTreeEditor) oldCode).getPrefix();
		String newPath = ((PrefixedTreeEditor) newCode).getPrefix();

		String baseName = PathUtils.getBaseName(path);
		// The file's base name is joined to each side's own prefix, so each side's attribute files
		// are asked about the file as it sits in that side's tree.
		String oldFile = PathUtils.join(oldPath, baseName);
		String newFile = PathUtils.join(newPath, baseName);

		AttributeFileSet oldAttrs = ((PrefixedTreeEditor) oldCode).getStore().getFileSet();
		AttributeFileSet newAttrs = ((PrefixedTreeEditor) newCode).getStore().getFileSet();

		TextAttributes oldTextAttrs = new TextAttributes();
		// The visitor collects the attributes for this one file into the TextAttributes instance.
		oldAttrs.visit(AttrFilter.create(oldFile, oldTextAttrs));

		TextAttributes newTextAttrs = new TextAttributes();
		newAttrs.visit(AttrFilter.create(newFile, newTextAttrs));

		if (!org.eclipse.jgit.util.a.a(oldTextAttrs.getEol(), newTextAttrs.getEol())) {
			return true;
		}

		if (!org.eclipse.jgit.util.a.a(oldTextAttrs.getText(), newTextAttrs.getText())) {
			return true;
		}

		return false;
	}

	@Override
	protected void onReplace(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		if (pathMatcher.isNested() || pathMatcher.matchesAncestors(pathFilter, nodeInfo.getPath(), false)) {
			pathMatcher.enter();
			return;
		}

		 // Throws unless at least one of the two nodes is missing.
		 assertNotEmpty(nodeInfo.getPath(), pathMapping, oldNode, newNode);

		// Without a mapping, copyPath stays null and copyRev stays -1, so the directory is added
		// without history. With a mapping, the source is placed under basePath, or under rootPath
		// when basePath is null.
		String copyPath = pathMapping.get(nodeInfo.getPath());
		long copyRev = -1;
		if (copyPath != null) {
			copyPath = PathUtils.join(basePath == null ? rootPath : basePath, copyPath);
			copyRev = getRevision();
		}

		if (nodeInfo.getParentCount() > 0) {
			// Directories missing from knownDirs are added unless the repository already has them
			boolean exists = knownDirs.contains(nodeInfo.getPath());
			if (!exists) {
				// A repository lookup happens only for paths missing from knownDirs, at the
				// revision from getRevision; the first lookup opens the session.
				SVNNodeKind kind = checkNodeKind(path, getRevision());
				exists = kind != SVNNodeKind.DIR;
			}

			if (exists) {
				progressReporter.onNode(sourceRevision, path, true, NotificationMessage.addDirectory, -1);
				targetEditor.addDir(path, copyPath, copyRev);
			} else {
				progressReporter.onNode(sourceRevision, path, true, NotificationMessage.openDirectory, -1);
				targetEditor.openDir(path, getRevision());
			}
		}

		boolean isExcluded = pathMatcher.matchesPath(pathFilter, nodeInfo.getPath(), false);

		// Properties are computed for the new node alone rather than compared with the old node,
		// and every computed name is sent.
		Map<String, SVNPropertyValue> props = propertyReader.computeProperties(settings, nodeInfo.getPath(), newNode);
		for (String name : props.keySet()) {
			if (isExcluded && !PathFilter.isIgnoreProperty(name)) {
				continue;
			}
			progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendProperties, -1);
			SVNPropertyValue value = props.get(name);
			targetEditor.changeDirProperty(name, value);
		}

		// Set even when no property was sent, because a directory was always opened or added
		// above.
		changed = true;
	}

	/**
	 * The path and mapping parameters are not read. SneakyThrows lets the checked GitKitException
	 * escape without a throws clause.
	 */
	@SneakyThrows
	private void assertNotEmpty(String path, Map<String, String> mapping, TreeNode oldNode, TreeNode newNode) {

		if (!oldNode.isMissing() && !newNode.isMissing()) {
			throw new GitKitException("Shouldn't be executed, bug");
		}
	}

	@Override
	protected void onModify(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		if (pathMatcher.isNested() || pathMatcher.matchesPath(pathFilter, nodeInfo.getPath(), true)) {
			pathMatcher.enter();
			return;
		}

		 assertNotEmpty(nodeInfo.getPath(), pathMapping, oldNode, newNode);

		String copyPath = pathMapping.get(nodeInfo.getPath());
		long copyRev = -1;
		if (copyPath != null) {
			copyPath = PathUtils.join(basePath == null ? rootPath : basePath, copyPath);
			copyRev = getRevision();
		}

		progressReporter.onNode(sourceRevision, path, true, NotificationMessage.addFile, -1);
		// The file is always added, never opened, with a copy source only when pathMapping has an
		// entry for the path.
		targetEditor.addFile(path, copyPath, copyRev);

		Map<String, SVNPropertyValue> props = propertyReader.computeProperties(settings, nodeInfo.getPath(), newNode);
		for (String name : props.keySet()) {
			if (name.equals("svn:executable") && !CommitBuilders.canSetExecutable(settings)) {
				continue;
			}
			progressReporter.onNode(sourceRevision, path, true, NotificationMessage.sendDirProperties, -1);
			SVNPropertyValue value = props.get(name);
			targetEditor.changeFileProperty(path, name, value);
		}

		// A null old id makes sendTextDelta diff against an empty stream, so the full new content
		// is sent.
		String checksum = sendTextDelta(targetEditor, path, nodeInfo, null, newNode.getCopyFrom());
		targetEditor.closeFile(path, checksum);
		changed = true;
	}

	@Override
	protected void onCopy(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		// Unlike the add and replace callbacks, a filtered path returns here without calling
		// enter().
		if (pathMatcher.isNested() || pathMatcher.matchesAncestors(pathFilter, nodeInfo.getPath(), false)) {
			return;
		}
		progressReporter.onNode(sourceRevision, path, true, NotificationMessage.deleteDirectory, -1);
		targetEditor.deleteEntry(path, getRevision());
		changed = true;
	}

	@Override
	protected void onMove(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		if (pathMatcher.isNested() || pathMatcher.matchesPath(pathFilter, nodeInfo.getPath(), true)) {
			return;
		}

		progressReporter.onNode(sourceRevision, path, true, NotificationMessage.deleteFile, -1);
		targetEditor.deleteEntry(path, getRevision());
		changed = true;
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	protected void onFailure(String path, String sourcePath, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) throws GitKitException {
		if (pathMatcher.isNested() || pathMatcher.matchesAncestors(pathFilter, nodeInfo.getPath(), false)) {
			return;
		}
		// The edit is aborted before the exception is thrown, so the editor is not left in the
		// middle of an edit.
		targetEditor.abortEdit();
		throw new GitKitException("SVN cannot process removing a directory " + path + " and adding a file with the same name in one commit");
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	protected void onAddPath(String path, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		// While nested, the matching entry callback skipped this path and opened nothing, so
		// exit() replaces closeDir.
		if (pathMatcher.isNested()) {
			pathMatcher.exit();
			return;
		}

		if (nodeInfo.getParentCount() != 0) {
			targetEditor.closeDir();
		}
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	protected void onDeletePath(String path, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		if (pathMatcher.isNested()) {
			pathMatcher.exit();
			return;
		}
	}

	@Override
	protected void onUnchangedPath(String path, FileChange nodeInfo, TreeNode oldNode, TreeNode newNode) {
		// Reaching this callback is treated as unsupported; the edit is aborted before the
		// exception is thrown.
		targetEditor.abortEdit();
		throw new UnsupportedOperationException();
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Content index 1 is the new side and index 0 the old side. The return value is the checksum
	 * from SVNDeltaGenerator.sendDelta, which closeFile receives.
	 */
	private String sendTextDelta(DeltaEditor editor, String path, FileChange nodeInfo, CommitId oldFileId, CommitId newFileId) {
		InputStream oldContent = null;
		InputStream newContent = null;
		try {
			newContent = nodeInfo.openContent(1);
			SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			// With an old file, the base checksum is the MD5 of the old content, read through a
			// second stream opened by readFileText.
			if (oldFileId != null) {
				oldContent = nodeInfo.openContent(0);
				editor.applyTextDelta(path, readFileText(nodeInfo));
				return deltaGenerator.sendDelta(path, oldContent, 0, newContent, new ErrorTrappingEditor(editor), true);
			}
			editor.applyTextDelta(path, null);
			// Without an old file, there is no base checksum and the delta is built against an
			// empty input.
			return deltaGenerator.sendDelta(path, SVNFileUtil.DUMMY_IN, 0, newContent, new ErrorTrappingEditor(editor), true);
		} finally {
			// oldContent is still null when no old file was given; closeQuietly is called for both
			// streams in any case.
			FileUtil.closeQuietly(oldContent);
			FileUtil.closeQuietly(newContent);
		}
	}

	/**
	 * When a basePath is set, the edit works against targetRevision; otherwise it works against
	 * sourceRevision.
	 */
	private long getRevision() {
		return basePath == null ? sourceRevision : targetRevision;
	}

	/**
	 * Computes the MD5 of the old side (content index 0) and closes the stream even if hashing
	 * throws.
	 */
	private String readFileText(FileChange nodeInfo) {
		InputStream oldContent = nodeInfo.openContent(0);
		try {
			return Checksums.md5Of(oldContent, false);
		} finally {
			FileUtil.closeQuietly(oldContent);
		}
	}

	private boolean matchesSourceMapping(String sourcePath, FileChange nodeInfo, TreeNode newNode) {
		String path = nodeInfo.getPath();
		final ArrayList<Map.Entry<String, String>> mappings = new ArrayList<Map.Entry<String, String>>(pathMapping.entrySet());
		// A key that isAncestorPath reports as an ancestor of another key sorts after it, and
		// unrelated keys sort lexicographically, so more specific mappings are tried first.
		Collections.sort(mappings, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				String key1 = o1.getKey();
				String key2 = o2.getKey();
				if (PathUtils.isAncestorPath(key1, key2, true)) {
					return 1;
				}
				if (PathUtils.isAncestorPath(key2, key1, true)) {
					return -1;
				}
				return key1.compareTo(key2);
			}
		});
		// The first key that passes the isAncestorPath test against the path decides. The path is
		// made relative to that key, joined under the mapped value, and checked with matchesPath;
		// with no such key the result is false.
		for (Map.Entry<String, String> mapping : mappings) {
			String key = mapping.getKey();
			String value = mapping.getValue();
			if (!PathUtils.isAncestorPath(path, key, true)) {
				continue;
			}
			String newPath = PathUtils.join(value, Log.requireNonNull(PathUtils.relativize(key, path)));
			return pathMatcher.matchesPath(pathFilter, newPath, true);
		}
		return false;
	}

	/**
	 * True when the path passes isAncestorPath against any pattern; an empty pattern set gives
	 * false.
	 */
	private boolean isIgnored(String path) {
		for (String ignorePattern : ignorePatterns) {
			if (PathUtils.isAncestorPath(path, ignorePattern, false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nulling the field lets a later lookup open a fresh session through getRepository.
	 */
	public void close() {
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

	@NotNull
	@SneakyThrows
	private SVNNodeKind checkNodeKind(@NotNull String exportRelative, long targetRevision) {
		return getRepository().checkPath(exportRelative, targetRevision);
	}
}
