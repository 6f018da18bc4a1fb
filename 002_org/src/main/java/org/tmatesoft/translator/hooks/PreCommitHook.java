/*
 * Pre-commit hook process built on CommitHookBase. It sends a "pre-commit" packet with the
 * repository path and transaction name, and after the base run it rewrites the post-commit message
 * file. The file's text is, in order of preference, the unsynced commits of the first translation
 * location, then a license summary; when translation is disabled it is a warning built from the
 * error report instead. An empty or missing choice deletes the file, and any failure while
 * updating it is only logged.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.hook2.UnsyncedBranch;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitHook extends CommitHookBase<PreCommitArgs> {

  public static final String PRE_COMMIT_NAME = "pre-commit";

  /**
   * Package-private so PreCommitArgs can look up options in it.
   */
  static final CommandSpec descriptor = new CommandSpecBuilder().name(PRE_COMMIT_NAME).build();

  public static CommandFactory<PreCommitArgs, HookEnvironment, PreCommitHook> create() {
    return ReflectiveCommandFactory.of(descriptor, PreCommitArgs.class, PreCommitHook.class);
  }

  public PreCommitHook(final HookEnvironment config, final PreCommitArgs args) {
    super(config, args);
  }

  /**
   * The layout is opened from the repository directory given as the first positional argument.
   */
  protected RepositoryInfo getCommitLayout() {
    return RepositoryLayout.open(((PreCommitArgs) this.getArguments()).getRepositoryDir());
  }

  // execute

  @Override
  protected void runHook() throws TranslatorException {
    // The base run comes first; the message file is only updated if it returns without throwing.
    super.runHook();

    // announce plugin state
    try {
      this.updateMessageFile(this.getErrorReport());
    } catch (Throwable any) {
      // just log warning
      Logger2.get().warn(any, "Failed to update post-commit hook message");
    }
  }

  // messages

  private void updateMessageFile(final ErrorReport errorReport) throws SVNException {
    // select message to file
    String message = null;
    // With translation enabled, unsynced commits win over the license summary, which is only used
    // when no commits are found.
    if (this.isTranslationEnabled()) {
      message = this.findCommitMessage();
      if (message == null) {
        // registration notice
        message = this.getLicenseSummary();
      }
    } else {
      // have error
      if (errorReport != null) {
        // With translation disabled and no report, message stays null and the file is deleted.
        message = ReportMessages.buildWarningMessage(this.getWorkingDirectory(), errorReport);
      }
    }

    this.applyMessage(message);
  }

  private String findCommitMessage() {
    // Only the first configured location is inspected; with none there is no commit message.
    final List svn = this.getConfig().getLocations(this.getSettings());
    if (svn.size() < 1) {
      return null;
    }

    final TranslationLocation conflicts = ((TranslationLocation) svn.get(0));
    final List subgitRefs = conflicts.listUnsyncedRefs();
    if (!subgitRefs.isEmpty()) {
      final List allCommits = new ArrayList();
      // Commits of all unsynced refs are merged into one list for a single message.
      for (final UnsyncedBranch subgitRef : (List<UnsyncedBranch>) subgitRefs) {
        allCommits.addAll(subgitRef.getCommits());
      }

      // unpublished refs or commits
      return ReportMessages.buildUnsyncedCommitsMessage(allCommits);
    }

    return null;
  }

  private void applyMessage(final String message) throws SVNException {
    // A null or whitespace-only message removes the file instead of writing an empty one.
    if (message == null || "".equals(message.trim())) {
      // remove
      this.deleteMessageFile();
    } else {
      // create
      this.writeMessageFile(message);
    }
  }

  private void deleteMessageFile() throws SVNException {
    final File messageFile = this.getRepositoryInfo().getPostCommitMessageFile();
    SVNFileUtil.deleteFile(messageFile);
  }

  private void writeMessageFile(final String message) throws SVNException {
    if (message == null || "".equals(message.trim())) {
      return;
    }

    final File messageFile = this.getRepositoryInfo().getPostCommitMessageFile();
    // The temporary file is created in the target's own directory, so the rename stays within one
    // directory.
    final File tempFile = SVNFileUtil.createUniqueFile(messageFile.getParentFile(), "message", "tmp", false);
    try {
      SVNFileUtil.writeToFile(tempFile, message, "UTF-8");
      // The existing message file is deleted first so the rename can take its name.
      SVNFileUtil.deleteFile(messageFile);
      SVNFileUtil.rename(tempFile, messageFile);
    }
    finally {
      try {
        // Runs on success and failure alike; after a successful rename the temporary file has
        // already moved, and an error from this delete is only logged.
        SVNFileUtil.deleteFile(tempFile);
      } catch (final SVNException exception) {
        Logger2.get().error(exception);
      }
    }
  }

  // execution

  @Override
  protected Packet createHookExecution() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    // header
    builder.header(PRE_COMMIT_NAME);
    // repository
    final File repositoryDir = ((PreCommitArgs) this.getArguments()).getRepositoryDir();
    builder.add(DaemonClient.toPath(repositoryDir));
    // transaction name
    final String transactionName = ((PreCommitArgs) this.getArguments()).getTxnName();
    builder.add(transactionName);

    return Packet.fromArguments(builder.build());
  }

  // layout retrieval

  @Override
  protected RepositoryInfo resolvePaths() {
    // Paths come from the commit layout opened from the repository argument.
    return this.getCommitLayout();
  }

}
