package org.tmatesoft.translator.listener;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A handle for export stage notifications.
 */
public interface TranslationListener {

  /**
   * An empty listener, which does nothing.
   */
  TranslationListener EMPTY = new EmptyTranslationListener();

  /**
   * Called when a file has been processed.
   * @param sourceFile the original file
   */
  void onFileProcessed(@NotNull File sourceFile);

  /**
   * Called when a file is filtered out. The collection holds the names of what caused the
   * filtering; the implementing class calls this parameter rules rather than revisions.
   */
  void onFileFiltered(@NotNull File sourceFile, Collection<String> revisions);

  /**
   * Called when a file has failed to be fully processed.
   * @param sourceFile the original file
   * @param error the error
   */
  void onFileError(@NotNull File sourceFile, @NotNull TranslatorException error);

  /**
   * Called when a repository translation is started.
   * @param location the location
   */
  void onRepositoryStarted(@NotNull TranslationLocation location);

  /**
   * Called when a repository paths are determined.
   * @param location the location
   * @param paths paths
   */
  void onRepositoryPaths(@NotNull TranslationLocation location, @NotNull List<String> paths);

  /**
   * Called when a repository revision range to be processed is determined.
   * @param location the location
   * @param startRev start revision
   * @param endRev end revision
   */
  void onRevisionRange(@NotNull TranslationLocation location, long startRev, long endRev);

  /**
   * Called when a commit was mapped to its SVN counterpart during a repository translation.
   * @param location the location
   * @param revision the SVN revision
   * @param commit the corresponding Git commit
   */
  void onCommitMapped(@NotNull TranslationLocation location, @NotNull Ref2 revision, @NotNull CommitId commit);

  /**
   * Called when a repository translation is finished.
   * @param location the location
   */
  void onRepositoryFinished(@NotNull TranslationLocation location);

  /**
   * @param location the location
   * @param paths paths
   */
  void onRepositoryRemoved(@NotNull TranslationLocation location, @NotNull List<String> paths);

  /**
   * Called when a branch started.
   * @param location the location
   * @param branch branch
   */
  void onBranchStarted(@NotNull TranslationLocation location, @NotNull String branch);

  /**
   * Called when a branch was exported to Git.
   * @param location the location
   * @param branch branch
   */
  void onBranchExported(@NotNull TranslationLocation location, @NotNull String branch, boolean first, boolean updated, File dir, boolean created);

  /**
   * Called when a branch finished.
   * @param location the location
   * @param branch branch
   */
  void onBranchFinished(@NotNull TranslationLocation location, @NotNull String branch);
}
