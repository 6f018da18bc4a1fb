package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.chook.RegistrationDates;
import org.tmatesoft.translator.command.ProgressListener;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseType;
import org.tmatesoft.translator.license.LicenseVersion;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.Version;

/**
 * The licence check of one repository: compares the registration data kept with the repository
 * (its PathMapper), the registry record of the key (RepositoryLicense), the installed key file and
 * the committer counts it is given with what the key allows, and returns one violation per rule
 * that is broken. Whatever it cannot verify counts as broken: a missing or unreadable key, a limit
 * that applies but was not counted, GitLab users it cannot count.
 * <p>
 * Its callers: CommitterCounter (the periodic check, created by AbstractRepository.createDataConfig)
 * and RegistrationTask (the check of a key being registered, under the names LicenseValidation and
 * KeyValidation).
 */
public class LicenseChecker {

    /**
     * The violation reported for a repository whose registration data cannot be read.
     */
    public static LicenseViolation invalidSignatureViolation(File repositoryDir) {
        // Dated now and never flagged as an early access violation.
        return new LicenseViolation(ViolationType.INVALID_REPOSITORY_SIGNATURE, new Date(), false,
                "Invalid repository signature at '%s'.", repositoryDir);
    }

    /**
     * Start of the committer counting period: commits made since then count against the limits.
     */
    public static Date getDateOneYearAgo() {
        // The counting start is taken from RegistrationDates as it is; no offset is applied here.
        return RegistrationDates.getCountingStartDate();
    }

    private final AbstractRepository repository;

    private final List<RepositoryLocation2> gitLabAccess = new ArrayList<RepositoryLocation2>();
    private final Set<ViolationType> checkedTypes = EnumSet.noneOf(ViolationType.class);

    private boolean externalLicense;
    private boolean warningsEnabled = true;
    private boolean strictMode;
    private boolean keyCheck = true;

    private String repositoryId;
    private PathMapper settingsStore;
    private RepositoryLicense repositoryRegistry;
    private RegistrationManager licenseInfo;
    private RepositoryConfig repositoryConfig;
    private Version installedVersion;
    private SvnAuthProvider authenticator;
    private ProgressListener progressListener = ProgressListener.NONE;

    /**
     * -1 means not counted. Any committer limit that applies then counts as exceeded.
     */
    private int globalCommitters = -1;
    private int gitCommitters = -1;

    public LicenseChecker(AbstractRepository repository) {
        this.repository = repository;
    }

    // settings of a check

    /**
     * True when the key was given from outside the repository (a forced reload of the licence).
     */
    public void setExternalLicense(boolean externalLicense) {
        this.externalLicense = externalLicense;
    }

