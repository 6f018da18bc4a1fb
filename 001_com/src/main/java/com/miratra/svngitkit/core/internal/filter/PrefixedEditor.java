/*
 * Forwards DeltaEditor calls to a delegate with every path shifted under a fixed prefix, so an
 * edit rooted at "" lands below that prefix in the delegate's tree. openRoot opens each prefix
 * directory on the delegate. A registered PathOverride, added directly or through addChange, opens
 * its segment in place of the plain openDir. closeEdit closes as many directories as the prefix
 * has segments before closing the edit. Property names, checksums and revisions pass through
 * unchanged. The bind, start and finish methods map onto differently named delegate calls.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PrefixedEditor implements DeltaEditor {
  private final String prefix;
  private final DeltaEditor delegate;
  /**
   * Computed once from the prefix; closeEdit issues exactly this many closeDir calls.
   */
  private final int dirDepth;
  /**
   * Keyed by path, so registering a second override with the same path replaces the first.
   */
  private final Map<String, PathOverride> overrides;

  public PrefixedEditor(DeltaEditor delegate, String prefix) {
    this.delegate = delegate;
    this.prefix = prefix;
    this.dirDepth = PathUtils.countSegments(prefix);
    overrides = new HashMap<String, PathOverride>();
  }

  public void addOverride(PathOverride rewriter) {
    overrides.put(rewriter.getPath(), rewriter);
  }

  @Override
  public void bindCopy(@NotNull BranchBinding binding, @Nullable String revision, long replayedRevision) {
    // The string parameter named revision is treated as a path and joined to the prefix; null
    // stays null. binding and replayedRevision pass through unchanged.
    delegate.addEntry(binding, revision == null ? null : PathUtils.join(prefix, revision), replayedRevision);
  }

  @Override
  public void bindPath(@NotNull BranchBinding branchBinding, long replayedRevision) {
    delegate.openEntry(branchBinding, replayedRevision);
  }

  @Override
  public void start() {
    delegate.finishRoot();
  }

  @Override
  public void bind(@NotNull BranchBinding branchBinding) {
    delegate.setLocation(branchBinding);
  }

  @Override
  public void targetRevision(long revision) {
    delegate.targetRevision(revision);
  }

  @Override
  public void openRoot(long revision) {
    // The delegate's root is opened before any prefix directory, so the prefix directories open
    // beneath it.
    delegate.openRoot(revision);
    // open the prefix directories; a registered override opens its own directory
    for (String seg : PathUtils.segmentsFrom(prefix, 1, true)) {
      // Overrides are looked up by the segment string itself, so one must be registered under
      // exactly that string to take effect.
      PathOverride r = overrides.get(seg);
      if (r == null) {
        delegate.openDir(seg, revision);
      } else {
        r.open(delegate, revision);
      }
    }
  }

  @Override
  public void deleteEntry(@NotNull String path, long revision) {
    delegate.deleteEntry(PathUtils.join(prefix, path), revision);
  }

  @Override
  public void absentDir(@NotNull String path) {
    delegate.absentDir(PathUtils.join(prefix, path));
  }

  @Override
  public void absentFile(@NotNull String path) {
    delegate.absentFile(PathUtils.join(prefix, path));
  }

  @Override
  public void addDir(@NotNull String path, @Nullable String pathRef, long pathRev) {
    // A non-null copy source is shifted under the same prefix as the target path.
    delegate.addDir(PathUtils.join(prefix, path), pathRef == null ? null : PathUtils.join(prefix, pathRef), pathRev);
  }

  @Override
  public void openDir(@NotNull String path, long pathRev) {
    delegate.openDir(PathUtils.join(prefix, path), pathRev);
  }

  @Override
  public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
    // Directory property changes carry no path, so nothing is prefixed; they apply to whichever
    // directory the delegate has open.
    delegate.changeDirProperty(name, value);
  }

  @Override
  public void closeDir() {
    delegate.closeDir();
  }

  @Override
  public void addFile(@NotNull String path, @Nullable String pathRef, long pathRev) {
    delegate.addFile(PathUtils.join(prefix, path), pathRef == null ? null : PathUtils.join(prefix, pathRef), pathRev);
  }

  @Override
  public void openFile(@NotNull String path, long pathRev) {
    delegate.openFile(PathUtils.join(prefix, path), pathRev);
  }

  @Override
  public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
    delegate.changeFileProperty(PathUtils.join(prefix, path), name, value);
  }

  @Override
  public void closeFile(@NotNull String path, @Nullable String checksum) {
    delegate.closeFile(PathUtils.join(prefix, path), checksum);
  }

  @Override
  public SVNCommitInfo closeEdit() {
    // close the directories opened for the prefix
    for (int i = 0; i < dirDepth; i++) {
      delegate.closeDir();
    }
    return delegate.closeEdit();
  }

  @Override
  public void abortEdit() {
    delegate.abortEdit();
  }

  @Override
  public void applyTextDelta(@NotNull String path, String baseMessage) {
    // Only the path is prefixed; the base checksum passes through unchanged.
    delegate.applyTextDelta(PathUtils.join(prefix, path), baseMessage);
  }

  @Override
  public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow v) {
    return delegate.textDeltaChunk(PathUtils.join(prefix, path), v);
  }

  @Override
  public void textDeltaEnd(@NotNull String path) {
    delegate.textDeltaEnd(PathUtils.join(prefix, path));
  }

  @Override
  public void finish() {
    delegate.flush();
  }

  /**
   * Registers a changed node (such as an internal.ChangedPath added with kind 'A') as the override
   * of its prefix directory: it is replayed on the delegate instead of the plain openDir.
   */
  public void addChange(final EditNode change) {
    addOverride(new PathOverride() {
      @Override
      public String getPath() {
        return change.getPath();
      }

      @Override
      public void open(DeltaEditor delegate, long revision) {
        // The change replays itself on the delegate and revision that openRoot passes to the
        // override.
        change.visit(delegate, revision);
      }
    });
  }
}
