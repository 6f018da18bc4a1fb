/*
 * Wraps a DeltaEditor and forwards every call. The ref-binding calls are mapped onto the
 * delegate's revision-ref methods, and start and finish onto commit and finishEdit. Only openRoot
 * and openDir have their revision filtered: mapRevision keeps it for paths under filterPrefix or
 * recorded through includePath or includeDirPath, and replaces it with -1 otherwise. setBasePath,
 * setRawPaths and setFilterPrefix shape that check, so they must be set before the directories are
 * opened.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PathFilterEditor implements DeltaEditor {
  private final DeltaEditor delegate;
  /**
   * Holds parent paths, not the paths passed in, and is compared against the remapped path in
   * mapRevision.
   */
  private final Set<String> includedPaths;
  private String basePath;
  private boolean rawPaths;
  private String filterPrefix;

  public PathFilterEditor(DeltaEditor delegate) {
    this.delegate = delegate;
    this.includedPaths = new HashSet<>();
  }

  /**
   * Records the parent of the given path, so including "trunk/src/A.java" lets "trunk/src" keep
   * its revision.
   */
  public void includePath(String dir) {
    this.includedPaths.add(PathUtils.getParent(dir));
  }

  /**
   * Also stores the parent, so passing "trunk/src" includes "trunk", not "trunk/src" itself.
   */
  public void includeDirPath(String dir) {
    this.includedPaths.add(PathUtils.getParent(dir));
  }

  @Override
  public void bindCopy(@NotNull BranchBinding ref, @Nullable String copyFromRelpath, long copyFromRevision) {
    // The copy-from path is passed on as given; nothing is rewritten here.
    delegate.addRevisionRef(ref, copyFromRelpath, copyFromRevision);
  }

  @Override
  public void closeDir() {
    delegate.closeDir();
  }

  @Override
  public OutputStream textDeltaChunk(@NotNull String relpath, @NotNull SVNDiffWindow diffWindow) {
    return delegate.textDeltaChunk(relpath, diffWindow);
  }

  @Override
  public void closeFile(@NotNull String relpath, @Nullable String textChecksum) {
    delegate.closeFile(relpath, textChecksum);
  }

  @Override
  public void deleteEntry(@NotNull String relpath, long revision) {
    delegate.deleteEntry(relpath, revision);
  }

  @Override
  public void absentFile(@NotNull String relpath) {
    delegate.absentFile(relpath);
  }

  @Override
  public void changeFileProperty(@NotNull String relpath, @NotNull String name, @Nullable SVNPropertyValue value) {
    delegate.changeFileProperty(relpath, name, value);
  }

  @Override
  public void openDir(@NotNull String relpath, long revision) {
    // Directories get the filtered revision, so a directory outside the filter is opened with -1.
    delegate.openDir(relpath, mapRevision(relpath, revision));
  }

  @Override
  public SVNCommitInfo closeEdit() {
    return delegate.closeEdit();
  }

  @Override
  public void openFile(@NotNull String relpath, long revision) {
    // Files keep their revision; only directories and the root are filtered.
    delegate.openFile(relpath, revision);
  }

  @Override
  public void targetRevision(long revision) {
    delegate.targetRevision(revision);
  }

  @Override
  public void bind(@NotNull BranchBinding ref) {
    delegate.closeRevisionRef(ref);
  }

  @Override
  public void textDeltaEnd(@NotNull String relpath) {
    delegate.textDeltaEnd(relpath);
  }

  @Override
  public void bindPath(@NotNull BranchBinding ref, long fromRevision) {
    delegate.openRevisionRef(ref, fromRevision);
  }

  @Override
  public void openRoot(long revision) {
    // The root is checked as "", which after joining is basePath itself.
    delegate.openRoot(mapRevision("", revision));
  }

  @Override
  public void start() {
    delegate.commit();
  }

  @Override
  public void addFile(@NotNull String relpath, @Nullable String copyFromRelpath, long copyFromRevision) {
    delegate.addFile(relpath, copyFromRelpath, copyFromRevision);
  }

  @Override
  public void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) {
    delegate.changeDirProperty(name, value);
  }

  @Override
  public void finish() {
    delegate.finishEdit();
  }

  @Override
  public void applyTextDelta(@NotNull String relpath, @Nullable String baseChecksum) {
    delegate.applyTextDelta(relpath, baseChecksum);
  }

  @Override
  public void absentDir(@NotNull String path) {
    delegate.absentDir(path);
  }

  @Override
  public void abortEdit() {
    delegate.abortEdit();
  }

  @Override
  public void addDir(@NotNull String relpath, @Nullable String copyFromRelpath, long copyFromRevision) {
    delegate.addDir(relpath, copyFromRelpath, copyFromRevision);
  }

  // Keeps the revision only for paths under the filter prefix or explicitly included paths, otherwise -1
  private long mapRevision(String path, long revision) {
    // With rawPaths the path is used as given; otherwise it is joined onto basePath, with a null
    // base counting as "". For example, base "trunk" and path "src" give "trunk/src".
    String remapped = rawPaths ? path : PathUtils.join(basePath == null ? "" : basePath, path);
    // A null filterPrefix skips this check. A path under the prefix keeps whatever revision it
    // came with, even -1.
    if (filterPrefix != null && PathUtils.isAncestorPath(remapped, filterPrefix, false)) {
      return revision;
    }
    // Otherwise -1 stays -1, and any other revision survives only if the remapped path was
    // included. For example, with "trunk/src" included and base "trunk", openDir("src", 7) passes
    // 7 on and openDir("lib", 7) passes -1.
    return revision != -1 && this.includedPaths.contains(remapped) ? revision : -1;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public void setRawPaths(boolean rawPaths) {
    this.rawPaths = rawPaths;
  }

  public void setFilterPrefix(String filterPrefix) {
    this.filterPrefix = filterPrefix;
  }
}
