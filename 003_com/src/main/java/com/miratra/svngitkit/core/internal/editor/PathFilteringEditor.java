/*
 * Forwards one SVN editor drive to a list of editors while cutting it down to the branches and
 * paths that matter. Directory calls made outside any branch are matched against BranchSpec; on a
 * match that branch becomes currentRoot and the editors get openTarget, and when the branch's own
 * directory closes at depth zero, flush resets currentRoot. Inside a branch, currentPath follows
 * every add, open and close, and CompositePathFilter decides exclusion; an excluded directory or
 * file puts the filter into a skipping state that suppresses calls until the matching close.
 * Opening calls go to editors in the order added, while closing calls go to closingEditors, whose
 * order insertEditor can change.
 */
package com.miratra.svngitkit.core.internal.editor;

import lombok.SneakyThrows;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.ChangeAction;
import com.miratra.svngitkit.core.commit.Counter;
import com.miratra.svngitkit.core.commit.SyncListener;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PathFilteringEditor implements SvnEditor {

  /**
   * Both lists hold the same editors; only their order can differ, and that order is set by
   * addEditor and insertEditor.
   */
  private final List editors;
  private final List closingEditors;
  private final CompositePathFilter filter;
  private final SvnSession session;
  private final SyncListener tracker;
  private Counter reporter;
  /**
   * Stays at -1 until the first insertEditor after an addEditor, then holds the slot in
   * closingEditors where inserted editors go.
   */
  private int insertIndex;
  /**
   * Branch being received, or null while the drive is outside any branch; most calls then only
   * report to the tracker and return.
   */
  private Branch currentRoot;
  /**
   * Number of directories forwarded below the branch directory; closeDir at zero means the branch
   * directory itself is closing.
   */
  private int depth;
  private final BranchSpec nodeLookup;
  private boolean rootOpened;
  /**
   * Path relative to currentRoot, built from base names; it starts empty at openTarget and goes
   * back to empty at flush and skipEntry.
   */
  private String currentPath;
  private long revision;
  /**
   * Opened lazily by getRepository and closed in finish.
   */
  private SVNRepository repository;
  /**
   * Revision at which deleteEntry asks the repository for a node's kind; set only through
   * setBaseRevision.
   */
  private long baseRevision;

  public PathFilteringEditor(final SvnSession session, final BranchSpec nodeIndex, final SyncListener tracker, final Counter counter) {

    this.session = session;
    this.tracker = tracker;

    this.editors = new ArrayList();
    this.closingEditors = new ArrayList();
    this.nodeLookup = nodeIndex;
    this.currentRoot = null;
    this.depth = 0;
    this.insertIndex = -1;
    this.rootOpened = false;
    this.filter = new CompositePathFilter();
    this.reporter = counter;

  }

  @Override
  public void openTarget(Branch root, String relPath, long baseRevision) {
    // Starting a branch resets depth and currentPath, so paths are built relative to the branch
    // from here.
    tracker.onFinish();
    this.currentRoot = root;
    this.depth = 0;
    this.currentPath = "";
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.openTarget(root, relPath, baseRevision);
    }
  }

  @Override
  public void openTarget(Branch root, long baseRevision) {
    tracker.onFinish();
    this.currentRoot = root;
    this.depth = 0;
    this.currentPath = "";
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.openTarget(root, baseRevision);
    }
  }

  @Override
  public void flush() {
    // Closing-order editors flush first; the branch state is cleared afterwards.
    tracker.onFinish();
    for (Iterator iter = this.closingEditors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.flush();
    }
    this.currentPath = "";
    this.currentRoot = null;
  }

  @Override
  public void skipEntry(Branch root) {
    // The whole branch is handed to the editors as skipped, and the drive returns to being outside
    // any branch.
    tracker.onFinish();
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.skipEntry(root);
    }

    this.currentPath = "";
    this.currentRoot = null;
  }

  @Override
  public void targetRevision(long revision) {
    tracker.onFinish();
    this.revision = revision;
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.targetRevision(revision);
    }
  }

  @Override
  public void openRoot(long revision) {
    tracker.onFinish();


    // Nothing happens unless the repository root itself maps to a branch.
    Branch rootBranch = this.nodeLookup.findBranch("");
    if (rootBranch == null)
      return;

    // The first openRoot opens the branch as if newly added with no copy source; later ones open
    // it at the given revision. setRootOpened can change which form comes next.
    if (!this.rootOpened) {
      this.rootOpened = true;
      openTarget(rootBranch, null, -1);
    } else {
      openTarget(rootBranch, revision);
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.openRoot(revision);
    }

  }

  @Override
  @SneakyThrows
  public void deleteEntry(String relPath, long revision) {
    tracker.onFinish();
    // The event is reported before any filtering; the boolean tells the tracker whether the drive
    // is inside a branch.
    tracker.onRevision(this.revision, relPath, this.currentRoot != null, ChangeAction.NODE_DELETED, this.reporter.getValue());

    if (this.filter.isSkipping()) {
      return;
    }

    if (this.currentRoot != null) {

      String path = PathUtils.join(this.currentPath, PathUtils.getBaseName(relPath));
      if (this.filter.isDirectoryExcluded(this.currentRoot, path, false)) {
        return;
      }

      // The repository is queried only when a file filter matches, so a directory whose name
      // matches a file pattern is still deleted.
      if (this.filter.isFileExcluded(this.currentRoot, path, false) && checkNodeKind(relPath, this.baseRevision) == SVNNodeKind.FILE) {
        return;
      }
    }

    // Outside any branch, deleting a path that maps to a branch turns into skipEntry for that
    // branch, and the editors never get deleteEntry for it.
    if (this.currentRoot == null) {
      Branch root = this.nodeLookup.findBranch(relPath);
      if (root != null) {
        skipEntry(root);
      }

      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.deleteEntry(relPath, revision);
    }
  }

  @Override
  public void absentDir(String relPath) {
    Log.getLogger().debug("Absent dir: " + relPath);
    tracker.onFinish();
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.absentDir(relPath);
    }
  }

  @Override
  public void absentFile(String relPath) {
    Log.getLogger().debug("Absent file: " + relPath);
    tracker.onFinish();
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.absentFile(relPath);
    }
  }

  @Override
  public void addDir(String relPath, String copyPath, long copyRevision) {
    tracker.onFinish();
    // Outside a branch the branch directory itself is not forwarded as addDir; openTarget with the
    // copy source stands for it, and depth restarts at zero.
    if (this.currentRoot == null) {

      Branch root = this.nodeLookup.findBranch(relPath);
      this.tracker.onRevision(this.revision, relPath, root != null, ChangeAction.ADD_DIRECTORY_NODE, this.reporter.getValue());
      if (root != null) {
        openTarget(root, copyPath, copyRevision);
        this.depth = 0;
      }

      return;
    }
    if (copyPath != null) {
      Log.getLogger().debug("addDir is called with path=" + relPath + ", copyFromPath=" + copyPath + ", copyFromRevision=" + copyRevision);
    }
    // The path is extended before the skip check so that closeDir's getParent stays balanced for
    // skipped directories too.
    this.currentPath = PathUtils.join(this.currentPath, PathUtils.getBaseName(relPath));

    // Once skipping, each nested directory enters the skipped state again, so every nested close
    // has its own leaveSkipped.
    if (this.filter.isSkipping() || this.filter.isDirectoryExcluded(this.currentRoot, this.currentPath, false)) {
      this.filter.enterSkipped();
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.addDir(relPath, copyPath, copyRevision);
    }

    // Only forwarded directories count toward depth; skipped ones are tracked by the filter
    // instead.
    this.depth += 1;
  }

  @Override
  public void openDir(String relPath, long baseRevision) {
    tracker.onFinish();
    if (this.currentRoot == null) {

      // As in addDir, the branch directory is turned into openTarget and is never forwarded as
      // openDir.
      Branch root = this.nodeLookup.findBranch(relPath);
      this.tracker.onRevision(this.revision, relPath, root != null, ChangeAction.OPEN_DIRECTORY_NODE, this.reporter.getValue());
      if (root != null) {
        openTarget(root, baseRevision);
        this.depth = 0;
      }

      return;
    }

    this.currentPath = PathUtils.join(this.currentPath, PathUtils.getBaseName(relPath));

    if (this.filter.isSkipping() || this.filter.isDirectoryExcluded(this.currentRoot, this.currentPath, false)) {
      this.filter.enterSkipped();
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.openDir(relPath, baseRevision);
    }

    this.depth += 1;
  }

  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) {
    tracker.onFinish();
    if (this.currentRoot == null) {
      return;
    }

    if (this.filter.isSkipping()) {
      return;
    }

    // Property names that PathFilter always includes bypass the file exclusion test on the current
    // directory path.
    if (!PathFilter.isAlwaysIncluded(name) && this.filter.isFileExcluded(this.currentRoot, this.currentPath, false)) {
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.changeDirProperty(name, value);
    }
  }

  @Override
  public void closeDir() {
    tracker.onFinish();
    if (this.currentRoot == null) {
      return;
    }

    // The path is popped before the skip check, mirroring addDir and openDir.
    this.currentPath = PathUtils.getParent(this.currentPath);

    if (this.filter.isSkipping()) {
      this.filter.leaveSkipped();
      return;
    }

    // At depth zero the branch directory is closing, so the editors get flush instead of closeDir,
    // which also clears currentRoot.
    if (this.depth == 0) {
      flush();
    } else {

      for (Iterator iter = this.closingEditors.iterator(); iter.hasNext(); ) {
        SvnEditor editor = (SvnEditor)iter.next();
        editor.closeDir();
      }
      this.depth -= 1;
    }
  }

  @Override
  public void addFile(String relPath, String copyPath, long copyRevision) {
    tracker.onFinish();
    // The add is reported even outside any branch, before being ignored there.
    tracker.onRevision(this.revision, relPath, this.currentRoot != null, ChangeAction.ADD_FILE_NODE, this.reporter.getValue());

    if (this.currentRoot == null) {
      return;
    }

    this.currentPath = PathUtils.join(this.currentPath, PathUtils.getBaseName(relPath));
    if (this.filter.isSkipping() || this.filter.isFileExcluded(this.currentRoot, this.currentPath, true)) {
      this.filter.enterSkipped();
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.addFile(relPath, copyPath, copyRevision);
    }
  }

  @Override
  public void openFile(String relPath, long baseRevision) {
    tracker.onFinish();
    tracker.onRevision(this.revision, relPath, this.currentRoot != null, ChangeAction.OPEN_FILE_NODE, this.reporter.getValue());
    if (this.currentRoot == null) {
      return;
    }

    this.currentPath = PathUtils.join(this.currentPath, PathUtils.getBaseName(relPath));
    if (this.filter.isSkipping() || this.filter.isFileExcluded(this.currentRoot, this.currentPath, true)) {
      this.filter.enterSkipped();
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.openFile(relPath, baseRevision);
    }
  }

  @Override
  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    tracker.onFinish();
    tracker.onRevision(this.revision, path, this.currentRoot != null, ChangeAction.CHANGE_PROPERTIES, this.reporter.getValue());
    if (this.currentRoot == null) {
      return;
    }

    // There is no per-file filter test here, because an excluded file already put the filter into
    // skipping in addFile or openFile.
    if (this.filter.isSkipping()) {
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.changeFileProperty(path, name, value);
    }
  }

  @Override
  public void closeFile(String relPath, String textChecksum) {
    tracker.onFinish();
    if (this.currentRoot == null) {
      return;
    }

    // Pops the file name pushed by addFile or openFile, before the skip check so skipped files
    // stay balanced.
    this.currentPath = PathUtils.getParent(this.currentPath);

    if (this.filter.isSkipping()) {
      this.filter.leaveSkipped();
      return;
    }

    for (Iterator iter = this.closingEditors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.closeFile(relPath, textChecksum);
    }
  }

  @Override
  public SVNCommitInfo closeEdit() {
    tracker.onFinish();
    SVNCommitInfo result = null;
    // When several editors return commit info, the last non-null one in closing order wins.
    for (Iterator iter = this.closingEditors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      SVNCommitInfo commitInfo = editor.closeEdit();
      if (commitInfo != null) {
        result = commitInfo;
      }
    }

    return result;
  }

  @Override
  public void abortEdit() {
    tracker.onFinish();
    // Abort goes to every editor whatever the branch or filter state.
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.abortEdit();
    }
  }

  @Override
  public void applyTextDelta(String path, String baseChecksum) {
    tracker.onFinish();
    tracker.onRevision(this.revision, path, this.currentRoot != null, ChangeAction.RECEIVE_DELTA, this.reporter.getValue());
    if (this.currentRoot == null) {
      return;
    }

    if (this.filter.isSkipping()) {
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.applyTextDelta(path, baseChecksum);
    }
  }

  @Override
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    tracker.onFinish();
    OutputStream result = null;
    if (this.currentRoot == null) {
      return null;
    }

    if (this.filter.isSkipping()) {
      return null;
    }

    // Every editor receives the window, but only the last non-null stream is returned to the
    // caller.
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      OutputStream stream = editor.textDeltaChunk(path, diffWindow);
      if (stream != null) {
        result = stream;
      }
    }

    return result;
  }

  @Override
  public void textDeltaEnd(String path) {
    tracker.onFinish();
    if (this.currentRoot == null) {
      return;
    }

    if (this.filter.isSkipping()) {
      return;
    }

    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.textDeltaEnd(path);
    }
  }

  @Override
  public void finish() {
    // Finish goes to every editor, then any repository session opened for node-kind checks is
    // closed.
    for (Iterator iter = this.editors.iterator(); iter.hasNext(); ) {
      SvnEditor editor = (SvnEditor)iter.next();
      editor.finish();
    }

    if (this.repository != null)
      this.repository.closeSession();
  }

  public void setRootOpened(boolean opened) {
    // Lets a caller decide whether the next openRoot opens the root branch as new or at a
    // revision.
    this.rootOpened = opened;
  }

  public Branch getCurrentRoot() {
    return this.currentRoot;
  }

  public String getCurrentPath() {
    return this.currentPath;
  }

  public boolean addFilter(PathFilter filter) {
    return this.filter.addFilter(filter);
  }

  public CompositePathFilter getFilter() {
    return this.filter;
  }

  public void addEditor(SvnEditor editor) {
    this.editors.add(editor);
    this.closingEditors.add(editor);
    // Resetting the index means the next insertEditor goes just before this newly added editor.
    this.insertIndex = -1;
  }

  // Inserted editors are closed before the last editor added so far.
  public void insertEditor(SvnEditor editor) {
    this.editors.add(editor);
    if (this.closingEditors.size() == 0) {
      this.closingEditors.add(editor);
    } else {

      if (this.insertIndex == -1) {
        // Example: with closing order [A, B], inserting C sets the index to 1 and gives [A, C, B];
        // inserting D then gives [A, D, C, B].
        this.insertIndex = (this.closingEditors.size() - 1);
      }

      this.closingEditors.add(this.insertIndex, editor);
    }
  }

  private SVNRepository getRepository() {
    if (this.repository == null)
    {
      // Opened on first use and reused for every later node-kind check.
      this.repository = this.session.openRepository();
    }
    return this.repository;
  }

  private SVNNodeKind checkNodeKind(String relPath, long rev) throws SVNException {
    // Asks SVNKit whether relPath exists at rev and what kind it is; SVNException reaches
    // deleteEntry's caller through its SneakyThrows annotation.
    return getRepository().checkPath(relPath, rev);
  }

  public void setBaseRevision(long baseRevision) {
    this.baseRevision = baseRevision;
  }
}
