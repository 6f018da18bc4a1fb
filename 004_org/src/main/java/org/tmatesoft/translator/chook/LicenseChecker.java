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
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.registration.RegistrationRecord;
import org.tmatesoft.translator.util.Platform;
import org.tmatesoft.translator.util.RegistrationStore;
import org.tmatesoft.translator.util.ServiceException;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseChecker {

    public static void main(String[] args) {
        TranslatorLog.configure("console", Level.ALL);

        RepositoryConfig config = ConfigReader.open(new File("/Users/devuser/workspace/sandbox/install/subgit.git")).load(Platform.getDefault());

        LicenseChecker checker = new LicenseChecker(config);
        checker.setForced(true);
        checker.checkLicense();
    }

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms.
     */
    private static final long DEFAULT_INTERVAL_MS = 1000L * 60L * 60L * 12L; // 12 hours

    public static final String LICENSE_CHECK_INTERVAL_PROPERTY = "subgit.licenseCheckMaximalInterval";

    private final RepositoryConfig repository;
    private final List<LicenseListener> listeners;

    private ChangeListener licenseState;

    private String remoteUrl;
    private RepositorySettings settings;
    private RegistrationRecord connection;

    private boolean forced;
    private boolean offline;

    /**
     * Uses the system property only if it parses as an int between 0 and the 12-hour default;
     * otherwise, including on a bad number, returns the default. The property can shorten the
     * interval but never lengthen it.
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

    public LicenseChecker(RepositoryConfig config) {
        repository = config;
        listeners = new ArrayList<LicenseListener>();

        forced = false;
        offline = false;
    }

    public void addListener(@NotNull LicenseListener listener) {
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

    public RegistrationRecord getConnection() {
        return connection;
    }

    public void setConnection(RegistrationRecord connection) {
        this.connection = connection;
    }

    /**
     * Service errors yield a single error entry for the repository location; other translator
     * errors are logged and give an empty list.
     */
    public List<RegistrationEntry> checkLicense() {
        try {
            return collectLicenseMessages();
        } catch (ServiceException e) {
            TranslatorLog.getLogger().log(e);
            return Collections.singletonList(LicenseRequest.createErrorEntry(repository.getLocation(), e.getMessage()));
        } catch (TranslatorException e) {
            TranslatorLog.getLogger().log(e);
        }
        return Collections.emptyList();
    }

    /**
     * Settings, remote URL and connection are each filled in from the repository only when not set
     * already; the remote URL falls back to the settings' UUID. A connection is only created and
     * saved when a remote URL is known.
     */
    private List<RegistrationEntry> collectLicenseMessages() throws TranslatorException {

        if (getSettings() == null) {
            setSettings(repository.getSettings());
        }

        if (getRemoteUrl() == null) {
            setRemoteUrl(getSettings().getUuid());
        }

        if (getConnection() == null) {
            String remoteUrl = getRemoteUrl();
            if (remoteUrl != null) {
                RegistrationRecord connection = platform()
                        .resolvePath(platform().getSystemRepoLocation())
                        .getRecord(remoteUrl);
                connection.save();
                setConnection(connection);
            }
        }

        CommitterReportTask reportTask = repository.createReportTask();
        reportTask.setForceRefresh(isForced());
        reportTask.setCheckLimits(false);
        // Offline checks neither persist the report nor send messages.
        reportTask.setPersist(!isOffline());
        reportTask.setListener(getLicenseState());
        reportTask.setSettings(getSettings());
        reportTask.setCacheMaxAge(getMaximalInterval());
        reportTask.setLocation(getRemoteUrl());
        SyncErrorStore report = reportTask.computeReport();

        LicenseRequest licenseRequest = repository.createLicenseRequest();
        licenseRequest.setForced(isForced());
        licenseRequest.setOnline(!isOffline());
        licenseRequest.setRemoteUrl(getRemoteUrl());

        licenseRequest.setSettings(getSettings());
        licenseRequest.setConnection(getConnection());

        // Committer counts are passed on only when the report and the count exist.
        if (report != null && report.getCommitters() != null) {
            licenseRequest.setCommitters(report.getCommitters().getValue());
        }
        if (report != null && report.getActiveCommitters() != null) {
            licenseRequest.setActiveCommitters(report.getActiveCommitters().getValue());
        }

        for (LicenseListener listener : listeners) {
            licenseRequest.addListener(listener);
        }

        List<RegistrationEntry> entries = licenseRequest.collectEntries();

        if (!isOffline()) {
            sendMessages(entries, report == null ? null : report.getLastRegistration());
        }

        return entries;
    }

    private Platform platform() {
        return repository.getPlatform();
    }

    /**
     * A non-null last registration date is replaced with the current time; a null one is passed on
     * as null.
     */
    private void sendMessages(List<RegistrationEntry> entries, @Nullable Date lastRegistration) {
        RegistrationStore store = repository.getRegistrationStore();
        if (lastRegistration != null) {
            lastRegistration = new Date();
        }
        store.register(entries, lastRegistration);
        store.flush();
    }
}
