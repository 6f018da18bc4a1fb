/*
 * Implements each TranslationListener callback as an empty method, so code that must hand over a
 * listener can pass the shared TranslationListener.EMPTY instance instead of null and call any
 * notification without checking. The class has no fields, so the one instance can be reused for
 * any number of repositories, branches and files.
 */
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
 * An empty translation listener, used for {@link TranslationListener#EMPTY}.
 */
final class EmptyTranslationListener implements TranslationListener {

  /**
   * Drops the SVN revision to Git commit mapping without recording it, so a caller that needs the
   * mappings must register its own listener.
   */
  @Override
  public void onCommitMapped(@NotNull TranslationLocation location, @NotNull Ref2 revision, @NotNull CommitId commit) {
  }

  @Override
  public void onRepositoryFinished(@NotNull TranslationLocation location) {
  }

  @Override
  public void onRepositoryRemoved(@NotNull TranslationLocation location, @NotNull List<String> paths) {
  }

  @Override
  public void onFileProcessed(@NotNull File sourceFile) {
  }

  @Override
  public void onFileFiltered(@NotNull File sourceFile, Collection<String> rules) {
  }

  @Override
  public void onFileError(@NotNull File sourceFile, @NotNull TranslatorException error) {
  }

  @Override
  public void onRepositoryStarted(@NotNull TranslationLocation location) {
  }

  @Override
  public void onRepositoryPaths(@NotNull TranslationLocation location, List<String> paths) {

  }

  @Override
  public void onRevisionRange(@NotNull TranslationLocation location, long startRev, long endRev) {

  }

  @Override
  public void onBranchStarted(@NotNull TranslationLocation location, @NotNull String branch) {

  }

  /**
   * The flags and the export directory are accepted and left unread.
   */
  @Override
  public void onBranchExported(@NotNull TranslationLocation location, @NotNull String branch, boolean first, boolean updated, @NotNull File dir, boolean created) {

  }

  @Override
  public void onBranchFinished(@NotNull TranslationLocation location, @NotNull String branch) {

  }
}
