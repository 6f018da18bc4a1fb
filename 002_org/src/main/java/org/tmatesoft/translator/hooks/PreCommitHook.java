package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.SyncConflict;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Svn pre-commit hook: runs a sync for the transaction, then refreshes the message file shown to
 * committers.
 */
public class PreCommitHook extends CommitHookBase {

  public static final String PRE_COMMIT_NAME = "pre-commit";

  static final Command descriptor = new CommandDefinitionBuilder().name(PRE_COMMIT_NAME).build();

  public static ProcessFactory create() {
    return ProcessFactory.create(descriptor, PreCommitArgs.class, PreCommitHook.class);
  }

  public PreCommitHook(final DaemonConfig config, final PreCommitArgs args) {
    super(config, args);
  }

  protected RepositoryLocator getCommitLayout() {
    return RepositoryLocator.forRepository(((PreCommitArgs) this.getArguments()).getRepositoryDir());
  }

  // execute

  @Override
  protected void execute() throws TranslatorException {
    // The message update runs only if the sync did not throw; its own failures never fail the
    // commit.
    super.execute();

    // announce plugin state
    try {
      this.updateMessageFile(this.getLicenseStatus());
    } catch (Throwable any) {
      // just log warning
      Log.get().warning(any, "Failed to update post-commit hook message");
    }
  }

  // messages

  private void updateMessageFile(final ErrorReport errorReport) throws SVNException {
    // select message to file
    String message = null;
    // With translation enabled, the unsynced-commit text wins over the registration notice; with
    // it disabled, the error report warning is used.
    if (this.isTranslationEnabled()) {
      message = this.findCommitMessage();
      if (message == null) {
        // registration notice
        message = this.getLicenseMessage();
      }
    } else {
      // have error
      if (errorReport != null) {
        message = ConsolePrinter.formatRepositoryWarning(this.getRepositoryRoot(), errorReport);
      }
    }

    // A null or blank message deletes the file, so stale text does not stay behind.
    this.applyMessage(message);
  }

  private String findCommitMessage() {
    final List svn = this.getRepoConfig().getSyncLocations(this.getConfig());
    // Only the first sync location is checked for unsynced commits.
    if (svn.size() < 1) {
      return null;
    }

    final SyncLocation conflicts = ((SyncLocation) svn.get(0));
    final List subgitRefs = conflicts.listSubgitRefs();
    if (!subgitRefs.isEmpty()) {
      final List allCommits = new ArrayList();
      for (final SyncConflict subgitRef : (List<SyncConflict>) subgitRefs) {
        allCommits.addAll(subgitRef.getCommits());
      }

      // unpublished refs or commits
      return ConsolePrinter.formatUnsyncedCommits(allCommits);
    }

    return null;
  }

  private void applyMessage(final String message) throws SVNException {
    if (message == null || "".equals(message.trim())) {
      // remove
      this.deleteMessageFile();
    } else {
      // create
      this.writeMessageFile(message);
    }
  }

  private void deleteMessageFile() throws SVNException {
    final File messageFile = this.getLocation().getMessageFile();
    SVNFileUtil.deleteFile(messageFile);
  }

  private void writeMessageFile(final String message) throws SVNException {
    if (message == null || "".equals(message.trim())) {
      return;
    }

    final File messageFile = this.getLocation().getMessageFile();
    // Writes to a temporary file in the same directory, then renames it into place, so readers
    // never see a half-written file.
    final File tempFile = SVNFileUtil.createUniqueFile(messageFile.getParentFile(), "message", "tmp", false);
    try {
      SVNFileUtil.writeToFile(tempFile, message, "UTF-8");
      SVNFileUtil.deleteFile(messageFile);
      SVNFileUtil.rename(tempFile, messageFile);
    }
    finally {
      try {
        // Runs even on success, when the temp file has already been renamed away; failures are
        // only logged.
        SVNFileUtil.deleteFile(tempFile);
      } catch (final SVNException exception) {
        Log.get().error(exception);
      }
    }
  }

  // execution

  @Override
  protected CommandResponse buildHookCommand() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    // header
    builder.header(PRE_COMMIT_NAME);
    // repository
    final File repositoryDir = ((PreCommitArgs) this.getArguments()).getRepositoryDir();
    builder.add(DaemonClient.toPath(repositoryDir));
    // transaction name
    final String transactionName = ((PreCommitArgs) this.getArguments()).getTxnName();
    // The transaction name follows the repository path; the daemon reads them in this order.
    builder.add(transactionName);

    return CommandResponse.create(builder.build());
  }

  // layout retrieval

  @Override
  protected RepositoryLocation resolveTarget() {
    return this.getCommitLayout();
  }

}
