/*
 * Background job that refreshes the committer report of the repository found from its file and
 * records the resulting changes in the registration store. run() logs a TranslatorException
 * instead of letting it end the thread. checkLicense first computes the report; updateErrors then
 * feeds its unknown and Git-to-SVN error UUIDs into the change collector, registers the collected
 * changes with the last sync date and flushes the store.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ChangeCollector;
import org.tmatesoft.translator.chook.RepositoryConfig;
import org.tmatesoft.translator.chook.RepositoryLocator;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.RegistrationStore;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseCheckTask implements Runnable {

  @NotNull
  private final File file;
  @NotNull
  private final Platform2 platform;
  /**
   * Passed as the force-refresh flag to both the report task and the change collector.
   */
  private final boolean force;

  public LicenseCheckTask(@NotNull File file, @NotNull Platform2 platform, boolean force) {
    this.file = file;
    this.platform = platform;
    this.force = force;
  }

  @Override
  public void run() {
    try {
      checkLicense();
    } catch (TranslatorException e) {
      Log2.getInstance().logThrowable(e);
    }
  }

  private void checkLicense() throws TranslatorException {
    Log2.getInstance().info("Started background license check.");
    long start = System.currentTimeMillis();

    RepositoryConfig repoConfig = RepositoryLocator.locate(file).sessionFor(platform);
    RepositorySettings settings = repoConfig.getSettings();

    CommitterReportTask task = repoConfig.getReportTask();
    task.setSettings(settings);
    task.setForceRefresh(force);
    // Every background run checks limits and persists the report.
    task.setCheckLimits(true);
    task.setPersist(true);
    SyncErrorStore errors2 = task.computeReport();

    updateErrors(repoConfig, settings, errors2);

    // abs keeps the logged duration non-negative if the system clock moves backwards during the
    // check.
    long duration = Math.abs(System.currentTimeMillis() - start);
    Log2.getInstance().info("Completed background license check; it took %s ms.", duration);
  }

  private void updateErrors(RepositoryConfig config, RepositorySettings settings,
                            @Nullable SyncErrorStore errors) throws TranslatorException {
    ChangeCollector changes = config.getChangeCollector();
    changes.setSettings(settings);
    // A null store or a null error group is skipped, so each group of UUIDs is added only when it
    // is present.
    if (errors != null && errors.getUnknownErrors() != null) {
      changes.addUnknownUuids(errors.getUnknownErrors().getUuids());
    }
    if (errors != null && errors.getGitToSvnErrors() != null) {
      changes.addGitToSvnUuids(errors.getGitToSvnErrors().getUuids());
    }
    changes.setForceRefresh(force);

    List infos = changes.getChanges();
    RegistrationStore registrationStore = config.getRegistrationStore();
    // When no last sync date is recorded, the changes are registered with the current time.
    Date lastSyncDate = errors != null && errors.getLastSyncDate() != null
            ? errors.getLastSyncDate() : new Date();
    registrationStore.register(infos, lastSyncDate);
    registrationStore.flush();
  }
}
