/*
 * Collects and prints the results of an uninstall. Git repositories are not printed as they are
 * reported. repositoryRemoved and repositoryAlreadyRemoved add keys to two insertion-ordered sets,
 * and finish prints each non-empty set as a heading followed by one indented path per key.
 * Subversion results are printed right away. Every heading switches wording on the purge option
 * and names the product from Version, so one reporter serves both plain and purge uninstalls.
 */
package org.tmatesoft.translator.cli;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.util.Version;

public class UninstallReporter implements SyncOptions {

  private final ReportMessages output;
  private final UninstallOptions options;
  private final RepositoryInfo repository;

  /**
   * LinkedHashSet keeps the order of reports and drops duplicates, so a key reported twice is
   * listed once.
   */
  private final Set<RepositoryKey> alreadyRemovedRepositories;
  private final Set<RepositoryKey> removedRepositories;

  public UninstallReporter(@NotNull ReportMessages output, @NotNull UninstallOptions options) {
    this.output = output;
    this.options = options;
    // The repository is located again from the options' file; its getRepositoryFile is the path
    // printed in the Subversion messages.
    this.repository = RepositoryLocator.locateRepository(options.getFile());
    this.alreadyRemovedRepositories = new LinkedHashSet<RepositoryKey>();
    this.removedRepositories = new LinkedHashSet<RepositoryKey>();
  }

  public ReportMessages getOutput() {
    return output;
  }

  public UninstallOptions getOptions() {
    return options;
  }

  public RepositoryInfo getRepository() {
    return repository;
  }

  @Override
  public void begin() {
    output.printVersion();
  }

  /**
   * Prints nothing; the Git results are printed by finish instead.
   */
  @Override
  public void end() {
  }

  @Override
  public void repositoryRemoved(RepositoryKey repositoryDirectory) {
    removedRepositories.add(repositoryDirectory);
  }

  @Override
  public void repositoryAlreadyRemoved(RepositoryKey repositoryDirectory) {
    alreadyRemovedRepositories.add(repositoryDirectory);
  }

  @Override
  public void finish() {
    final String product = Version.getInstance().getReadableName();

    output.printNewline();

    if (!removedRepositories.isEmpty()){
      // The wording follows the set size: one key gives "repository", two or more give
      // "repositories".
      final String plural = removedRepositories.size() == 1 ? "repository" : "repositories";
      if (getOptions().isPurge()) {
        output.printLine("%s files and configuration options have been removed from Git %s:", product, plural);
      } else{
        output.printLine("%s hooks have been removed from Git %s:", product, plural);
      }
      // Paths print in the order the keys were first reported.
      for (RepositoryKey repositoryDirectory : removedRepositories) {
        output.printIndentedLineText(repositoryDirectory.getPath());
      }
      output.printNewline();
    }

    // This block follows the removed block; an empty set prints nothing, not even a blank line.
    if(!alreadyRemovedRepositories.isEmpty()) {
      final String plural = alreadyRemovedRepositories.size() == 1 ? "repository" : "repositories";

      if (getOptions().isPurge()) {
        output.printLine("%s files and configuration options have been already removed from Git %s:", product, plural);
      } else{
        output.printLine("%s hooks have been already removed from Git %s:", product, plural);
      }

      for (RepositoryKey repositoryDirectory : alreadyRemovedRepositories) {
        output.printIndentedLineText(repositoryDirectory.getPath());
      }
      output.printNewline();
    }
  }

  @Override
  public void noGitRepositories() {
    output.printLine("WARNING: Skipping Git repositories; configuration file is missing.");
    output.printNewline();
  }

  @Override
  public void subversionRemoved() {
    final String product = Version.getInstance().getReadableName();
    if (getOptions().isPurge()) {
      output.printLine("%s files and configuration options have been removed from Subversion repository:", product);
    } else {
      output.printLine("%s hooks have been removed from Subversion repository:", product);
    }
    // String.valueOf prints "null" rather than throwing if the repository file is null.
    output.printIndentedLineText(String.valueOf(getRepository().getRepositoryFile()));
    output.printNewline();
  }

  @Override
  public void subversionAlreadyRemoved() {
    final String product = Version.getInstance().getReadableName();
    if (getOptions().isPurge()) {
      output.printLine("%s files and configuration options have been already removed from Subversion repository:", product);
    } else {
      output.printLine("%s hooks have been already removed from Subversion repository:", product);
    }
    output.printIndentedLineText(String.valueOf(getRepository().getRepositoryFile()));
    output.printNewline();
  }

  @Override
  public void noLongerSynced() {
    output.printLine("Subversion and Git are no longer kept in sync.");
  }

  @Override
  public void daemonUnregistered(HooksInstaller installer) {
    output.printNewline();
    // The leading blank line separates this message from the preceding output.
    output.printLine("Repository unregistered from shared daemon at '%s'", installer.getLocation());
  }

}