    /**
     * When set, every violation found is also written to the log as a warning.
     */
    public void setWarningsEnabled(boolean warningsEnabled) {
        this.warningsEnabled = warningsEnabled;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * Whether the installed key file is checked too (on unless a caller turns it off).
     */
    public void setKeyCheck(boolean keyCheck) {
        this.keyCheck = keyCheck;
    }

    /**
     * The name of the key the repository is registered with.
     */
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public void setKey(String key) {
        setRepositoryId(key);
    }

    /**
     * The registration data of the repository.
     */
    public void setSettingsStore(PathMapper settingsStore) {
        this.settingsStore = settingsStore;
    }

    public void setLicenseConfig(PathMapper licenseConfig) {
        setSettingsStore(licenseConfig);
    }

    /**
     * The registry record of the key: the repositories registered with it.
     */
    public void setRepositoryRegistry(RepositoryLicense repositoryRegistry) {
        this.repositoryRegistry = repositoryRegistry;
    }

    public void setRepositoryLicense(RepositoryLicense repositoryLicense) {
        setRepositoryRegistry(repositoryLicense);
    }

    /**
     * The violations of the previous check: a violation found again keeps the date it was first
     * found.
     */
    public void setLicenseInfo(RegistrationManager licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
        // The config is also added as a GitLab access. A null config is skipped by addChecker.
        addKey(repositoryConfig);
    }

    /**
     * The version of the binaries installed for the repository; the running version when not set.
     */
    public void setInstalledVersion(Version installedVersion) {
        this.installedVersion = installedVersion;
    }

    public void setAuthenticator(SvnAuthProvider authenticator) {
        this.authenticator = authenticator;
    }

    public void setProgressListener(ProgressListener progressListener) {
        // Null becomes NONE, so the listener is never null.
        this.progressListener = progressListener == null ? ProgressListener.NONE : progressListener;
    }

    public void setListener(ProgressListener listener) {
        setProgressListener(listener);
    }

    /**
     * Global committers counted over the registered repositories since getDateOneYearAgo().
     */
    public void setGlobalCommitters(int globalCommitters) {
        this.globalCommitters = globalCommitters;
    }

    /**
     * Git committers counted since getDateOneYearAgo().
     */
    public void setGitCommitters(int gitCommitters) {
        this.gitCommitters = gitCommitters;
    }

    /**
     * A GitLab access (token and port) whose users count against the GitLab users limit.
     */
    public void addChecker(RepositoryLocation2 access) {
        // Null accesses are ignored.
        if (access != null) {
            gitLabAccess.add(access);
        }
    }

    public void addKey(RepositoryLocation2 access) {
        addChecker(access);
    }

    /**
     * A violation type the caller checks for. Every rule is always checked; the listed types are
     * reported like all others.
     */
    public void addViolationType(ViolationType type) {
        checkedTypes.add(type);
    }

    // the check

    public List checkLicense() {
        return validate();
    }

    /**
     * Checks every rule and returns the violations found, in the order of the rules.
     */
    public List validate() {
        final Date now = new Date();
        final List<LicenseViolation> violations = new ArrayList<LicenseViolation>();
        final String name = getKeyName();

        // Without registration data or a key name no other rule can be read. This is then the only
        // violation returned.
        if (settingsStore == null || name == null || !settingsStore.hasLicense(name)) {
            violations.add(violation(ViolationType.NO_LICENSE, now, false,
                    "No registration key is registered for the repository at '%s'.", repository.getRepositoryDir()));
            return report(violations);
        }

        // This cannot repeat the NO_LICENSE above: that branch has already returned.
        if (keyCheck && !isKeyInstalled(name)) {
            violations.add(violation(ViolationType.NO_LICENSE, now, false,
                    "Registration key '%s' is not installed or is invalid.", name));
        }

        // Without an installed version the running version is checked.
        final Version version = installedVersion == null ? Version.getInstance() : installedVersion;
        if (version.isEap()) {
            // No expiry is known for an early access build, so it counts as expired.
            violations.add(violation(ViolationType.EAP_BUILD_EXPIRED, now, true,
                    "Early access build %s has expired.", version.getBuildVersion()));
        }

        final Date expires = settingsStore.getExpireTime(name);
        // A key expires at its expiry instant itself: an expiry equal to now already counts.
        if (expires != null && !now.before(expires)) {
            if (settingsStore.getLicenseTrial(name)) {
                violations.add(violation(ViolationType.TRIAL_LICENSE_EXPIRED, now, false,
                        "Trial registration key '%s' has expired on %s.", name, expires));
            } else {
                violations.add(violation(ViolationType.LICENSE_EXPIRED, now, false,
                        "Registration key '%s' has expired on %s.", name, expires));
            }
        }

        final LicenseVersion supported = settingsStore.getLicenseVersion(name);
        // A null supported range puts no restriction on the version.
        if (supported != null && !supported.supports(version.getBuildVersion(), version.isEap())) {
            violations.add(violation(ViolationType.SUPPORTED_VERSIONS_MISMATCH, now, false,
                    "Registration key '%s' supports versions %s only, installed is %s.", name, supported, version.getBuildVersion()));
        }

        final Date upgradeUntil = settingsStore.getUpgradeUntilTime(name);
        if (upgradeUntil != null) {
            final Date buildTime = version.getBuildTime();
            // A build whose date is unknown cannot be shown to fall within the upgrade period.
            if (buildTime == null || buildTime.after(upgradeUntil)) {
                violations.add(violation(ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED, now, false,
                        "Registration key '%s' allows upgrades until %s only.", name, upgradeUntil));
            }
        }

        final RepositoryId supportedRepositoryId = settingsStore.getLicenseRepositoryId(name);
        // The key's repository id is compared with the repository's own id. A key without one fits
        // any repository.
        if (supportedRepositoryId != null && !supportedRepositoryId.equals(settingsStore.getRepositoryId())) {
            violations.add(violation(ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH, now, false,
                    "Registration key '%s' is issued for repository %s.", name, supportedRepositoryId));
        }

        final int repositoriesLimit = settingsStore.getRepositoriesLimit(name);
        if (isLimited(repositoriesLimit)) {
            // A missing registry record gives -1, which fails the check, so the limit is never
            // passed unverified.
            final int repositories = repositoryRegistry == null ? -1 : repositoryRegistry.getActiveRepositories().size();
            // Example: a limit of 5 passes with 5 registered and fails with 6.
            if (repositories < 0 || repositories > repositoriesLimit) {
                violations.add(violation(ViolationType.REPOSITORIES_LIMIT_EXCEEDED, now, false,
                        "Registration key '%s' allows %s repositories, registered are %s.", name, repositoriesLimit, describeCount(repositories)));
            }
        }

        final int globalLimit = settingsStore.getGlobalCommittersLimit(name);
        // Example: a limit of 10 passes with 10 and fails with 11 or with -1 (never set).
        if (isLimited(globalLimit) && (globalCommitters < 0 || globalCommitters > globalLimit)) {
            violations.add(violation(ViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED, now, false,
                    "Registration key '%s' allows %s committers, found are %s.", name, globalLimit, describeCount(globalCommitters)));
        }

        final int gitLimit = settingsStore.getGitCommittersLimit(name);
        // Same rule as the global limit, applied to the Git committer count.
        if (isLimited(gitLimit) && (gitCommitters < 0 || gitCommitters > gitLimit)) {
            violations.add(violation(ViolationType.GIT_COMMITTERS_LIMIT_EXCEEDED, now, false,
                    "Registration key '%s' allows %s Git committers, found are %s.", name, gitLimit, describeCount(gitCommitters)));
        }

        final int gitLabUsersLimit = settingsStore.getGitLabUsersLimit(name);
        // Raised only when some GitLab access with a non-null path was added. Without one the
        // limit is not reported.
        if (isLimited(gitLabUsersLimit) && hasGitLabAccess()) {
            // GitLab users are not counted by this program, so the limit cannot be shown to hold.
            violations.add(violation(ViolationType.GITLAB_REQUEST_FAILED, now, false,
                    "Registration key '%s' allows %s GitLab users; the GitLab users could not be counted.", name, gitLabUsersLimit));
        }

        return report(violations);
    }

    private String getKeyName() {
        // An explicitly set key name takes precedence over the name stored in the registration
        // data.
        if (repositoryId != null) {
            return repositoryId;
        }
        return settingsStore == null ? null : settingsStore.getRepositoryLicense();
    }

    /**
     * The key installed with the repository must load as a valid key of that name.
     */
    private boolean isKeyInstalled(String name) {
        final File keyFile = repository.getSettings().getLicenseFile();
        // A missing path, or a path that is not a regular file, counts as not installed.
        if (keyFile == null || !keyFile.isFile()) {
            return false;
        }
        try {
            final License key = License.load(keyFile);
            // The key file must carry the same id as the registered name. A valid key for another
            // name fails.
            return key != null && name.equals(key.getId());
        } catch (LicenseException e) {
            Log.getInstance().logException(e);
            return false;
        } catch (RuntimeException e) {
            Log.getInstance().logException(e);
            return false;
        }
    }

    private boolean hasGitLabAccess() {
        for (RepositoryLocation2 access : gitLabAccess) {
            // An access without a path does not count as GitLab access.
            if (access.getPath() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A limit of 0 or less, or Integer.MAX_VALUE, means no limit.
     */
    private static boolean isLimited(int limit) {
        // Examples: 0, -1 and Integer.MAX_VALUE mean no limit; 5 is a limit.
        return limit > 0 && limit != Integer.MAX_VALUE;
    }

    private static String describeCount(int count) {
        // -1 is shown as "not counted" in messages.
        return count < 0 ? "not counted" : String.valueOf(count);
    }

    /**
     * A violation found by the previous check keeps the date it was first found.
     */
    private LicenseViolation violation(ViolationType type, Date now, boolean eap, String message, Object... args) {
        // The date is looked up by type, so each type keeps the date of its first finding.
        Date date = licenseInfo == null ? null : licenseInfo.getEntryDate(type);
        if (date == null) {
            date = now;
        }
        return new LicenseViolation(type, date, eap, message, args);
    }

    private List report(List<LicenseViolation> violations) {
        // Warnings are written before duplicates are removed below, so a repeated violation is
        // logged once per occurrence.
        if (warningsEnabled) {
            for (LicenseViolation violation : violations) {
                Log.getInstance().warn("License violation: %s", violation.getMessage());
            }
        }
        // The LinkedHashSet drops equal violations and keeps first-seen order. Callers get a copy
        // they cannot modify.
        return Collections.unmodifiableList(new ArrayList<LicenseViolation>(new LinkedHashSet<LicenseViolation>(violations)));
    }
}
