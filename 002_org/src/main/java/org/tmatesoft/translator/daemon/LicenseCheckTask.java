/*
 * Re-checks licenses for a set of repository directories and records the outcome for each
 * repository. A first pass loads each repository's license settings, skips those checked recently,
 * and counts committers once per project code and scope. A second pass then runs the license check
 * for every collected repository with one shared timestamp and saves the result. The three maps
 * link the passes: repositories is filled both by processFiles and by countCommitters, so other
 * repositories of the same project are updated too, and the committer maps are read by
 * updateLicense.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.license.RegistryAccess;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.AuthorCounter;
import org.tmatesoft.translator.repository.CommitVisitor;
import org.tmatesoft.translator.repository.LicenseChecker;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseCheckTask implements Runnable {

    private final Set                 files;
    private final PlatformSupport     repository;
    private final boolean             includeCommitters;
    /**
     * Maps each absolute repository path to its loaded settings; every key gets updateLicense in
     * the second pass.
     */
    private final Map<String, PathMapper> repositories;
    /**
     * Maps each project code to its counted committers; when a key is missing, updateLicense
     * passes -1.
     */
    private final Map<String, Integer> globalCommitters;
    private final Map<String, Integer> gitCommitters;

    public LicenseCheckTask(Set files, PlatformSupport repository, boolean includeCommitters) {
        this.files = files;
        this.repository = repository;
        this.includeCommitters = includeCommitters;

        this.repositories = new HashMap<String, PathMapper>();
        this.globalCommitters = new HashMap<String, Integer>();
        this.gitCommitters = new HashMap<String, Integer>();
    }

    private RegistryAccess openRoot() throws TranslatorException {
        return repository.getSystemDir(repository.getSystemLocation());
    }

    /**
     * Only TranslatorException is caught here; any other exception from processFiles leaves run.
     */
    @Override
    public void run() {
        try {
            processFiles();
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
    }

    private void processFiles() throws TranslatorException {
        for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
            File directory = (File) iterator.next();

            AbstractRepository gitRepository = openRepositoryAt(directory);
            RegistrationManager registration = gitRepository.createLockFile();

            PathMapper settingsStore;
            try {
                settingsStore = gitRepository.loadLicense();
            } catch (MessageException2 exception) {
                Log.getInstance().logException(exception);
                List violation = Collections.singletonList(LicenseChecker.invalidSignatureViolation(directory));
                registration.update(violation);
                registration.save();
                continue;
            }

            // A recently updated registration means this directory is neither counted nor
            // re-checked.
            if (!isLicenseStale(registration)) {
                continue;
            }

            repositories.put(gitRepository.getRepositoryDir().getAbsolutePath(), settingsStore);

            // Without a project code no committers are counted, but the repository stays in the
            // map and is still checked in the second pass with -1 counts.
            String projectCode = settingsStore.getRemoteName();
            if (projectCode == null) {
                continue;
            }

            // Counting happens at most once per project code, however many of its repositories
            // appear in files.
            if (!globalCommitters.containsKey(projectCode)) {
                int globalCommitterLimit = settingsStore.getGlobalCommitterLimit(projectCode);
                // Only a positive, finite limit is counted; for 0, a negative value or
                // Integer.MAX_VALUE no entry is stored, so updateLicense later uses -1.
                if (globalCommitterLimit > 0 && globalCommitterLimit != Integer.MAX_VALUE) {
                    globalCommitters.put(projectCode, countCommitters(projectCode, CommitterScope.GLOBAL));
                }
            }

            if (!gitCommitters.containsKey(projectCode)) {
                int gitCommitterLimit = settingsStore.getGitCommitterLimit(projectCode);
                if (gitCommitterLimit > 0 && gitCommitterLimit != Integer.MAX_VALUE) {
                    gitCommitters.put(projectCode, countCommitters(projectCode, CommitterScope.GIT));
                }
            }
        }

        // Every repository checked in this run gets this same check date.
        Date date = new Date();

        for (Iterator i = repositories.keySet().iterator(); i.hasNext(); ) {
            String repositoryPath = (String) i.next();
            try {
                updateLicense(repositoryPath, date);
            } catch (Throwable exception) {
                Log.getInstance().logFormatted(exception, "Failed to check license at '%s'", repositoryPath);
            }
        }
    }

    /**
     * Returns stale when no update date was ever recorded, or when the recorded date is further
     * than Daemon.getLicenseCheckInterval() from now in either direction. With a one-hour
     * interval, a date 61 minutes in the past or in the future counts as stale, but 59 minutes
     * does not.
     */
    private boolean isLicenseStale(RegistrationManager registration) {
        Date date = registration.getUpdateDate();
        if (date == null) {
            return true;
        }

        if (Math.abs(date.getTime() - System.currentTimeMillis()) > Daemon.getLicenseCheckInterval()) {
            return true;
        }

        return false;
    }

    private AbstractRepository openRepositoryAt(File localDirectory) {
        return RepositoryOpener.open(localDirectory).withPlatform(repository);
    }

    private int countCommitters(String projectCode, CommitterScope committerScope) throws TranslatorException {
        // One counter is shared by all repositories of the project, so the returned count covers
        // the whole project rather than a single repository.
        AuthorCounter visitor = new AuthorCounter();
        // The same cut-off date is passed to every repository.
        Date dateLimit = LicenseChecker.getDateOneYearAgo();

        RegistryAccess systemDir = openRoot();
        RepositoryLicense projectDir = systemDir.openProject(projectCode);
        projectDir.save();

        for (Iterator iterator = projectDir.getActiveRepositories().iterator(); iterator.hasNext(); ) {
            RepositoryId repositoryId = (RepositoryId) iterator.next();
            File repositoryFile = projectDir.getRepositoryFile(repositoryId);
            // A failure in one repository is logged and skipped, so the count then covers only the
            // repositories that succeeded.
            try {
                AbstractRepository localRepository = openRepositoryAt(repositoryFile);
                // Settings already loaded in the first pass are reused, so the license is not read
                // again.
                PathMapper settingsStore = repositories.get(repositoryFile.getAbsolutePath());
                if (settingsStore == null) {
                    settingsStore = localRepository.loadLicense();
                }

                // Repositories whose settings name a different project code (compared ignoring
                // case), or no code at all, are skipped and not added to the map.
                if (!projectCode.equalsIgnoreCase(settingsStore.getRemoteName())) {
                    continue;
                }

                // Adding the repository here makes processFiles run updateLicense on it as well,
                // even when it was not in files.
                repositories.put(repositoryFile.getAbsolutePath(), settingsStore);

                if (committerScope == CommitterScope.GLOBAL) {
                    localRepository.collectGlobalCommitters(dateLimit, (CommitVisitor) visitor);
                    Log.getInstance().logFormatted("Detected global committers after processing '%s': %s", repositoryFile, visitor.getAuthorCount());
                }

                if (committerScope == CommitterScope.GIT) {
                    localRepository.collectGitCommitters(dateLimit, (CommitVisitor) visitor);
                    Log.getInstance().logFormatted("Detected Git committers after processing '%s': %s", repositoryFile, visitor.getAuthorCount());
                }
            } catch (Throwable exception) {
                Log.getInstance().logFormatted(exception, "Failed to count committers at '%s'", repositoryFile);
            }
        }

        return visitor.getAuthorCount();
    }

    /**
     * Reopens the repository from its path and uses the cached settings when present. It feeds the
     * committer counts into the license check, with -1 meaning not counted, then stores the
     * resulting violations with checkDate and saves them.
     */
    private void updateLicense(String localPath, Date checkDate) throws TranslatorException {
        AbstractRepository gitRepository = RepositoryOpener.open(new File(localPath).getAbsoluteFile()).withPlatform(repository);

        PathMapper settingsStore = repositories.get(localPath);
        if (settingsStore == null) {
            settingsStore = gitRepository.loadLicense();
        }

        String projectCode = settingsStore.getRemoteName();

        int numberOfGlobalCommitters;
        if (projectCode != null && globalCommitters.containsKey(projectCode)) {
            numberOfGlobalCommitters = globalCommitters.get(projectCode).intValue();
        } else {
            numberOfGlobalCommitters = -1;
        }

        int numberOfGitCommitters;
        if (projectCode != null && gitCommitters.containsKey(projectCode)) {
            numberOfGitCommitters = gitCommitters.get(projectCode).intValue();
        } else {
            numberOfGitCommitters = -1;
        }

        LicenseChecker licenseActivator = gitRepository.createDataConfig();
        licenseActivator.setSettingsStore(settingsStore);
        licenseActivator.setGlobalCommitters(numberOfGlobalCommitters);
        licenseActivator.setGitCommitters(numberOfGitCommitters);
        // The includeCommitters value from the constructor is passed through as the
        // external-license flag.
        licenseActivator.setExternalLicense(includeCommitters);
        List violation = licenseActivator.checkLicense();

        RegistrationManager registration = gitRepository.createLockFile();
        registration.update(violation, checkDate);
        registration.save();
    }
}
