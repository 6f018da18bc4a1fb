package org.tmatesoft.translator.hook2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RegistrationDates;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.cli.SyncMode;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseVersion;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.Version;

/**
 * The licence check of a repository: compares the registration data kept with the repository
 * (its licence config), the registry record of the key, the key installed with the repository and
 * the committer counts it is given with what the key allows, and returns one violation per rule
 * that is broken. Whatever it cannot verify counts as broken: no registered key, a key that is not
 * installed or does not load, a limit that applies but was not counted, GitLab users it cannot
 * count.
 * <p>
 * Its callers: SyncTask (the check of the hooks and the daemon), RegistrationTask (the check of a
 * key being registered), LicenseCheckTask (the daemon's background check); CommitterCheck and the
 * install reporter use its date rules.
 */
public class LicenseChecker {

    /**
     * A cached committer report is reused for at most this long (the daemon's check interval).
     */
    public static final String MIN_INTERVAL_PROPERTY = "subgit.licenseCheckMinimalInterval";
    /**
     * A committer report older than this is always counted again.
     */
    public static final String MAX_INTERVAL_PROPERTY = "subgit.licenseCheckMaximalInterval";

    /**
     * The defaults are also the upper bounds: getInterval accepts a property value only from 0 up
     * to these.
     */
    private static final long DEFAULT_MIN_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
    private static final long DEFAULT_MAX_INTERVAL_MS = TimeUnit.HOURS.toMillis(12);

    /**
     * The moment all dates of one check are compared with.
     */
    @NotNull
    public static Date getNow() {
        // Each call reads the clock anew; checkLicense takes it once so all rules see the same
        // moment, while isExpired and daysUntil read it themselves.
        return new Date();
    }

    /**
     * Start of the committer counting period: commits made since then count against the limits.
     */
    @NotNull
    public static Date getOneYearAgo() {
        return RegistrationDates.getCountingStartDate();
    }

    /**
     * True once the date has passed.
     */
    public static boolean isExpired(@NotNull Date date) {
        // A date equal to now already counts as expired.
        return !date.after(getNow());
    }

    /**
     * Whole days left until the date, counting a started day as one; 0 once it has passed.
     */
    public static int daysUntil(@NotNull Date date) {
        // Rounds up: 1.5 days left gives 2, exactly one day gives 1, 1 ms gives 1.
        final long millis = date.getTime() - getNow().getTime();
        if (millis <= 0) {
            return 0;
        }
        final long day = TimeUnit.DAYS.toMillis(1);
        return (int) ((millis + day - 1) / day);
    }

    /**
     * How long a committer report may be reused, in ms: one hour; the system property may only
     * shorten it.
     */
    public static long getMinInterval() {
        return getInterval(MIN_INTERVAL_PROPERTY, DEFAULT_MIN_INTERVAL_MS);
    }

    /**
     * The age, in ms, after which a committer report is always counted again: twelve hours; the
     * system property may only shorten it.
     */
    public static long getMaxInterval() {
        return getInterval(MAX_INTERVAL_PROPERTY, DEFAULT_MAX_INTERVAL_MS);
    }

    private static long getInterval(@NotNull String property, long defaultValue) {
        final String value = System.getProperty(property);
        if (value != null) {
            try {
                // A value such as "600000" (ten minutes) applies; a negative value or one above
                // the default falls back to the default silently, a non-number is logged first.
                final long interval = Long.parseLong(value.trim());
                if (interval >= 0 && interval <= defaultValue) {
                    return interval;
                }
            } catch (NumberFormatException e) {
                Logger2.getInstance().warn(e);
            }
        }
        return defaultValue;
    }

    /**
     * The violation reported when the licence data of the repository at the location cannot be
     * read.
     */
    @NotNull
    public static LicenseViolation createCorruptedLicenseViolation(@NotNull File location, @Nullable String message) {
        // Always dated now, since no earlier check is consulted here.
        return new LicenseViolation(ViolationType.INVALID_REPOSITORY_SIGNATURE, getNow(), false,
                "Invalid repository signature at '%s': %s", location, message == null ? "unknown error" : message);
    }

