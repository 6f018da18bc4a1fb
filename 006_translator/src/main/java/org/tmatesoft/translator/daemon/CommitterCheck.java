/*
 * Decides whether a committer's counts must be recomputed, reuses a cached report when it is fresh
 * enough, and otherwise counts committers across each mirror whose settings name the same
 * committer. computeReport fills in missing settings and the committer name from the repository.
 * It returns null when there is no committer, the committer is excluded or ignored, or neither
 * limit is a real limit. Otherwise it chooses between an immediate refill, the cached report, or a
 * refill guarded by a per-committer lock under the sync root. fillReport gets mirrors from the
 * registry record, counts each limited scope through countCommitters, stamps the date and, when
 * copyToMirrors is set, saves the report and copies it to the other mirrors.
 */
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
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.LicenseChecker;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.ReportScope;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;

public class CommitterCheck implements Callable {

    @NotNull
    private final AbstractRepositoryConfigurator repository;
    /**
     * Null until computeReport loads it via createLicenseDetails; exceedsThresholds reads this
     * field directly, so it relies on computeReport having set it first.
     */
    private RepositorySettings settings;
    /**
     * When null, computeReport takes the name from the settings, so a preset value wins over the
     * configured one.
     */
    private String committerName;
    /**
     * Defaults to true; when false, fillReport neither saves the report nor copies it, leaving the
     * refreshed counts only in memory.
     */
    private boolean copyToMirrors;
    /**
     * True makes computeReport refill the report whatever its age, skipping both the cache and the
     * lock.
     */
    private boolean forced;
    /**
     * Only when true does exceedsThresholds compare cached counts with the limits; otherwise a
     * cached report is never rejected for its counts.
     */
    private boolean enforceLimits;
    /**
     * Compared against millisecond differences of Date.getTime; a negative value falls back to
     * LicenseChecker.getMinInterval in isOlderThanMaxAge.
     */
    private long maxAge;
    /**
     * Receives progress and the final committer list from countCommitters; getScope turns a null
     * value into ReportScope.DEFAULT.
     */
    private ReportScope scope;

    public CommitterCheck(@NotNull final AbstractRepositoryConfigurator repository) {
        this.repository = repository;
        this.settings = null;
        this.copyToMirrors = true;
        this.forced = false;
        this.enforceLimits = false;
        this.maxAge = LicenseChecker.getMinInterval();
        this.scope = ReportScope.DEFAULT;
    }

    @NotNull
    public AbstractRepositoryConfigurator getRepository() {
        return repository;
    }

    public RepositorySettings getSettings() {
        return settings;
    }

    public CommitterCheck setSettings(final RepositorySettings settings) {
        this.settings = settings;
        return this;
    }

    public String getCommitterName() {
        return committerName;
    }

    public CommitterCheck setCommitterName(final String committerName) {
        this.committerName = committerName;
        return this;
    }

    public boolean isForced() {
        return forced;
    }

    public CommitterCheck setForced(final boolean forced) {
        this.forced = forced;
        return this;
    }

    public boolean isCopyToMirrors() {
        return copyToMirrors;
    }

    public CommitterCheck setCopyToMirrors(final boolean copyToMirrors) {
        this.copyToMirrors = copyToMirrors;
        return this;
    }

    public boolean isEnforceLimits() {
        return enforceLimits;
    }

