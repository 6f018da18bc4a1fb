/*
 * Adapts a wrapped ISVNEditor to the DeltaEditor interface by passing each tree, property and
 * text-delta call straight through. Among the ref-binding calls, only bindPath has an effect: it
 * turns a ref into the chain of openDir calls for its path. bindCopy, bind, start and finish do
 * nothing, so ending the edit is left to closeEdit or abortEdit.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class DelegatingEditor implements DeltaEditor, ISVNEditor {

  private final ISVNEditor delegate;

  public DelegatingEditor(ISVNEditor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void bindCopy(@NotNull BranchBinding ref, @Nullable String copyFromRelpath, long copyFromRevision) {
    // not forwarded to the SVN editor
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
    delegate.addDir(relpath, copyFromRelpath, copyFromRevision);
  }

  @Override
  public void openDir(@NotNull String relpath, long revision) {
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
  public void bindPath(@NotNull BranchBinding ref, long revision) {
    // opens every parent directory of the ref path, then the ref directory itself
    String pattern = ref.getSvnPattern();
    // Starting at 1 keeps a leading slash from opening an empty path. For example, "a/b/c" opens
    // "a", then "a/b", and the final call opens "a/b/c", all at the same revision.
    for (int i = 1; i < pattern.length(); i++) {
      if (pattern.charAt(i) == '/') {
        openDir(pattern.substring(0, i), revision);
      }
    }
    openDir(pattern, revision);
  }

  /**
   * Unbinding a ref sends nothing, so directories opened by bindPath are not closed here.
   */
  @Override
  public void bind(@NotNull BranchBinding ref) {

  }

  /**
   * start and finish are no-ops too, so no commit or finish step reaches the delegate.
   */
  @Override
  public void start() {

  }

  @Override
  public void finish() {

  }

  /**
   * Returns the same editor that was passed to the constructor.
   */
  public ISVNEditor getDelegate() {
    return delegate;
  }
}
