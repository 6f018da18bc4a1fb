/*
 * Forwards every DeltaEditor call to a delegate and rewrites copy-from paths so they are relative
 * to urlPrefix. bindCopy, addDir and addFile check with Log.assertTrue that a non-null copy source
 * lies under the prefix, then pass on PathUtils.relativize(urlPrefix, path) instead. A null copy
 * source passes unchanged. The ref-binding calls map onto the delegate's revision-ref methods,
 * start onto commit and finish onto finishEdit, and every other call passes through untouched.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class UrlPrefixEditor implements DeltaEditor {

  /**
   * Prefix under which every copy source must fall; target paths such as relpath are not
   * rewritten.
   */
  private final String urlPrefix;
  private final DeltaEditor delegate;

  public UrlPrefixEditor(DeltaEditor delegate, String urlPrefix) {
    this.urlPrefix = urlPrefix;
    this.delegate = delegate;
  }

  @Override
  public void bindCopy(@NotNull BranchBinding ref, @Nullable String copyFromRelpath, long copyFromRevision) {
    // Only copies carry a source path to rewrite. For example, with prefix "repo", a source of
    // "repo/trunk/lib" is checked and relativized before addRevisionRef sees it.
    if (copyFromRelpath != null) {
      Log.assertTrue(PathUtils.isAncestorPath(copyFromRelpath, urlPrefix, false),
          "Copy-from path "+copyFromRelpath+" is not a child of an url prefix "+urlPrefix);
      copyFromRelpath = PathUtils.relativize(urlPrefix, copyFromRelpath);
    }
    delegate.addRevisionRef(ref, copyFromRelpath, copyFromRevision);
  }

  @Override
  public void bindPath(@NotNull BranchBinding ref, long fromRevision) {
    // Binding a path carries no copy source, so there is nothing to rewrite.
    delegate.openRevisionRef(ref, fromRevision);
  }

  @Override
  public void start() {
    delegate.commit();
  }

  @Override
  public void bind(@NotNull BranchBinding ref) {
    delegate.closeRevisionRef(ref);
  }

  @Override
  public void targetRevision(long revision) {
    delegate.targetRevision(revision);
  }

  @Override
  public void openRoot(long revision) {
    delegate.openRoot(revision);
  }

  @Override
  public void deleteEntry(@NotNull String relpath, long revision) {
    delegate.deleteEntry(relpath, revision);
  }

  @Override
  public void absentDir(@NotNull String relpath) {
    delegate.absentDir(relpath);
  }

  @Override
  public void absentFile(@NotNull String relpath) {
    delegate.absentFile(relpath);
  }

  @Override
  public void addDir(@NotNull String relpath, @Nullable String copyFromRelpath, long copyFromRevision) {
    // Uses the same rewrite as bindCopy, so directory copies and ref copies handle their sources
    // the same way.
    if (copyFromRelpath != null) {
      Log.assertTrue(PathUtils.isAncestorPath(copyFromRelpath, urlPrefix, false),
          "Copy-from path "+copyFromRelpath+" is not a child of an url prefix "+urlPrefix);
      copyFromRelpath = PathUtils.relativize(urlPrefix, copyFromRelpath);
    }
    delegate.addDir(relpath, copyFromRelpath, copyFromRevision);
  }

  @Override
  public void openDir(@NotNull String relpath, long revision) {
    // Opening a directory carries no copy source, so its path passes through as given.
    delegate.openDir(relpath, revision);
  }

  @Override
  public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
    delegate.changeDirProperty(name, value);
  }

  @Override
  public void closeDir() {
    delegate.closeDir();
  }

  @Override
  public void addFile(@NotNull String relpath, @Nullable String copyFromRelpath, long copyFromRevision) {
    // Files follow the same rule, and the copy-from revision is passed through unchanged in all
    // three cases.
    if (copyFromRelpath != null) {
      Log.assertTrue(PathUtils.isAncestorPath(copyFromRelpath, urlPrefix, false),
          "Copy-from path "+copyFromRelpath+" is not a child of an url prefix "+urlPrefix);
      copyFromRelpath = PathUtils.relativize(urlPrefix, copyFromRelpath);
    }
    delegate.addFile(relpath, copyFromRelpath, copyFromRevision);
  }

  @Override
  public void openFile(@NotNull String relpath, long revision) {
    delegate.openFile(relpath, revision);
  }

  @Override
  public void changeFileProperty(@NotNull String relpath, @NotNull String name, SVNPropertyValue value) {
    delegate.changeFileProperty(relpath, name, value);
  }

  @Override
  public void closeFile(@NotNull String relpath, @Nullable String textChecksum) {
    delegate.closeFile(relpath, textChecksum);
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
  public void applyTextDelta(@NotNull String relpath, String baseChecksum) {
    delegate.applyTextDelta(relpath, baseChecksum);
  }

  @Override
  public OutputStream textDeltaChunk(@NotNull String relpath, @NotNull SVNDiffWindow diffWindow) {
    return delegate.textDeltaChunk(relpath, diffWindow);
  }

  @Override
  public void textDeltaEnd(@NotNull String relpath) {
    delegate.textDeltaEnd(relpath);
  }

  @Override
  public void finish() {
    // finish ends the edit through finishEdit; closeEdit and abortEdit remain separate
    // pass-throughs.
    delegate.finishEdit();
  }
}
