/*
 * Runs a license check for one repository and returns the violations found. Missing settings,
 * remote location and license record are filled in lazily, and then a committer report is
 * computed. The hook2 LicenseChecker built by the repository receives the settings, the record,
 * the committer counts and the registered listeners. Unless offline, the violations are written
 * with a date through the repository's lock store. checkLicense does not let checked errors
 * escape: a MessageException2 becomes one corrupted-license violation, and other
 * TranslatorExceptions give an empty list.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.daemon.CommitterReportTask;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.LicenseSource;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseChecker {

    /**
     * Runs one forced check for a fixed local repository, with console logging at every level.
     */
    public static void main(String[] args) {
        Log2.configure("console", Level.ALL);

        AbstractRepositoryConfigurator config = RepositoryLocator.locateRepository(new File("/Users/devuser/workspace/sandbox/install/subgit.git")).load(Platform2.createDefault());

        LicenseChecker checker = new LicenseChecker(config);
        checker.setForced(true);
        checker.checkLicense();
    }

    /**
     * 1000 × 60 × 60 × 12 = 43,200,000 ms; also the upper bound accepted from the property.
     */
    private static final long DEFAULT_INTERVAL_MS = 1000L * 60L * 60L * 12L; // 12 hours

    public static final String LICENSE_CHECK_INTERVAL_PROPERTY = "subgit.licenseCheckMaximalInterval";

    private final AbstractRepositoryConfigurator repository;
    /**
     * Sources handed to the license request on each check, in registration order.
     */
    private final List<LicenseSource> listeners;

    /**
     * When null, getLicenseState() hands out ChangeListener.NOOP instead.
     */
    private ChangeListener licenseState;

    private String remoteUrl;
    private RepositorySettings settings;
    private LicenseRecord connection;

    /**
     * Forced and offline both start false.
     */
    private boolean forced;
    private boolean offline;

    /**
     * The property is read in milliseconds and accepted only within 0 to 43,200,000. For example,
     * "3600000" gives one hour, while "-1", "90000000" or non-numeric text fall back to the
     * default.
     */
    private static long getMaximalInterval() {
        String intervalStr = System.getProperty(LICENSE_CHECK_INTERVAL_PROPERTY);
        if (intervalStr != null) {
            try {
                int interval = Integer.parseInt(intervalStr);
                if (interval >= 0 && interval <= DEFAULT_INTERVAL_MS) {
                    return interval;
                }
            } catch (NumberFormatException ignored) {
                // ignore
            }
        }
        return DEFAULT_INTERVAL_MS;
    }

    public LicenseChecker(AbstractRepositoryConfigurator config) {
        repository = config;
        listeners = new ArrayList<LicenseSource>();

        forced = false;
        offline = false;
    }

    public void addListener(@NotNull LicenseSource listener) {
        listeners.add(listener);
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public ChangeListener getLicenseState() {
        if (licenseState == null) {
            return ChangeListener.NOOP;
        }
        return licenseState;
    }

    public void setLicenseState(ChangeListener licenseState) {
        this.licenseState = licenseState;
    }

    public RepositorySettings getSettings() {
        return settings;
    }

    public void setSettings(RepositorySettings settings) {
        this.settings = settings;
    }

    public LicenseRecord getConnection() {
        return connection;
    }

    public void setConnection(LicenseRecord connection) {
        this.connection = connection;
    }

    public List<LicenseViolation> checkLicense() {
        try {
            return collectLicenseMessages();
        } catch (MessageException2 e) {
            Log2.getLogger().log(e);
            // A message error is reported as one violation naming the repository directory instead
            // of being thrown.
            return Collections.singletonList(org.tmatesoft.translator.hook2.LicenseChecker.createCorruptedLicenseViolation(repository.getDirectory(), e.getMessage()));
        } catch (TranslatorException e) {
            // Other translator errors are only logged, and the caller sees no violations.
            Log2.getLogger().log(e);
        }
        return Collections.emptyList();
    }

    private List<LicenseViolation> collectLicenseMessages() throws TranslatorException {

        // Each lazily filled value is kept in its field, so later checks on this instance reuse
        // it.
        if (getSettings() == null) {
            setSettings(repository.createLicenseDetails());
        }

        if (getRemoteUrl() == null) {
            // The remote location defaults to the UUID from the settings.
            setRemoteUrl(getSettings().getUuid());
        }

        if (getConnection() == null) {
            String remoteUrl = getRemoteUrl();
            // When no location is known, no record is loaded and the request is given a null
            // record.
            if (remoteUrl != null) {
                // The record is looked up by location in the group at the platform's system
                // location and loaded before it is stored.
                LicenseRecord connection = platform()
                        .getGroup(platform().getSystemLocation())
                        .getRecord(remoteUrl);
                connection.load();
                setConnection(connection);
            }
        }

        CommitterReportTask reportTask = new CommitterReportTask(repository);
        reportTask.setForceRefresh(isForced());
        reportTask.setCheckLimits(false);
        // Offline mode turns off persisting here and the check flag on the request below, and it
        // skips sendMessages.
        reportTask.setPersist(!isOffline());
        reportTask.setListener(getLicenseState());
        reportTask.setSettings(getSettings());
        // The configured interval is passed as the cache's maximum age.
        reportTask.setCacheMaxAge(getMaximalInterval());
        reportTask.setLocation(getRemoteUrl());
        SyncErrorStore report = reportTask.computeReport();

        org.tmatesoft.translator.hook2.LicenseChecker licenseRequest = repository.createBuildState();
        licenseRequest.setForced(isForced());
        licenseRequest.setCheckEnabled(!isOffline());
        licenseRequest.setRepositoryName(getRemoteUrl());

        licenseRequest.setSettings(getSettings());
        licenseRequest.setRecord(getConnection());

        // Committer counts are set only when the report and that part of it exist.
        if (report != null && report.getGlobal() != null) {
            licenseRequest.setGlobalCommitters(report.getGlobal().getCount());
        }
        if (report != null && report.getGit() != null) {
            licenseRequest.setGitCommitters(report.getGit().getCount());
        }

        // Listeners are attached afresh to each new request.
        for (LicenseSource listener : listeners) {
            licenseRequest.addSource(listener);
        }

        List<LicenseViolation> entries = licenseRequest.checkLicense();

        // The report's date, or null when there is no report, goes along with the violations.
        if (!isOffline()) {
            sendMessages(entries, report == null ? null : report.getDate());
        }

        return entries;
    }

    private Config2 platform() {
        return repository.getContext();
    }

    private void sendMessages(List<LicenseViolation> entries, @Nullable Date lastRegistration) {
        // The store from createLock receives the violations and the date, and is closed after
        // writing.
        RegistrationManager store = repository.createLock();
        if (lastRegistration != null) {
            lastRegistration = new Date();
        }
        store.write(entries, lastRegistration);
        store.close();
    }
}