    @NotNull
    private final AbstractRepositoryConfigurator repository;
    @NotNull
    private final List<LicenseSource> gitLabAccess = new ArrayList<LicenseSource>();
    @NotNull
    private final Set<ViolationType> ignoredTypes = EnumSet.noneOf(ViolationType.class);

    private boolean forced;
    private boolean checkEnabled = true;
    @Nullable
    private String repositoryName;
    @Nullable
    private RepositorySettings licenseConfig;
    @Nullable
    private LicenseRecord licenseRecord;
    @Nullable
    private Version installedVersion;
    @NotNull
    private SyncMode mode = SyncMode.DEFAULT;

    /**
     * -1 means not counted; a limit that applies then counts as exceeded.
     */
    private int globalCommitters = -1;
    private int gitCommitters = -1;

    public LicenseChecker(@NotNull AbstractRepositoryConfigurator repository) {
        this.repository = repository;
    }

    /**
     * A forced check dates every violation it finds now; otherwise a violation that the previous
     * check found already keeps the date it was first found.
     */
    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * When set (the default), every violation found is also written to the log as a warning.
     */
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    /**
     * The name (id) of the key to check; the key the licence config names when not set.
     */
    public void setRepositoryName(@Nullable String repositoryName) {
        this.repositoryName = repositoryName;
    }

    /**
     * The licence config of the repository: its registration data.
     */
    public void setLicenseConfig(@Nullable RepositorySettings licenseConfig) {
        this.licenseConfig = licenseConfig;
    }

    public void setLicense(@Nullable RepositorySettings licenseConfig) {
        setLicenseConfig(licenseConfig);
    }

    public void setSettings(@Nullable RepositorySettings licenseConfig) {
        setLicenseConfig(licenseConfig);
    }

    /**
     * This overload sets the licence config; the setKey overloads taking a source or settings add
     * a GitLab access instead.
     */
    public void setKey(@Nullable RepositorySettings licenseConfig) {
        setLicenseConfig(licenseConfig);
    }

    /**
     * The registry record of the key: the repositories registered with it.
     */
    public void setLicenseRecord(@Nullable LicenseRecord licenseRecord) {
        this.licenseRecord = licenseRecord;
    }

    public void setRecord(@Nullable LicenseRecord licenseRecord) {
        setLicenseRecord(licenseRecord);
    }

    /**
     * The version of the binaries installed for the repository; the running version when not set.
     */
    public void setInstalledVersion(@Nullable Version installedVersion) {
        this.installedVersion = installedVersion;
    }

    /**
     * A GitLab access (token and port) whose users count against the GitLab users limit.
     */
    public void addSource(@Nullable LicenseSource source) {
        // Null sources are ignored; sources only accumulate and are never removed.
        if (source != null) {
            gitLabAccess.add(source);
        }
    }

    public void setKey(@Nullable LicenseSource source) {
        addSource(source);
    }

    public void setKey(@Nullable SvnGitSettings settings) {
        // The settings are added as a GitLab access source, not as the licence config.
        addSource(settings);
    }

    public void setStorage(@Nullable LicenseSource source) {
        addSource(source);
    }

    /**
     * The listener of the registration the check is made for; it is asked for GitLab access too.
     */
    public void setMode(@Nullable SyncMode mode) {
        this.mode = mode == null ? SyncMode.DEFAULT : mode;
        // Each call also adds the mode as a GitLab access source; sources added earlier are kept.
        addSource(this.mode);
    }

    /**
     * A violation type the caller does not stop at: it is left out of the result.
     */
    public void setType(@NotNull ViolationType type) {
        // Types only accumulate; an ignored type cannot be taken back.
        ignoredTypes.add(type);
    }

    /**
     * Global committers counted over the registered repositories since getOneYearAgo(); -1 when
     * not counted.
     */
    public void setGlobalCommitters(int globalCommitters) {
        this.globalCommitters = globalCommitters;
    }

    /**
     * Git committers counted since getOneYearAgo(); -1 when not counted.
     */
    public void setGitCommitters(int gitCommitters) {
        this.gitCommitters = gitCommitters;
    }

    public List<LicenseViolation> getViolations() {
        // Runs the whole check again on each call; nothing is cached.
        return checkLicense();
    }