    public void setEnforceLimits(final boolean enforceLimits) {
        this.enforceLimits = enforceLimits;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public CommitterCheck setMaxAge(long maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    public ReportScope getScope() {
        if (scope == null) {
            return ReportScope.DEFAULT;
        } else {
            return scope;
        }
    }

    public void setScope(final ReportScope scope) {
        this.scope = scope;
    }

    /**
     * Resolves the sync group for the context's registry; findMirrors reads the committer's
     * license record from it.
     */
    private SyncGroup getRegistry() throws TranslatorException {
        return repository.getContext().getSyncGroup(repository.getContext().getRegistry());
    }

    /**
     * Wraps computeReport so a TranslatorException is logged and becomes null; a null result can
     * therefore mean either failure or that no check was needed.
     */
    @Nullable
    public SyncErrorStore getReportSafely() {
        try {
            return computeReport();
        } catch (TranslatorException e) {
            final Logger2 logger = Logger2.getInstance();
            logger.error(e);
            return null;
        }
    }

    @Nullable
    public SyncErrorStore computeReport() throws TranslatorException {
        // Settings and name are resolved lazily, in this order, because the committer name default
        // comes from the settings.
        if (getSettings() == null) {
            setSettings(repository.createLicenseDetails());
        }

        if (getCommitterName() == null) {
            setCommitterName(getSettings().getCommitterName());
        }

        final String committerName = getCommitterName();
        if (committerName == null) {
            return null;
        }

        // Excluded and ignored committers never get a report, whatever their limits.
        if (settings.isExcludedCommitter(committerName)) {
            return null;
        }

        if (settings.isIgnoredCommitter(committerName)) {
            return null;
        }

        final int globalLimit = settings.getGlobalLimit(getCommitterName());
        final int gitLimit = settings.getGitLimit(getCommitterName());
        // Zero, negative and Integer.MAX_VALUE limits all mean unlimited; for example, global 0
        // and git Integer.MAX_VALUE return null without reading the report.
        if (!isNonDefaultLimit(globalLimit) && !isNonDefaultLimit(gitLimit)) {
            return null;
        }

        final SyncErrorStore report = repository.getCommitterReport();

        // A forced run, or a report with no date or older than LicenseChecker.getMaxInterval, is
        // refilled at once without taking the lock.
        if (isForced() || isOlderThanDefault(report)) {
            return fillReport(committerName, globalLimit, gitLimit, report);
        }

        // isStale returns true only for a report that is recent, from the current run and within
        // limits; that report is returned unchanged.
        if (isStale(report)) {
            final Date date = report.getLastSyncDate();
            final String formatted = formatDate(date);

            final Logger2 logger = Logger2.getInstance();
            logger.info("Using cached committer report; last check: %s", formatted);

            return report;
        }

        // Without a sync root there is nothing to build the lock on, so the report is refilled
        // without coordination.
        final RegistryUrl syncRoot = repository.getContext().getSyncRoot();
        if (syncRoot == null) {
            return fillReport(committerName, globalLimit, gitLimit, report);
        }

        // The lock is scoped to this committer under the sync root; a null result means it was not
        // obtained, and the existing report is returned as is.
        final ExclusiveLock lock = ExclusiveLock.tryAcquire(
            repository.getContext().lockFor(syncRoot).lockFor(committerName));

        if (lock != null) {
            try {
                return fillReport(committerName, globalLimit, gitLimit, report);
            } finally {
                // Released in finally, so a failing fillReport does not leave the committer's lock
                // held.
                lock.release();
            }
        } else {
            final Logger2 logger = Logger2.getInstance();
            logger.debug("Committer check cancelled: another check is in progress");

            return report;
        }
    }

    /**
     * @param limit limit value
     * @return true if the limit is positive and not Integer.MAX_VALUE
     */
    private boolean isNonDefaultLimit(int limit) {
        return limit > 0 && limit != Integer.MAX_VALUE;
    }

    /**
     * resetSettings runs first, so a scope without a real limit keeps no counts from an earlier
     * fill. Example: global limit 5 and git limit 0 count only the GLOBAL scope, stored through
     * setUnknownErrors. The date is set to now even if some mirrors could not be counted.
     */
    @NotNull
    protected SyncErrorStore fillReport(final String committerName, final int globalLimit, final int gitLimit, final SyncErrorStore report) throws TranslatorException {
        report.resetSettings();

        // The set holds this repository's directory plus matching mirrors; the same set is used
        // for counting and copying.
        Set<File> mirrors = findMirrors(committerName);

        if (isNonDefaultLimit(globalLimit)) {
            CommitterRegistry globalCount = countCommitters(mirrors, CommitterScope.GLOBAL);
            report.setUnknownErrors(globalCount);
        }

        if (isNonDefaultLimit(gitLimit)) {
            CommitterRegistry gitCount = countCommitters(mirrors, CommitterScope.GIT);
            report.setGitToSvnErrors(gitCount);
        }

        report.setLastSyncDate(new Date());

        if (isCopyToMirrors()) {
            report.save();
            copyReport(report, mirrors);
        }

        return report;
    }

    /**
     * Uses a millisecond-precision pattern in the US locale, gives "unknown" for null, and falls
     * back to Date.toString if formatting fails.
     */
    private static String formatDate(@Nullable final Date date) {
        if (date == null) {
            return "unknown";
        }

        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(date);
        } catch (Throwable e) {
            return date.toString();
        }
    }

    /**
     * Each failed condition returns false, which sends computeReport on to a locked refill: no
     * date or too old for maxAge, not from the current run, or over a limit.
     */
    protected boolean isStale(@NotNull final SyncErrorStore report) {
        if (isOlderThanMaxAge(report)) {
            return false;
        }

        if (!report.isCurrentRun()) {
            return false;
        }

        if (exceedsThresholds(report)) {
            return false;
        }

        return true;
    }

    /**
     * Always false when enforceLimits is off. A missing count list becomes -1, so it never exceeds
     * a limit. Example: global limit 10 with 11 cached committers returns true and forces a
     * recount.
     */
    private boolean exceedsThresholds(@NotNull final SyncErrorStore report) {
        if (isEnforceLimits()) {
            final int limitCheckForGlobal = settings.getGlobalLimit(getCommitterName());
            int reportCountForGlobal = -1;
            if (report.getUnknownErrors() != null) {
                reportCountForGlobal = report.getUnknownErrors().size2();
            }
            if (isNonDefaultLimit(limitCheckForGlobal) && reportCountForGlobal > limitCheckForGlobal) {
                return true;
            }

            final int limitCheckForGit = settings.getGitLimit(getCommitterName());
            int reportCountForGit = -1;
            if (report.getGitToSvnErrors() != null) {
                reportCountForGit = report.getGitToSvnErrors().size2();
            }
            if (isNonDefaultLimit(limitCheckForGit) && reportCountForGit > limitCheckForGit) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skips this repository's own directory, since fillReport saved it just before. Each mirror's
     * store is loaded and reset, then receives only the counts and the date. A failing mirror is
     * logged, and the loop goes on; counter counts only successful saves.
     */
    private void copyReport(@NotNull final SyncErrorStore report, final Set<File> mirrors) {
        int counter = 0;
        for (final File mirror : mirrors) {
            if (repository.getDirectory().equals(mirror)) {
                continue;
            }

            try {
                // the calls below throw TranslatorException without declaring it
                if (false) {
                    throw (TranslatorException) null;
                }
                final RepositoryInfo info = RepositoryLocator.locateRepository(mirror);

                final SyncErrorStore copy = new SyncErrorStore(info.getCommitterStore());
                copy.load();
                copy.resetSettings();

                copy.setUnknownErrors(report.getUnknownErrors());
                copy.setGitToSvnErrors(report.getGitToSvnErrors());
                copy.setLastSyncDate(report.getLastSyncDate());

                copy.save();
                counter++;
            } catch (TranslatorException e) {
                Logger2.getInstance().error(e);
            }
        }

        final Logger2 logger = Logger2.getInstance();
        logger.info("Copied committer report to %s repositories", counter);
    }

    /**
     * The current directory is always added first; LinkedHashSet keeps that order and drops a
     * record that points back to it. A mirror is kept only when its own settings name the same
     * committer, ignoring case. Any Throwable while reading a mirror excludes only that mirror.
     */
    private Set<File> findMirrors(@NotNull final String committerName) throws TranslatorException {
        final LicenseRecord record = getRegistry().getRecord(committerName);
        record.load();

        final Set<File> result = new LinkedHashSet<File>();
        result.add(repository.getDirectory());

        for (final RepositoryId id : record.getRepositoryIds()) {
            final File mirror = record.getMirrorFile(id);
            if (mirror == null) {
                Logger2.getInstance().info("Failed to find a mirror for repository ID: '%s'; excluding from committer check", id);
                continue;
            }

            try {
                final RepositoryInfo info = RepositoryLocator.locateRepository(mirror);
                final RepositorySettings cfg = RepositorySettings.load(getRepository().getContext(), info);
                cfg.initialize();
                if (committerName.equalsIgnoreCase(cfg.getCommitterName())) {
                    result.add(mirror);
                }
            } catch (Throwable e) {
                Logger2.getInstance().error(e, "Failed to find a mirror at '%s'; excluding from committer check", mirror);
            }
        }

        return result;
    }

    /**
     * Math.abs makes a future date count by its distance too. Example: maxAge 60000 and a last
     * sync 90 s ago give delta 90000, so this returns true and isStale returns false.
     */
    private boolean isOlderThanMaxAge(SyncErrorStore report) {
        final Date date = report.getLastSyncDate();
        if (date == null) {
            return true;
        }

        long maxAge = getMaxAge();
        if (maxAge < 0) {
            maxAge = LicenseChecker.getMinInterval();
        }

        long delta = Math.abs(date.getTime() - System.currentTimeMillis());
        if (delta > maxAge) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isOlderThanMaxAge, but against LicenseChecker.getMaxInterval and ignoring
     * maxAge; a missing date also counts as too old.
     */
    private boolean isOlderThanDefault(SyncErrorStore report) {
        final Date date = report.getLastSyncDate();
        if (date == null) {
            return true;
        }

        long delta = Math.abs(date.getTime() - System.currentTimeMillis());
        if (delta > LicenseChecker.getMaxInterval()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reuses this repository's own configurator for its directory and creates new ones for other
     * mirrors; a TranslatorException is logged and yields null, which countCommitters skips.
     */
    @Nullable
    private AbstractRepositoryConfigurator openRepository(@NotNull final File mirror) {
        if (mirror.equals(getRepository().getDirectory())) {
            return getRepository();
        }

        final RepositoryInfo info = RepositoryLocator.locateRepository(mirror);
        try {
            // the call below throws TranslatorException without declaring it
            if (false) {
                throw (TranslatorException) null;
            }
            return info.createConfigurator(getRepository().getContext());
        } catch (TranslatorException e) {
            Logger2.getInstance().error(e, "Unable to create repository for path: '%s'", mirror);
            return null;
        }
    }

    /**
     * One CommitterRegistry and one date are shared by all mirrors, so each repository adds to a
     * running total. GLOBAL counts with SyncDirection.UNKNOWN and GIT with GIT_TO_SVN. The scope
     * is told the mirror count before counting and gets the final registry after. A mirror that
     * fails is logged and left out of the total.
     */
    @NotNull
    private CommitterRegistry countCommitters(@NotNull final Set<File> mirrors, @NotNull final CommitterScope scope) {
        final CommitterRegistry counter = new CommitterRegistry();
        final Date date = LicenseChecker.getNow();

        getScope().detectingCommitters(mirrors.size());
        final CountProgress progress = new CountProgress(counter, mirrors.size(), date, getScope());

        for (final File mirror : mirrors) {
            try {
                // This local variable shadows the repository field for the rest of the loop body.
                final AbstractRepositoryConfigurator repository = openRepository(mirror);
                if (repository == null) {
                    Logger2.getInstance().info("Failed to count committers for repository at '%s', skipping this repository", mirror);
                    continue;
                }

                if (scope == CommitterScope.GLOBAL) {
                    repository.countCommitters(date, SyncDirection.UNKNOWN, progress);
                    Logger2.getInstance().info("Detected global committers after processing '%s': %s", mirror, counter.size2());
                }

                if (scope == CommitterScope.GIT) {
                    repository.countCommitters(date, SyncDirection.GIT_TO_SVN, progress);
                    Logger2.getInstance().info("Detected Git committers after processing '%s': %s", mirror, counter.size2());
                }
            } catch (TranslatorException e) {
                Logger2.getInstance().error(e, "Failed to count committers for repository at %s", mirror);
            }
        }

        getScope().printCommitters(counter);
        return counter;
    }

    /**
     * Lets the check run on an executor; failures surface as a null result, not as an exception.
     */
    @Override
    @Nullable
    public Object call() {
        return getReportSafely();
    }

}
