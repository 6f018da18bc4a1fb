package org.tmatesoft.translator.daemon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ChangeListener;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.LicenseChecker;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Computes the committer report for one repository tree. call() never throws TranslatorException:
 * it logs the failure and returns null.
 */
public class CommitterReportTask implements Callable {

    @NotNull
    private final AbstractRepositoryConfigurator repository;

    private RepositorySettings settings;

    private String location;

    private boolean persist;
    private boolean forceRefresh;
    private boolean checkLimits;
    private long cacheMaxAge;

    private ChangeListener listener;

    public CommitterReportTask(@NotNull AbstractRepositoryConfigurator repository) {
        this.repository = repository;
        this.settings = null;
        this.persist = true;
        this.forceRefresh = false;
        this.checkLimits = false;
        // The default is used until setCacheMaxAge is called; a negative value there also falls
        // back to this default.
        this.cacheMaxAge = LicenseChecker.getMinInterval();
        this.listener = ChangeListener.NOOP;
    }

    @NotNull
    public AbstractRepositoryConfigurator getRepository() {
        return repository;
    }

    public RepositorySettings getSettings() {
        return settings;
    }

    public CommitterReportTask setSettings(RepositorySettings settings) {
        this.settings = settings;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public CommitterReportTask setLocation(String location) {
        this.location = location;
        return this;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public CommitterReportTask setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }


    public boolean isPersist() {
        return persist;
    }

    public CommitterReportTask setPersist(boolean persist) {
        this.persist = persist;
        return this;
    }

    public boolean isCheckLimits() {
        return checkLimits;
    }

    public void setCheckLimits(boolean checkLimits) {
        this.checkLimits = checkLimits;
    }

    public long getCacheMaxAge() {
        return cacheMaxAge;
    }

    public CommitterReportTask setCacheMaxAge(long cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
        return this;
    }

    /**
     * setListener(null) is allowed, because callers always get NOOP instead of null.
     */
    public ChangeListener getListener() {
        if (listener == null) {
            return ChangeListener.NOOP;
        }
        return listener;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    private SyncGroup getManager() throws TranslatorException {
        return repository.getEnvironment().getSyncGroup(repository.getEnvironment().getRegistry());
    }

    /**
     * Any TranslatorException is logged and turned into null, so callers cannot tell a failure
     * from "no limit applies".
     */
    @Nullable
    public SyncErrorStore computeReportSafely() {
        try {
            return computeReport();
        } catch (TranslatorException e) {
            Log2.getLogger().log(e);
            return null;
        }
    }

    /**
     * <p>
     * Could be one of the following:
     * <ol>
     * <li>Cached committer report for a repository with the same UUID;
     * <li>Committer report for a repository (can be brand new) that has just been synced;
     * </ol>
     * <p/>
     * If no committer limit applies to the given location, the result is <code>null</code>.
     *
     * @throws TranslatorException In case of any errors while extracting committer count from the Git repository
     * @return a Committer report to the repository tree with the specified UUID or <code>null</code>
     */
    @Nullable
    public SyncErrorStore computeReport() throws TranslatorException {
        // Settings and location are loaded lazily. The location defaults to the settings UUID, so
        // explicit setters take precedence.
        if (getSettings() == null) {
            setSettings(repository.loadLicenseConfig());
        }

        if (getLocation() == null) {
            setLocation(settings.getUuid());
        }

        String treeId = getLocation();

        // No report is made without a tree id, for Atlassian Stash trees, or when the flag for the
        // tree is set.
        if (treeId == null || settings.isAtlassianStash(treeId) || settings.getFlag(treeId)) {
            return null;
        }

        int ttl = settings.getTtl(getLocation());
        int size = settings.getSize(getLocation());

        // A limit is active only when it is positive and not Integer.MAX_VALUE. For example, ttl 0
        // with size MAX_VALUE gives null.
        if ((ttl <= 0 || ttl == Integer.MAX_VALUE) && (size <= 0 || size == Integer.MAX_VALUE)) {
            return null;
        }

        SyncErrorStore cache = repository.getCommitterReport();
        if (!forceRefresh && isReportUsable(cache)) {
            // extract from the cache if the committer report is not expired
            Log2.getLogger().log("Using cached committer report; last check: %s", formatDate(cache.getLastSyncDate()));
            return cache;
        }

        // Old values are cleared first, so a scope that is skipped below does not keep stale
        // counts from an earlier run.
        cache.resetSettings();

        Set<File> mirrorRepositories = findMirrorRepositories(treeId);

        // Each count runs only for its active limit. For example, ttl 0 with size 10 counts Git
        // committers only.
        if (ttl > 0 && ttl != Integer.MAX_VALUE) {
            cache.setUnknownErrors(countCommitters(mirrorRepositories, CommitterScope.GLOBAL));
        }
        if (size > 0 && size != Integer.MAX_VALUE) {
            cache.setGitToSvnErrors(countCommitters(mirrorRepositories, CommitterScope.GIT));
        }
        cache.setLastSyncDate(new Date());
        // With persist false the report exists only in memory, and mirrors are not updated either.
        if (persist) {
            cache.save();
            copyReportToMirrors(cache, mirrorRepositories);
        }
        return cache;
    }

    /**
     * Format the date object for logging.
     *
     * @param date The date object
     * @return The readable date string
     */
    private static String formatDate(@Nullable Date date) {
        if (date == null) {
            return "unknown";
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            return sdf.format(date);
        } catch (Throwable t) {
            // should never happen, but just in case...
            return date.toString();
        }
    }

    /**
     * A report is usable if it is not expired, was created during the current run and, when limits are
     * checked, none of its committer counts exceeds the corresponding limit.
     *
     * @param report The SyncErrorStore object
     * @return <b>true</b> - the report is usable, otherwise - <b>false</b>
     */
    protected boolean isReportUsable(@NotNull SyncErrorStore report) {
        if (isReportExpired(report)) {
            return false;
        }
        if (!report.isCurrentRun()) {
            return false;
        }

        if (isCheckLimits()) {
            int globalLimit = settings.getTtl(getLocation());
            // A missing counter becomes -1, so it never exceeds a positive limit and does not
            // invalidate the cache.
            int globalCount = report.getUnknownErrors() == null ? -1 : report.getUnknownErrors().getCount();
            if (globalLimit > 0 && globalCount > globalLimit) {
                return false;
            }

            int gitLimit = settings.getSize(getLocation());
            int gitCount = report.getGitToSvnErrors() == null ? -1 : report.getGitToSvnErrors().getCount();
            if (gitLimit > 0 && gitCount > gitLimit) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clear and set {@link org.tmatesoft.translator.util.SyncErrorStore} properties in mirror repositories.
     *
     * @param report The SyncErrorStore object
     * @param mirrorRepositories The set of mirror repositories
     */
    private void copyReportToMirrors(@NotNull SyncErrorStore report, Set<File> mirrorRepositories) {
        int copied = 0;

        for (File mirrorPath : mirrorRepositories) {
            // The source repository was already saved by computeReport.
            if (repository.getDirectory().equals(mirrorPath)) {
                // skip source repository
                continue;
            }
            // A failing mirror is logged and left out of the copied count; the remaining mirrors
            // are still updated.
            try {
                RepositoryInfo configLocator = RepositoryLocator.locateRepository(mirrorPath);
                SyncErrorStore mirrorData = new SyncErrorStore(configLocator.getCommitterStore());
                mirrorData.load();
                mirrorData.resetSettings();
                mirrorData.setUnknownErrors(report.getUnknownErrors());
                mirrorData.setGitToSvnErrors(report.getGitToSvnErrors());
                mirrorData.setLastSyncDate(report.getLastSyncDate());

                mirrorData.save();

                copied += 1;
            } catch (TranslatorException e) {
                Log2.getLogger().log(e);
            }
        }
        Log2.getLogger().log("Copied committer report to %s repositories", copied);
    }

    /**
     * Find all repositories that contain content in the same UUID Trees that are defined in a given repository settings file.
     *
     * @param location The UUID tree identifier
     * @throws TranslatorException In case of any errors in case of failing to find repositories with declared trees
     * @return all known repository paths in the same trees
     */
    private Set<File> findMirrorRepositories(@NotNull String location) throws TranslatorException {
        SyncGroup manager = getManager();

        LicenseRecord managerConfig = manager.getRecord(location);
        managerConfig.load();

        Set<File> relevantRepositories = new LinkedHashSet<File>();

        // always add the current repository to a committers check
        relevantRepositories.add(repository.getDirectory());

        for (RepositoryId repository : managerConfig.getRepositoryIds()) {
            File repositoryPath = managerConfig.getMirrorFile(repository);

            if (repositoryPath == null) {
                Log2.getLogger().log("Failed to find a mirror for repository ID: '%s'; excluding from committer check", repository);
                continue;
            }

            try {
                RepositoryInfo configLocator = RepositoryLocator.locateRepository(repositoryPath);
                RepositorySettings settings = RepositorySettings.load(getRepository().getEnvironment(), configLocator);
                settings.reset();

                // The UUID match ignores case.
                if (location.equalsIgnoreCase(settings.getUuid())) {
                    relevantRepositories.add(repositoryPath);
                }
            } catch (Throwable e) {
                // Caught a Throwable (not an Exception) object just to ensure that other repositories will
                // be checked, despite on any possible issues with this particular repository.
                Log2.getLogger().log(e, "Failed to find a mirror at '%s'; excluding from committer check", repositoryPath);
            }
        }
        return relevantRepositories;
    }

    /**
     * Check whether the specified report is expired.
     *
     * @param data The SyncErrorStore object
     * @return <b>true</b> - cache is expired, otherwise <b>false</b>
     */
    private boolean isReportExpired(SyncErrorStore data) {
        Date lastChecked = data.getLastSyncDate();
        if (lastChecked == null) {
            return true;
        }

        long cacheMaxAge = getCacheMaxAge();
        // A negative age means the default. With 0, any report older than the current millisecond
        // counts as expired.
        if (cacheMaxAge < 0) {
            cacheMaxAge = LicenseChecker.getMinInterval();
        }

        // The absolute difference means a last sync date in the future also ages the report, for
        // example after the clock moved back.
        return Math.abs(lastChecked.getTime() - System.currentTimeMillis()) > cacheMaxAge;
    }

    @Nullable
    private AbstractRepositoryConfigurator openRepository(@NotNull File repositoryPath) {
        // The already-open config is reused for the own directory instead of creating a second
        // one.
        if (repositoryPath.equals(getRepository().getDirectory())) {
            return getRepository();
        }

        try {
            RepositoryInfo configLocator = RepositoryLocator.locateRepository(repositoryPath);
            return configLocator.createConfigurator(getRepository().getEnvironment());
        } catch (TranslatorException e) {
            Log2.getLogger().log(e, "Unable to create repository for path: '%s'", repositoryPath);
            return null;
        }
    }

    /**
     * Scan repositories and count committers.
     *
     * @param repositories The set of File objects
     * @param scope The committer scope (global, Git)
     * @return The CommitterRegistry object
     */
    @NotNull
    private CommitterRegistry countCommitters(@NotNull Set<File> repositories, @NotNull CommitterScope scope) {
        CommitterRegistry result = new CommitterRegistry();

        // One timestamp is shared by all repositories, so every collectCommitters call uses the
        // same cut-off.
        Date syncTimestamp = LicenseChecker.getNow();
        getListener().onStart(repositories.size());
        CommitProgressTracker tracker = new CommitProgressTracker(result, repositories.size(), syncTimestamp, getListener());

        for (File repositoryPath : repositories) {
            try {
                AbstractRepositoryConfigurator repositoryConfig = openRepository(repositoryPath);
                // Repositories that cannot be opened or counted are skipped, so the result may
                // cover fewer repositories than given.
                if (repositoryConfig == null) {
                    Log2.getLogger().log("Failed to count committers for repository at '%s', skipping this repository", repositoryPath);
                    continue;
                }
                if (scope == CommitterScope.GLOBAL) {
                    repositoryConfig.countCommitters(syncTimestamp, SyncDirection.UNKNOWN, tracker);
                    Log2.getLogger().log("Detected global committers after processing '%s': %s", repositoryPath, result.getCount());
                }
                if (scope == CommitterScope.GIT) {
                    repositoryConfig.countCommitters(syncTimestamp, SyncDirection.GIT_TO_SVN, tracker);
                    Log2.getLogger().log("Detected Git committers after processing '%s': %s", repositoryPath, result.getCount());
                }
            } catch (TranslatorException e) {
                Log2.getLogger().log(e, "Failed to count committers for repository at %s", repositoryPath);
            }
        }

        getListener().onCommitter(result);
        return result;
    }

    @Nullable
    @Override
    public Object call() {
        return computeReportSafely();
    }

}