    /**
     * Checks every rule and returns the violations found, in the order of the rules.
     */
    @NotNull
    public List<LicenseViolation> checkLicense() {
        final Date now = getNow();
        // Unforced checks read the earlier violation dates through repository.createLock(); forced
        // ones skip it, so every date below is now.
        final RegistrationManager previous = forced ? null : repository.createLock();
        final List<LicenseViolation> violations = new ArrayList<LicenseViolation>();
        final RepositorySettings settings = licenseConfig;
        // An explicit repositoryName wins over the key the licence config names.
        final String name = repositoryName != null ? repositoryName : settings == null ? null : settings.getKeyName();

        // Without a known key nothing else can be checked, so this is the only violation; if
        // NO_LICENSE is ignored the result is empty.
        if (settings == null || name == null || !settings.containsKey(name)) {
            violations.add(violation(previous, ViolationType.NO_LICENSE, now, false,
                    "No registration key is registered for the repository at '%s'.", repository.getDirectory()));
            return report(violations);
        }

        // Unlike the case above, the remaining rules are still checked, so one run may report this
        // together with other violations.
        if (!isKeyInstalled(name)) {
            violations.add(violation(previous, ViolationType.NO_LICENSE, now, false,
                    "Registration key '%s' is not installed at '%s' or is invalid.", name, repository.getSettings().getKeyFile()));
        }

        // An unset installed version means the running build is checked.
        final Version version = installedVersion == null ? Version.getInstance() : installedVersion;
        if (version.isEap()) {
            // No expiry is known for an early access build, so it counts as expired.
            violations.add(violation(previous, ViolationType.EAP_BUILD_EXPIRED, now, true,
                    "Early access build %s has expired.", version.getBuildVersion()));
        }

        final Date expires = settings.getExpirationDate(name);
        // Expiry is reached at the stored moment itself: now equal to expires already fails.
        if (expires != null && !now.before(expires)) {
            // A true getFlag reports the expiry as a trial one; the date rule is the same.
            if (settings.getFlag(name)) {
                violations.add(violation(previous, ViolationType.TRIAL_LICENSE_EXPIRED, now, false,
                        "Trial registration key '%s' has expired on %s.", name, expires));
            } else {
                violations.add(violation(previous, ViolationType.LICENSE_EXPIRED, now, false,
                        "Registration key '%s' has expired on %s.", name, expires));
            }
        }

        final LicenseVersion supported = settings.getSupportedVersions(name);
        if (supported != null && !supported.supports(version.getBuildVersion(), version.isEap())) {
            violations.add(violation(previous, ViolationType.SUPPORTED_VERSIONS_MISMATCH, now, false,
                    "Registration key '%s' supports versions %s only, installed is %s.", name, supported, version.getBuildVersion()));
        }

        // A build made exactly at the upgrade-until moment still passes, since after() is strict.
        final Date upgradeUntil = settings.getSyncedDate(name);
        if (upgradeUntil != null) {
            final Date buildTime = version.getBuildTime();
            // A build whose date is unknown cannot be shown to fall within the upgrade period.
            if (buildTime == null || buildTime.after(upgradeUntil)) {
                violations.add(violation(previous, ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED, now, false,
                        "Registration key '%s' allows upgrades until %s only.", name, upgradeUntil));
            }
        }

        final RepositoryId supportedRepositoryId = settings.getSupportedRepositoryId(name);
        if (supportedRepositoryId != null && !supportedRepositoryId.equals(settings.getRepositoryId())) {
            violations.add(violation(previous, ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH, now, false,
                    "Registration key '%s' is issued for repository %s.", name, supportedRepositoryId));
        }

        // The repositories counted are the ids the registry record holds.
        final int repositoriesLimit = settings.getMaximumRepositories(name);
        if (isLimited(repositoriesLimit)) {
            // Without a registry record the count is -1 and the limit counts as exceeded; a count
            // equal to the limit passes.
            final int repositories = licenseRecord == null ? -1 : licenseRecord.getRepositoryIds().size();
            if (repositories < 0 || repositories > repositoriesLimit) {
                violations.add(violation(previous, ViolationType.REPOSITORIES_LIMIT_EXCEEDED, now, false,
                        "Registration key '%s' allows %s repositories, registered are %s.", name, repositoriesLimit, describeCount(repositories)));
            }
        }

        // A count equal to the limit passes; only more, or an uncounted -1, fails.
        final int globalLimit = settings.getTimeout(name);
        if (isLimited(globalLimit) && (globalCommitters < 0 || globalCommitters > globalLimit)) {
            violations.add(violation(previous, ViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED, now, false,
                    "Registration key '%s' allows %s committers, found are %s.", name, globalLimit, describeCount(globalCommitters)));
        }

        final int gitLimit = settings.getPort(name);
        if (isLimited(gitLimit) && (gitCommitters < 0 || gitCommitters > gitLimit)) {
            violations.add(violation(previous, ViolationType.GIT_COMMITTERS_LIMIT_EXCEEDED, now, false,
                    "Registration key '%s' allows %s Git committers, found are %s.", name, gitLimit, describeCount(gitCommitters)));
        }

        final int gitLabUsersLimit = settings.getRetries(name);
        if (isLimited(gitLabUsersLimit)) {
            // GitLab users are not counted by this program, so the limit cannot be shown to hold.
            violations.add(violation(previous, hasGitLabAccess() ? ViolationType.GITLAB_REQUEST_FAILED : ViolationType.GITLAB_INSTALLATION_MISSING, now, false,
                    "Registration key '%s' allows %s GitLab users; the GitLab users could not be counted.", name, gitLabUsersLimit));
        }

        return report(violations);
    }

