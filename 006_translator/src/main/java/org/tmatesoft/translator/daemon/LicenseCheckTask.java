/*
 * Background job that runs a license check for one repository and stores the result. It builds a
 * configurator for the repository and computes a committer report with forced mode, limits and
 * mirror copying set. It then passes the report's global and Git committer lists to a license
 * checker and writes the problems found, with a timestamp, through the configurator's lock object.
 * run catches TranslatorException and only logs it, so such failures end the job quietly.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.LicenseChecker;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseCheckTask implements Runnable {

    @NotNull
    private final File directory;
    @NotNull
    private final Config2 lockManager;
    /**
     * Passed on to both the committer check and the license checker.
     */
    private final boolean forceCheck;

    public LicenseCheckTask(@NotNull File directory, @NotNull Config2 lockManager, boolean forceCheck) {
        this.directory = directory;
        this.lockManager = lockManager;
        this.forceCheck = forceCheck;
    }

    @Override
    public void run() {
        try {
            performLicenseCheck();
        } catch (TranslatorException e) {
            Logger2.get().error(e);
        }
    }

    private void performLicenseCheck() throws TranslatorException {
        Logger2.get().info("Started background license check.");

        final long start = System.currentTimeMillis();

        final AbstractRepositoryConfigurator repositoryConfigurator = RepositoryLocator.locateRepository(directory)
                .createConfigurator(lockManager);

        // The same settings object goes to the committer check here and to the license checker in
        // saveLicenseInfo.
        final RepositorySettings licenseDetails = repositoryConfigurator.createLicenseDetails();

        final CommitterCheck committerCheck = repositoryConfigurator.createDaemonSettings();
        committerCheck.setSettings(licenseDetails);
        committerCheck.setForced(forceCheck);
        committerCheck.setEnforceLimits(true);
        committerCheck.setCopyToMirrors(true);

        saveLicenseInfo(repositoryConfigurator, licenseDetails, committerCheck.computeReport());

        Logger2.get().debug("Completed background license check; it took %s ms.", Math.abs(System.currentTimeMillis() - start));
    }

    private void saveLicenseInfo(AbstractRepositoryConfigurator repositoryConfigurator, RepositorySettings licenseDetails, @Nullable SyncErrorStore report) throws TranslatorException {
        final LicenseChecker licenseChecker = repositoryConfigurator.createBuildState();
        licenseChecker.setSettings(licenseDetails);
        // A null report or missing statistics just leaves that committer list unset on the
        // checker.
        if (report != null && report.getGlobalStatistics() != null) {
            licenseChecker.setGlobalCommitters(report.getGlobalStatistics().getCommitters());
        }
        if (report != null && report.getGitStatistics() != null) {
            licenseChecker.setGitCommitters(report.getGitStatistics().getCommitters());
        }
        licenseChecker.setForced(forceCheck);
        final List problems = licenseChecker.checkLicense();

        final RegistrationManager lock = repositoryConfigurator.createLock();

        final Date timestamp;
        // The report's own timestamp is stored with the problems when present; otherwise the
        // current time is used.
        if (report != null && report.getTimestamp() != null) {
            timestamp = report.getTimestamp();
        } else {
            timestamp = new Date();
        }
        lock.write(problems, timestamp);
        lock.release();
    }
}
