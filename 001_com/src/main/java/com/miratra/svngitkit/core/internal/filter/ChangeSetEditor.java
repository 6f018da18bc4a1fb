/*
 * Fans one stream of tree-edit events out to an ordered batch of per-revision editors, with one
 * EditorEntry for each RevisionEntry added through addEntry, and then commits them in order. Open
 * and close calls keep currentPath as the path of the node now open, so the batch is done once it
 * is back at the root. For each path, findEntryIndex picks an entry from the change recorded for
 * that path or for its nearest changed ancestor. Events go to that entry and every later one,
 * while earlier entries are told to skip. With more than one entry, that lookup prefixes the
 * pattern of the ref set by bindPath, bindCopy or setBranchRevision, so one of these must run
 * before any path-based call. start then commits the chosen entries, and each commit becomes the
 * sole parent of the next.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.Logger;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.PositionTracker;
import com.miratra.svngitkit.core.fetch.CommitMessageRewriter;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class ChangeSetEditor extends AbstractEditor implements EditorContext {
  final GitSvnRepository context;
  final FetchState options;
  final boolean rev2commit;
  final boolean dryRun;
  final boolean full;
  final boolean forceCommit;
  final boolean featureCacheRawPaths;
  final boolean sparse;
  final String rootUrl;
  final PositionTracker revisionProvider;
  private final ArrayList<EditorEntry> entries;
  /**
   * Path of the node now open, relative to the edit root. It starts as "" so that isDone is true
   * until the first open.
   */
  private String currentPath;
  /**
   * Ref from the last bindPath, bindCopy or setBranchRevision call. findEntryIndex prefixes its
   * svn pattern onto lookup paths, and start tests entries against it.
   */
  private BranchBinding currentRef;
  /**
   * When true, start commits every non-skipping entry; otherwise it commits only those whose
   * changes touch currentRef's pattern.
   */
  private boolean strict;
  PropertyRuleSet listener;
  final PathFilter sink;
  /**
   * Holds the constructor's stringContent argument.
   */
  boolean flag;

  public ChangeSetEditor(GitSvnRepository context, FetchState options, PathFilter sink, boolean rev2commit, boolean dryRun, boolean full, boolean forceCommit, boolean featureCacheRawPaths, boolean sparse, String rootUrl, PositionTracker revisionProvider, boolean stringContent) {
    this.context = context;
    this.options = options;
    this.sink = sink;
    this.full = full;
    this.dryRun = dryRun;
    this.forceCommit = forceCommit;
    this.featureCacheRawPaths = featureCacheRawPaths;
    this.sparse = sparse;
    this.rootUrl = rootUrl;
    this.revisionProvider = revisionProvider;
    this.entries = new ArrayList<>();
    this.currentPath = "";
    this.rev2commit = rev2commit;
    this.strict = false;
    this.flag = stringContent;
  }

  @Override
  public void openDirectory(final String path, final boolean isAdd, final boolean replace) {
    // The path is joined first so that the replace branch looks up the entry for the new path, not
    // for its parent.
    currentPath = PathUtils.join(currentPath, path);
    // A plain open goes to every entry. Skipping entries only record the extra nesting level, so
    // the matching closeDirectory can unwind it.
    if (!replace) {
      for (EditorEntry e: entries) {
        if (e.isSkipping()) {
          e.enterSkipped();
        } else {
          e.getContext().openDirectory(path, isAdd, replace);
        }
      }
    } else {
      // A replaced directory belongs to the entry found for it. Entries before that index are put
      // into skipping for this subtree, and only that entry and later ones see the open. A -1
      // result would fall back to index 0, so every entry would receive it.
      int index = findEntryIndex(currentPath, true);
      if (index == -1) {
        index = 0;
      }
      for (int i = 0; i < entries.size(); i++) {
        EditorEntry e = entries.get(i);
        if (e.isSkipping()) {
          e.enterSkipped();
        } else if (i < index) {
          e.enterSkipped();
        }
      }
      for (int i = index; i < entries.size(); i++) {
        EditorEntry e = entries.get(i);
        if (!e.isSkipping()) {
          e.getContext().openDirectory(path, isAdd, replace);
        }
      }
    }
  }

  @Override
  public void closeDirectory() {
    // Each close pops one path segment, and one skip level on skipping entries. An unbalanced
    // close therefore leaves currentPath and the skip depths wrong.
    currentPath = PathUtils.getParent(currentPath);
    for (EditorEntry e: entries) {
      if (e.isSkipping()) {
        e.leaveSkipped();
      } else {
        e.getContext().closeDirectory();
      }
    }
  }

  @Override
  public void openFile(final String path, boolean isAdd, boolean replace) {
    currentPath = PathUtils.join(currentPath, path);

    // Files are always routed like a replaced directory. For example, with entries r10, r11, r12
    // and an index of 1, r10 enters skipping and only r11 and r12 receive openFile.
    int index = findEntryIndex(currentPath, true);
    if (index == -1) {
      index = 0;
    }
    for (int i = 0; i < entries.size(); i++) {
      EditorEntry e = entries.get(i);
      if (e.isSkipping()) {
        e.enterSkipped();
      } else if (i < index) {
        e.enterSkipped();
      }
    }
    for (int i = index; i < entries.size(); i++) {
      EditorEntry e = entries.get(i);
      if (!e.isSkipping()) {
        e.getContext().openFile(path, isAdd, replace);
      }
    }
  }

  @Override
  public void closeFileEntry() {
    currentPath = PathUtils.getParent(currentPath);
    for (EditorEntry e : entries) {
      if (e.isSkipping()) {
        e.leaveSkipped();
      } else {
        e.getContext().closeFileEntry();
      }
    }
  }

  @Override
  public void deleteEntry(String path) {
    // Only the entry for the deleted path and later ones get the delete. Earlier entries are
    // neither sent it nor moved into skipping.
    int index = findEntryIndex(PathUtils.join(currentPath, path), true);
    for (int i = index; i < entries.size(); i++) {
      EditorEntry e = entries.get(i);
      if (!e.isSkipping()) {
        e.getContext().deleteEntry(path);
      }
    }
  }

  @Override
  public void setCommitId(CommitId commitId) {
    for (EditorEntry e : entries) {
      if (e.isSkipping()) {
        continue;
      }
      e.getContext().setCommitId(commitId);
    }
  }

  @Override
  public void setTreeNode(TreeNode node) {
    // Unlike setCommitId, this also reaches skipping entries from the index onward, giving each of
    // them the node's id.
    int index = findEntryIndex(currentPath, true);
    for (int i = index; i < entries.size(); i++) {
      entries.get(i).getContext().setCommitId(node.getId());
    }
  }

  @Override
  public CommitId getCommitId() {
    // Reads the id held by the entry that owns currentPath; other entries may hold different ids.
    int index = findEntryIndex(this.currentPath, true);
    if (index == -1) {
      return null;
    }
    return entries.get(index).getContext().getCommitId();
  }

  @Override
  public void finishNode() {
    for (EditorEntry e : entries) {
      if (e.isSkipping()) {
        continue;
      }
      e.getContext().finishNode();
    }
  }

  @Override
  public void setBlobContent(byte[] contents, int offset, int contentLength) {
    int index = findEntryIndex(this.currentPath, true);
    // The blob is stored once, and its single id is shared by the owning entry and every later
    // one.
    CommitId commitId = context.insertBlob(contents, offset, contentLength);
    for (int i = index; i < entries.size(); i++) {
      entries.get(i).getContext().setCommitId(commitId);
    }
  }

  @Override
  public void setStreamContent(InputStream contents, long contentLength) {
    int index = findEntryIndex(this.currentPath, true);
    CommitId commitId = context.insertBlob(contents, contentLength);
    for (int i = index; i < entries.size(); i++) {
      entries.get(i).getContext().setCommitId(commitId);
    }
  }

  @Override
  public void setRawPaths(boolean rawPaths) {
    for (EditorEntry e : entries) {
      if (e.isSkipping()) {
        continue;
      }
      e.getContext().setRawPaths(rawPaths);
    }
  }

  @Override
  public boolean isDone() {
    // Only the root has an empty path, so this is true before the first open and again after every
    // open has been closed.
    return currentPath.length() == 0;
  }

  @Override
  public boolean isOpen() {
    // Answers for the first entry that is not skipping; if every entry is skipping, the result is
    // false.
    Log.assertTrue(entries.size() > 0);
    for (EditorEntry e : entries) {
      if (e.isSkipping()) {
        continue;
      }
      return e.getContext().isOpen();
    }
    return false;
  }

  @Override
  public void changeProperty(boolean isDirProperty, String path, String name, String value) throws GitKitException2 {
    // Unlike the other property setters, this looks up the given path rather than currentPath and
    // sends the change to that one entry only.
    int index = findEntryIndex(path, true);
    if (index == -1) {
      throw new GitKitException2("Cannot find log record for property changing operation");
    }
    EditorContext treeEditor = entries.get(index).getContext();
    treeEditor.changeProperty(isDirProperty, path, name, value);
  }

  @Override
  public void setBranchRevision(BranchBinding ref, long parentRevision, String copyFromPath, long copyFromRevision) {
    currentRef = ref;
    // Each entry gets its own revision as the parent revision, so the parentRevision argument is
    // not passed on. currentRef is set first so that later lookups use it.
    for (EditorEntry e : entries) {
      EditorContext treeEditor = e.getContext();
      treeEditor.setBranchRevision(ref, e.getRevision(), copyFromPath, copyFromRevision);
    }
  }

  @Override
  @SneakyThrows
  public void setFileProperty(String path, SVNPropertyValue value) {
    // Properties that PropertiesManager treats as internal are dropped before any lookup. The
    // checked GitKitException2 below escapes unchecked through @SneakyThrows.
    if (!PropertiesManager.isNotInternalProperty(path)) {
      return;
    }
    int index = findEntryIndex(this.currentPath, true);
    if (index == -1) {
      throw new GitKitException2("Cannot find log record for property changing operation");
    }
    for (int i = index; i < entries.size(); i++) {
      EditorContext treeEditor = entries.get(i).getContext();
      treeEditor.setFileProperty(path, value);
    }
  }

  @Override
  @SneakyThrows
  public void setDirProperty(String path, SVNPropertyValue value) {
    if (!PropertiesManager.isNotInternalProperty(path)) {
      return;
    }
    // Uses the same routing as setFileProperty, keyed on currentPath, so the change applies to the
    // directory now open.
    int index = findEntryIndex(this.currentPath, true);
    if (index == -1) {
      throw new GitKitException2("Cannot find log record for property changing operation");
    }
    for (int i = index; i < entries.size(); i++) {
      EditorContext treeEditor = entries.get(i).getContext();
      treeEditor.setDirProperty(path, value);
    }
  }

  @Override
  public void setUnsupported(boolean unsupported) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void finish() {
    // Finishes every entry, skipping ones included.
    for (EditorEntry e : entries) {
      EditorContext treeEditor = e.getContext();
      treeEditor.finish();
    }
  }

  @Override
  public void flush() {
    // Flushes the owning entry and all later ones; earlier entries are left as they are.
    int index = findEntryIndex(this.currentPath, true);
    for (int i = index; i < entries.size(); i++) {
      EditorContext treeEditor = entries.get(i).getContext();
      treeEditor.flush();
    }
  }

  @Override
  public BlobContent getTree() {
    // Returns the tree of the entry that owns currentPath only.
    int index = findEntryIndex(this.currentPath, true);
    EditorContext treeEditor = entries.get(index).getContext();
    return treeEditor.getTree();
  }

  @Override
  public void bindPath(@NotNull BranchBinding ref, long fromRevision) {
    currentRef = ref;
    // Binding a path reactivates every entry and opens the ref on each one at the same revision.
    for (EditorEntry e : entries) {
      e.setActive(true);
      e.getEditor().openRevisionRef(ref, fromRevision);
    }
  }

  @Override
  public void bindCopy(@NotNull BranchBinding ref, @Nullable String copyFromPath, long copyFromRevision) {
    currentRef = ref;
    // currentRef is assigned first because findEntryIndex joins its pattern onto "". This finds
    // the entry that owns the ref root, and only that entry stays active and records the copy.
    int idx = findEntryIndex("", true);
    for (EditorEntry e : entries) {
      e.setActive(false);
    }
    EditorEntry e = entries.get(idx);
    e.setActive(true);
    e.getEditor().addRevisionRef(ref, copyFromPath, copyFromRevision);
  }

  @Override
  public void start() {
    CommitId prevCommit = null;
    for (EditorEntry e : entries) {
      if (e.isSkipping()) {
        continue;
      }
      // If not strict mode, then commit only relevant entries
      if (strict || matchesEntry(currentRef, e)) {
        // The saved merger is put back after this commit, so the override affects this one commit
        // only.
        TreeEditor editor = e.getEditor();
        ListMerger merger = editor.getMerger();
        // Example with entries r10, r11 and r12 all matching: r10 commits with its usual parents,
        // r11's merger returns only r10's commit, and r12's returns only r11's.
        if (prevCommit != null) {
          final ObjectId prevCommitId = CommitId.toObjectId(prevCommit);
          // the previously committed entry becomes the only parent
          editor.setMerger(new ListMerger() {
            @Override
            public List<CommitId> mergeChildren(CommitId thisCommit, CommitId opId, List<CommitId> parents) {
              return Collections.singletonList(CommitId.ofNonZero(prevCommitId));
            }
          });
        }
        editor.commit();
        if (prevCommit != null) {
          editor.setMerger(merger);
        }
        final CommitId commitId = editor.getCommit();
        // An entry that produced no commit leaves prevCommit unchanged, so the next entry chains
        // to the last real commit.
        if (commitId != null) {
          prevCommit = commitId;
        }
      }
    }
  }

  @Override
  public void bind(@NotNull BranchBinding ref) {
    // The ref's pattern is already the full path, so the ref prefix is not added again. An empty
    // pattern maps to entry 0.
    int idx = findEntryIndex(ref.getSvnPattern(), false);
    EditorEntry e = entries.get(idx);
    e.getEditor().closeRevisionRef(ref);
  }

  @Override
  public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
    // Sent to every entry's tree editor directly, with no path routing and no skip checks.
    for (EditorEntry e : entries) {
      TreeEditor editor = e.getEditor();
      editor.changeDirProperty(name, value);
    }
  }

  public void clearEntries() {
    // Clearing does not reset currentPath, currentRef or strict.
    entries.clear();
  }

  public void addEntry(RevisionEntry entry) {
    EditorEntry e = new EditorEntry(this, entry);
    entries.add(e);
  }

  public int entryCount() {
    return entries.size();
  }

  public long[] getRevisions() {
    // Revisions come out in addEntry order, which matches the indexes that findEntryIndex returns.
    long[] revisions = new long[entries.size()];
    for (int i = 0; i < entries.size(); i++) {
      revisions[i] = entries.get(i).getRevision();
    }
    return revisions;
  }

  private boolean matchesEntry(BranchBinding ref, EditorEntry e) {
    String pattern = ref.getSvnPattern();
    // An empty pattern matches every entry.
    if (pattern.length() == 0) {
      return true;
    }
    ChangedPaths changedPaths = e.getEntry().getChangedPaths();
    // An entry matches if one of its changed paths lies under the pattern, or lies above it and is
    // a change that affects children.
    for (String changePath: changedPaths.getPaths()) {
      if (PathUtils.isAncestorPath(changePath, pattern, false)) {
        return true;
      }
      if (PathUtils.isAncestorPath(pattern, changePath, true)) {
        ChangedPath change = changedPaths.get(changePath);
        if (change.affectsChildren()) {
          return true;
        }
      }
    }
    return false;
  }

  @SneakyThrows
  private int findEntryIndex(String path, boolean includeTrunk) {
    // With a single entry every path maps to it, so no ref, lookup or logging is needed; the
    // method returns an index or throws, never -1.
    if (entries.size() == 1) {
      return 0;
    }
    if (includeTrunk) {
      path = PathUtils.join(this.currentRef.getSvnPattern(), path);
    }
    // special case for root
    if (path.length() == 0) {
      return 0;
    }
    // Looks for the newest entry that changed the exact path, then walks up the parents. For
    // example, "trunk/a/b" tries "trunk/a/b", then "trunk/a", then "trunk".
    ChangedPath entry = findLastEntry(path);
    if (entry == null) {
      String ancestorPath = PathUtils.getParent(path);
      do {
        entry = findLastEntry(ancestorPath);
        if (entry != null) {
          break;
        }
        ancestorPath = PathUtils.getParent(ancestorPath);
      } while (ancestorPath.length() > 0);
    }
    // No change in the batch covers the path or its ancestors. Every entry's changes are logged,
    // newest first, before the error is thrown.
    if (entry == null) {
      Logger w = Log.getLogger();
      w.println("Cannot find path "+path+" among log entries:");
      for (int i = entries.size() - 1; i >= 0; i--) {
        RevisionEntry e = entries.get(i).getEntry();
        w.println("r"+e.getRevision());
        ChangedPaths changedPaths = e.getChangedPaths();
        for (String changedPath: changedPaths.getPaths()) {
          ChangedPath cp = changedPaths.get(changedPath);
          StringBuilder builder = new StringBuilder();
          builder.append(cp.getType());
          builder.append(' ');
          builder.append(changedPath);
          if (cp.isCopied()) {
            builder.append(" from ");
            builder.append(cp.getCopyFromPath());
            builder.append(':');
            builder.append(cp.getCopyFromRevision());
          }
          w.println(builder.toString());
        }
        w.println("======");
      }
      throw new GitKitException(ErrorCode.MAYBE_ISSUE4129,
          "Cannot find "+path+" among log entries");
    }
    // The chosen change is mapped to the entry whose revision equals its copy source revision. For
    // example, a source revision of 11 in a batch of r10, r11, r12 gives index 1.
    return indexOfRevision(entry);
  }

  private int indexOfRevision(@NotNull ChangedPath entry) {
    // This is a linear scan; a source revision outside the batch raises InternalError.
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).getRevision() == entry.getCopySourceRevision()) {
        return i;
      }
    }
    throw new InternalError("Change with revision "+entry.getCopySourceRevision()+" is not present among the revisions");
  }

  private ChangedPath findLastEntry(String path) {
    // Scans newest first, so the latest change to the path wins when several entries touched it.
    for (int i = entries.size()-1; i >= 0; i--) {
      RevisionEntry e = entries.get(i).getEntry();
      ChangedPaths changedPaths = e.getChangedPaths();
      ChangedPath entry = changedPaths.get(path);
      if (entry != null) {
        return entry;
      }
    }
    return null;
  }

  @Override
  public void setListener(PropertyRuleSet listener) {
    this.listener = listener;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
    // Also marks each entry's context as unsupported to match. Only entries already added are
    // affected, so this must be called after addEntry.
    for (EditorEntry e : entries) {
      e.getContext().setUnsupported(strict);
    }
  }

  public void setRevisionMappingListener(@NotNull RevisionMappingListener listener) {
    // This setter and the ones below apply only to the entries present now; entries added later do
    // not get the listener.
    for (EditorEntry e : entries) {
      e.getEditor().setRevisionMappingListener(listener);
    }
  }

  public void setChangeListener(@NotNull AtticRefFactory listener) {
    for (EditorEntry e: entries) {
      e.getEditor().setChangeListener(listener);
    }
  }

  public void setFilter(@NotNull EntryFilter filter) {
    for (EditorEntry e: entries) {
      e.getEditor().setFilter(filter);
    }
  }

  public void setRepositoryListener(@Nullable RepositoryListener repositoryListener) {
    for (EditorEntry e: entries) {
      e.getEditor().setRepositoryListener(repositoryListener);
    }
  }

  public void setMetadataProvider(@Nullable RevisionNoteStore metadataProvider) {
    for (EditorEntry e: entries) {
      e.getEditor().setMetadataProvider(metadataProvider);
    }
  }

  public void setMessageRewriter(@NotNull CommitMessageRewriter rewriter) {
    for (EditorEntry e: entries) {
      e.getEditor().setMessageRewriter(rewriter);
    }
  }

  // The batch's steps under the names RepositoryFetcher calls.

  public long[] getGluedRevisions() {
    return getRevisions();
  }

  public void setFirstFetch(boolean firstFetch) {
    // The first fetch runs in strict mode, so start commits every non-skipping entry regardless of
    // currentRef.
    setStrict(firstFetch);
  }

  public void setRevisionFilter(@NotNull RevisionMappingListener listener) {
    setRevisionMappingListener(listener);
  }

  public void setBranchFilter(@NotNull AtticRefFactory listener) {
    setChangeListener(listener);
  }

  public void setPathFilter(@NotNull EntryFilter filter) {
    setFilter(filter);
  }

  public void setLineEndings(@Nullable RepositoryListener repositoryListener) {
    setRepositoryListener(repositoryListener);
  }

  public void setIgnoreRules(@Nullable RevisionNoteStore metadataProvider) {
    setMetadataProvider(metadataProvider);
  }

  public void setFetchOptions(@NotNull CommitMessageRewriter rewriter) {
    setMessageRewriter(rewriter);
  }
}
