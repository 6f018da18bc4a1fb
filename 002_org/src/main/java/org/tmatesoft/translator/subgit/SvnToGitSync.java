package org.tmatesoft.translator.subgit;

import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.Toggle;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.log.Log;

/**
 * Runs an SVN-to-Git synchronization using revision links.
 */
public class SvnToGitSync extends SyncCommand {
  protected SvnToGitSync(SubGitRepository repository) {
    super(repository);
  }

  @Override
  protected boolean usesRevisionLinks() {
    return true;
  }

  @Override
  public void synchronize() throws TranslatorException {
    checkIsDirectory();
    checkConfigured();

    // The backup is taken before any settings are changed.
    if (needsBackup()) {
      runWithBackup();
    }

    // The start revision is also stored as the minimal revision, so nothing earlier is fetched.
    getSettings().setStartRevision(getStartRevision(), Toggle.TRUE);
    getSettings().setMinimalRevision(getStartRevision());


    final RepositoryConfig config = getSettings().getRepositoryConfig();

    getLocation().applyConfig(config);

    final SyncDirection syncDirection = SyncDirection.SVN_TO_GIT;
    prepareMapping(config);

    ErrorReport errorReport = createReport(config, syncDirection);

    // Fixed once, so that prepare and finish refer to the same target revision.
    final long targetRevision = getSettings().latestRevision(config);

    getSync().prepare(config, syncDirection, targetRevision);
    syncLocations(PathMapper.create(getLocalRoot(), getRemoteRoot()), syncDirection, -1, errorReport);
    validateRepository(config);
    cleanupRepository(config);
    // A failed flush is only logged, and finish still runs.
    try {
      getLocation().flush();
    } catch (TranslatorException e) {
      Log.getInstance().logException(e);
    }

    getSync().finish(targetRevision, config);
  }
}
