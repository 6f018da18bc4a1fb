/*
 * Runs one SVN-to-Git synchronization pass. After checking that the directory is configured, it
 * may run a backup, sets the start and minimal revisions, initializes the repository and creates
 * an install error report. It then syncs every mapped location toward the HEAD revision read
 * beforehand, validates, deletes the error report and flushes. Flush failures are only logged, so
 * the final revision report still runs.
 */
package org.tmatesoft.translator.subgit;

import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.Toggle;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.log.Log;

public class SvnToGitSync extends SyncCommand {
  protected SvnToGitSync(SubGitRepository repository) {
    super(repository);
  }

  @Override
  protected boolean allowsRepair() {
    // Always allows repair for this direction.
    return true;
  }

  @Override
  public void execute() throws TranslatorException {
    checkIsDirectory();
    checkConfigured();

    if (isReportEnabled()) {
      runWithBackup();
    }

    // Both revisions come from getMinRevision, with the start revision enforced through
    // Toggle.TRUE.
    getContext().setStartRevision(getMinRevision(), Toggle.TRUE);
    getContext().setMinimalRevision(getMinRevision());


    final RepositoryConfig config = getContext().getRepositoryConfig();

    getLocation().initializeRepository(config);

    final SyncDirection syncDirection = SyncDirection.SVN_TO_GIT;
    cleanupErrorReport(config);

    ErrorReport errorReport = createInstallReport(config, syncDirection);

    // HEAD is read once before syncing, so revisions committed during the pass are not part of
    // what is reported.
    final long targetRevision = getContext().getHeadRevision(config);

    getReporter().reportDirection(config, syncDirection, targetRevision);
    // The -1 argument is passed through to syncLocations unchanged.
    syncLocations(PathMapper.fromLocation(getOutput(), getRepositoryInfo()), syncDirection, -1, errorReport);
    validateRepository(config);
    deleteErrorReport(config);
    try {
      getLocation().flush();
    } catch (TranslatorException e) {
      Log.getInstance().logException(e);
    }

    getReporter().reportRevision(targetRevision, config);
  }
}
