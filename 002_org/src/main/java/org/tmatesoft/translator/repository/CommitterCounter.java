/*
 * Computes license errors for a repository and prefers a cached result unless a reload is forced.
 * On a fresh check it loads the license settings and resolves the repository URL and its registry
 * entry. Where a committer limit applies, it counts last year's committers across the registered
 * repositories that share that URL, then hands all of this to a LicenseChecker. Setters let
 * callers inject the cache, settings, URL and registry before getLicenseErrors; any left null is
 * created on demand and kept for later calls.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.tmatesoft.translator.command.ProgressListener;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.RepositoryLicense;

public class CommitterCounter {

    private final AbstractRepository repository;
    /**
     * Holds the RepositoryLocation2 instances registered by addListener; each is added to the
     * LicenseChecker as an extra checker on every fresh check.
     */
    private final List listeners;

    /**
     * May stay null; getMode then substitutes ProgressListener.NONE.
     */
    private ProgressListener mode;

    private String repoUrl;
    private RegistrationManager licenseCache;
    private PathMapper config;
    private RepositoryLicense remote;

    /**
     * forceReload skips the cached result and is also passed to the checker as setExternalLicense.
     * persistErrors turns checker warnings off and keeps a non-empty error list out of the cache.
     */
    private boolean forceReload;
    private boolean persistErrors;

    public CommitterCounter(AbstractRepository repository) {
        this.repository = repository;
        this.listeners = new ArrayList();
        forceReload = false;
        persistErrors = false;
    }

    public void addListener(RepositoryLocation2 listener) {
        listeners.add(listener);
    }

    public boolean isForceReload() {
        return forceReload;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public boolean isPersistErrors() {
        return persistErrors;
    }

    public void setPersistErrors(boolean persistErrors) {
        this.persistErrors = persistErrors;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public ProgressListener getMode() {
        if (mode == null)
            return ProgressListener.NONE;
        return mode;
    }

    public void setMode(ProgressListener mode) {
        this.mode = mode;
    }

    public RegistrationManager getLicenseCache() {
        return licenseCache;
    }

    public void setLicenseCache(RegistrationManager licenseCache) {
        this.licenseCache = licenseCache;
    }

    public PathMapper getConfig() {
        return config;
    }

    public void setConfig(PathMapper config) {
        this.config = config;
    }

    public RepositoryLicense getRemote() {
        return remote;
    }

    public void setRemote(RepositoryLicense remote) {
        this.remote = remote;
    }

    private PlatformSupport getSettings() {
        return repository.getUtil();
    }

    /**
     * A TranslatorException from the check is logged and turned into an empty list, so callers
     * never see it thrown.
     */
    public List getLicenseErrors() {
        try {
            return loadLicenseErrors();
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
            return Collections.emptyList();
        }
    }

    private List loadLicenseErrors() throws TranslatorException {
        // The cache is created lazily from the repository and kept in the field, so later calls
        // reuse it.
        if (getLicenseCache() == null) {
            setLicenseCache(repository.createLockFile());
        }

        Date lastCheckedAt = getLicenseCache().getUpdateDate();
        // A cache that has been updated before is trusted unless forceReload is set, and its
        // entries are returned without loading settings or counting committers.
        if (lastCheckedAt != null && !isForceReload()) {
            Log.getInstance().logFormatted("Using cached license errors, last check: %s", formatDate(lastCheckedAt));
            return getLicenseCache().getEntries();
        }

        if (getConfig() == null) {
            // A settings load failure becomes an invalid-signature violation. It is saved into the
            // cache and returned as the only error, so a later cached check reports it too.
            try {
                setConfig(repository.loadLicense());
            } catch (MessageException2 e) {
                Log.getInstance().logException(e);

                LicenseViolation invalidSignature = LicenseChecker.invalidSignatureViolation(repository.getRepositoryDir());
                getLicenseCache().update(Collections.singletonList(invalidSignature));
                getLicenseCache().save();
                return Collections.singletonList(invalidSignature);
            }
        }

        if (getRepoUrl() == null) {
            setRepoUrl(getConfig().getRepoUrl());
        }

        // If neither the field nor the settings give a repository URL, there is nothing to check:
        // no error is reported and the cache is left unchanged.
        if (getRepoUrl() == null) {
            return Collections.emptyList();
        }

        // The registry project is opened through the platform's system registration, with the
        // repository URL as project id. It is saved and then kept for countCommitters, which reads
        // the active repositories from it.
        if (getRemote() == null) {
            String projectId = getRepoUrl();
            if (projectId != null) {
                PlatformSupport settings = getSettings();
                org.tmatesoft.translator.license.RegistryUrl systemLocation = settings.getSystemLocation();
                org.tmatesoft.translator.license.RegistryAccess systemDir = settings.getRegistration(systemLocation);
                RepositoryLicense remoteConfig = systemDir.openProject(projectId);

                remoteConfig.save();
                setRemote(remoteConfig);
            }
        }

        LicenseChecker checker = repository.createDataConfig();
        checker.setExternalLicense(isForceReload());
        checker.setWarningsEnabled(!isPersistErrors());
        checker.setRepositoryId(getRepoUrl());
        checker.setSettingsStore(getConfig());
        checker.setRepositoryRegistry(getRemote());
        checker.setLicenseInfo(getLicenseCache());
        checker.setSettingsStore(getConfig());

        // Committers are counted only for a positive limit other than Integer.MAX_VALUE; for a
        // zero, negative or MAX_VALUE limit the checker gets no count of that scope.
        int max = getConfig().getGlobalCommittersLimit(getRepoUrl());

        if (max > 0 && max != Integer.MAX_VALUE) {
            int count = countCommitters(getRepoUrl(), CommitterScope.GLOBAL);
            checker.setGlobalCommitters(count);
        }

        max = getConfig().getGitCommittersLimit(getRepoUrl());

        if (max > 0 && max != Integer.MAX_VALUE) {
            int count = countCommitters(getRepoUrl(), CommitterScope.GIT);
            checker.setGitCommitters(count);
        }

        for (RepositoryLocation2 listener : (List<RepositoryLocation2>) listeners) {
            checker.addChecker(listener);
        }

        List errors = checker.checkLicense();

        // The cache is refreshed when the check is clean or persistErrors is off. With
        // persistErrors on, a non-empty result is returned but the previous cache content stays.
        if (errors.isEmpty() || !isPersistErrors()) {
            getLicenseCache().update(errors);
            getLicenseCache().save();
        }
        return errors;
    }

    /**
     * Formats as local time with milliseconds in a US locale; any failure falls back to
     * Date.toString.
     */
    private static String formatDate(Date date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(date);
        } catch (Throwable e) {
            return date.toString();
        }
    }


    private AbstractRepository openRepository(File repositoryFile) {
        return RepositoryOpener.open(repositoryFile).openRepository(repository.getUtil());
    }


    /**
     * Builds a map of repositories to scan, keyed by absolute path and starting with this one, so
     * a registry entry that points back here or repeats a path is scanned once. Another repository
     * joins only when its own settings name the same URL, compared ignoring case; one that fails
     * to open or load is logged and skipped. Every collected repository then feeds one shared
     * AuthorStatistics bounded by the date one year ago, and its author count is returned.
     */
    private int countCommitters(String repoUrl, CommitterScope scope) {
        Date coordDate = LicenseChecker.getDateOneYearAgo();
        Map processedRepos = new LinkedHashMap();
        processedRepos.put(repository.getRepositoryDir().getAbsolutePath(), repository);
        for (RepositoryId id : (Set<RepositoryId>) getRemote().getActiveRepositories()) {
            File repoPath = getRemote().getRepositoryFile(id);
            try {
                if (repoPath != null && !processedRepos.containsKey(repoPath.getAbsolutePath())) {
                    AbstractRepository otherRepo = openRepository(repoPath);
                    PathMapper otherLicense = otherRepo.loadLicense();
                    String otherUrl = otherLicense.getRepoUrl();
                    if (repoUrl.equalsIgnoreCase(otherUrl)) {
                        processedRepos.put(repoPath.getAbsolutePath(), otherRepo);
                    }
                }
            } catch (Throwable e) {
                Log.getInstance().logFormatted(e, "Failed to count committers at '%s'", repoPath);
            }
        }

        // Progress first reports how many repositories will be scanned, then, after scanning, the
        // collected entries.
        getMode().onProgress(processedRepos.size());
        AuthorStatistics authors = new AuthorStatistics(processedRepos.size(), coordDate, mode);

        for (AbstractRepository repo : (Collection<AbstractRepository>) processedRepos.values()) {
            if (scope == CommitterScope.GLOBAL) {
                repo.collectGlobalCommitters(coordDate, authors);
                Log.getInstance().logFormatted("Detected global committers after processing '%s' until %s: %s", repo.getRepositoryDir(), formatDate(coordDate), authors.getAuthorCount());
            }
            if (scope == CommitterScope.GIT) {
                repo.collectGitCommitters(coordDate, authors);
                Log.getInstance().logFormatted("Detected Git committers after processing '%s' until %s: %s", repo.getRepositoryDir(), formatDate(coordDate), authors.getAuthorCount());
            }
        }

        getMode().onProgress(authors.getEntries());

        return authors.getAuthorCount();
    }

    /**
     * Runs a forced license check on a fixed local repository with console logging at every level.
     */
    public static void main(String[] args) {
        Log.initConsole("console", Level.ALL);

        RepositoryLocation openers = RepositoryOpener.open(new File("/Users/user/workspace/sandbox/install/subgit.git"));
        AbstractRepository repository = openers.openRepository(PlatformSupport.createPlatform());
        CommitterCounter counter = repository.createCommitterCounter();

        counter.setForceReload(true);
        counter.getLicenseErrors();
    }
}
