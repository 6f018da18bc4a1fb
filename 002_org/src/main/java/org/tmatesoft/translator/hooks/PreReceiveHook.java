/*
 * Pre-receive hook process. It reads pushed ref updates from standard input and rejects the whole
 * push if any ref lies under "refs/svn/", before anything is sent. It then runs the StdinHook and
 * HookRunner execution, which sends the header, both repository paths and the formatted ref
 * changes to the daemon. Afterwards it prints a hook message to standard error and passes newly
 * created refs that the svn layout does not map to the configured ref restorer. The message shows
 * unsynced commits or a license notice unless suppressed, or an error report warning when
 * translation is disabled.
 */
package org.tmatesoft.translator.hooks;

import com.miratra.svngitkit.core.internal.aa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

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
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.SyncConflict;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;

public class PreReceiveHook extends StdinHook {

  public static final String PRE_RECEIVE_NAME = "pre-receive";

  private static final Command descriptor = new CommandDefinitionBuilder().name(PRE_RECEIVE_NAME).build();

  public static ProcessFactory create() {
    return ProcessFactory.create(descriptor, RepositoryHook.class, PreReceiveHook.class);
  }

  public PreReceiveHook(final DaemonConfig config, final RepositoryHook descriptor) {
    super(config, descriptor);
  }

  // execute

  @Override
  protected void execute() throws TranslatorException {
    // 0: verify users do not push refs/svn/ refs
    final List svnRefs = this.filterRefs(this.getRefChanges(), "refs/svn/");
    // One matching ref is enough to reject the push, and the message lists all matching refs.
    if (!svnRefs.isEmpty()) {
      // message
      final String rejectedRefs = ConsolePrinter.formatRejectedRefs(svnRefs);
      throw new MessageException2(rejectedRefs);
    }

    // The base execution may skip the daemon when no ref needs syncing; the message and restore
    // steps still run.
    super.execute();

    // print plugin message
    try {
      // Reuses the report cached by the license checks; any failure here only logs a warning.
      this.writeHookMessage(this.getLicenseStatus());
    } catch (Throwable any) {
      // just log warning
      Log.get().warning(any, "Failed to print pre-receive hook message");
    }

    // Outside the try, so a failure while restoring refs propagates to run.
    this.reportRejectedRefs();
  }

  // ref listing

  @Override
  @SneakyThrows
  protected List readRefChanges() {
    // Consumes standard input to its end; getRefChanges caches the result, so it is read only
    // once.
    final List lines = this.readLines(System.in);

    // check hook data
    if (lines.isEmpty()) {
      // Empty input ends the hook with a user message rather than an empty push.
      final String emptyRefs = ConsolePrinter.formatNoRefsDetected();
      throw new MessageException2(emptyRefs);
    }

    return GitLayoutChange.parse(lines);
  }

  // refs outside the repository layout

  private void reportRejectedRefs() {
    // The layout is only set when resolveTarget found no readable run configuration; otherwise
    // nothing is restored.
    final SyncLocation layoutPair = this.getRepoLayout();
    if (layoutPair == null) {
      // not initialized yet
      return;
    }

    final RepositoryLayout svn = layoutPair.getSvnLocation().getLayout();

    // find out of repo layout refs
    final List rejected = new ArrayList();
    for (GitLayoutChange refChange : (List<GitLayoutChange>) this.getRefChanges()) {
      // Only ref creations are checked; updates and deletions pass through regardless of the
      // mapping.
      if (refChange.isCreation()) {
        if (!svn.isMapped(refChange.getRef())) {
          rejected.add(refChange);
        }
      }
    }

    if (!rejected.isEmpty()) {
      final File repositoryDir = ((RepositoryHook) this.getArguments()).getGitRepositoryDir();
      final String repositoryPath = repositoryDir.getAbsolutePath();
      // Restoration works on the absolute path of the git repository given as the hook argument.
      getConfig().getRefRestorer().restore(repositoryPath, rejected);
    }
  }

  /**
   * Returns the changes whose ref name matches the prefix; a trailing slash is removed first, so
   * "refs/svn/" is matched as "refs/svn".
   */
  private List filterRefs(final List refChanges, final String matchName) {
    final List subgitRefs = new ArrayList();

    // strip trailing slash
    String localMatch = matchName;
    if (matchName.endsWith("/")) {
      localMatch = matchName.substring(0, matchName.length() - "/".length());
    }

    // collect into dedicated list
    for (GitLayoutChange refChange : (List<GitLayoutChange>) refChanges) {
      if (aa.a(refChange.getRef().getName(), localMatch, true)) {
        subgitRefs.add(refChange);
      }
    }

    return subgitRefs;
  }

  private void writeHookMessage(final ErrorReport errorReport) {
    String message = null;
    if (this.isTranslationEnabled()) {
      // Suppression only affects the enabled case; the disabled-translation warning is always
      // printed when a report exists.
      if (!getConfig().getHookOptions().isMessageSuppressed()) {
        message = this.getRefsMessage();
        // The license notice is used only when there are no unsynced commits.
        if (message == null) {
          message = this.getLicenseMessage();
        }
      }
    } else {
      // has error
      if (errorReport != null) {
        message = ConsolePrinter.formatRepositoryWarning(this.getRepositoryRoot(), errorReport);
      }
    }

    // write selected message
    if (message != null) {
      this.getConsole().printErrText(message);
    }
  }

  private String getRefsMessage() {
    final SyncLocation layoutPair = this.getRepoLayout();
    // Null when resolveTarget took the run configuration branch, so no commit message is built.
    if (layoutPair == null) {
      return null;   // not yet initialized
    }

    final List subgitRefs = layoutPair.listSubgitRefs();
    // Commits of every conflicting ref are joined into one list for a single message.
    if (!subgitRefs.isEmpty()) {
      final List allCommits = new ArrayList();
      for (final SyncConflict subgitRef : (List<SyncConflict>) subgitRefs) {
        allCommits.addAll(subgitRef.getCommits());
      }

      // get message
      return ConsolePrinter.formatUnsyncedCommits(allCommits);
    }

    return null;
  }

  // execution

  @Override
  protected CommandResponse buildHookCommand() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    // header
    builder.header(PRE_RECEIVE_NAME);

    // hook repository path
    final File repositoryDir = this.getRepositoryRoot();
    builder.add(DaemonClient.toPath(repositoryDir));

    // git directory path
    builder.add(DaemonClient.toPath(((RepositoryHook) this.getArguments()).getRepository().getGitDir()));

    // pushed refs
    builder.append(GitLayoutChange.format(this.getRefChanges()));

    return CommandResponse.create(builder.build());
  }

}