    /**
     * The key installed with the repository must load as a valid key of that name.
     */
    private boolean isKeyInstalled(@NotNull String name) {
        final File keyFile = repository.getSettings().getKeyFile();
        // A missing key file, or a directory in its place, counts as not installed.
        if (keyFile == null || !keyFile.isFile()) {
            return false;
        }
        try {
            final License key = License.load(keyFile);
            // The file must hold the very key named, not just any valid key.
            return key != null && name.equals(key.getKeyId());
        } catch (LicenseException e) {
            Logger2.getInstance().warn(e);
            return false;
        } catch (RuntimeException e) {
            Logger2.getInstance().warn(e);
            return false;
        }
    }

    private boolean hasGitLabAccess() {
        for (LicenseSource access : gitLabAccess) {
            // An access without a token does not count as GitLab access.
            if (access.getGitlabToken() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A limit of 0 or less, or Integer.MAX_VALUE, means no limit.
     */
    private static boolean isLimited(int limit) {
        // 0 and -1 mean unlimited, as does Integer.MAX_VALUE; 1 allows exactly one.
        return limit > 0 && limit != Integer.MAX_VALUE;
    }

    @NotNull
    private static String describeCount(int count) {
        return count < 0 ? "not counted" : String.valueOf(count);
    }

    @NotNull
    private static LicenseViolation violation(@Nullable RegistrationManager previous, @NotNull ViolationType type, @NotNull Date now,
                                              boolean eap, @NotNull String message, Object... args) {
        // A type the earlier check recorded keeps that earlier date instead of restarting from
        // now.
        Date date = previous == null ? null : previous.getEntryDate(type);
        if (date == null) {
            date = now;
        }
        return new LicenseViolation(type, date, eap, message, args);
    }

    @NotNull
    private List<LicenseViolation> report(@NotNull List<LicenseViolation> violations) {
        final List<LicenseViolation> result = new ArrayList<LicenseViolation>();
        // The LinkedHashSet drops duplicates by equals and keeps the rule order.
        for (LicenseViolation violation : new LinkedHashSet<LicenseViolation>(violations)) {
            // Ignored types are dropped only here, after every rule ran, so they are neither
            // logged nor returned.
            if (ignoredTypes.contains(violation.getType())) {
                continue;
            }
            if (checkEnabled) {
                Logger2.getInstance().warn("License violation: %s", violation.getMessage());
            }
            result.add(violation);
        }
        // Unmodifiable: callers cannot add or drop violations in the result.
        return Collections.unmodifiableList(result);
    }

    /**
     * The Subversion credentials of the run (hook2.RegistrationTask; 002 twin setAuthenticator);
     * not kept: the check reads no Subversion data.
     */
    public void setStorage(@Nullable org.tmatesoft.translator.auth.SvnAuthProvider authProvider) {
    }
}
