package org.tmatesoft.translator.config;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key of one value in a {@link ConfigFile}: section, optional subsection and name. Entries are
 * values: the with/in/for methods return a new entry.
 */
public final class ConfigEntry {

    /**
     * These three sit in the ROOT section with no subsection.
     */
    public static final ConfigEntry REGISTRATION_TIME = of(OptionValue.ROOT, "registrationTime");
    public static final ConfigEntry LAST_SYNC_DATE = of(OptionValue.ROOT, "lastSyncDate");
    public static final ConfigEntry RUN_OWNER_FILE = of(OptionValue.ROOT, "ownerFile");

    /** Entries of one recorded sync error, in a subsection named by the error id. */
    public static final ConfigEntry ENTRY_INDEX = of(OptionValue.UNKNOWN_SECTION, "index");
    /**
     * Like ENTRY_INDEX, these carry no subsection of their own; pair each with the error id
     * through withSubsection before reading or writing.
     */
    public static final ConfigEntry ENTRY_FIRST = of(OptionValue.UNKNOWN_SECTION, "command");
    public static final ConfigEntry ENTRY_SECOND = of(OptionValue.UNKNOWN_SECTION, "reason");
    public static final ConfigEntry ENTRY_THIRD = of(OptionValue.UNKNOWN_SECTION, "details");
    public static final ConfigEntry ENTRY_FOURTH = of(OptionValue.UNKNOWN_SECTION, "message");
    public static final ConfigEntry ENTRY_DATE = of(OptionValue.UNKNOWN_SECTION, "date");
    public static final ConfigEntry ENTRY_FILE = of(OptionValue.UNKNOWN_SECTION, "file");

    /** The shared daemon's HTTP port and the path of its directory. */
    public static final ConfigEntry PORT = of(OptionValue.of("http"), "port");
    public static final ConfigEntry SHARED_DAEMON_PATH = of(OptionValue.DAEMON, "path");
    /** The git executable the translator runs ([core] gitPath). */
    public static final ConfigEntry GIT_COMMAND = of(OptionValue.of("core"), "gitPath");

    @NotNull
    private final OptionValue section;
    @Nullable
    private final String subsection;
    @NotNull
    private final String name;

    /**
     * All fields are final and there are no setters, so an entry can be shared and used as a map
     * key.
     */
    private ConfigEntry(@NotNull OptionValue section, @Nullable String subsection, @NotNull String name) {
        this.section = section;
        this.subsection = subsection;
        this.name = name;
    }

    @NotNull
    public static ConfigEntry of(@NotNull OptionValue section, @NotNull String name) {
        return new ConfigEntry(section, null, name);
    }

    /**
     * Same as of(section, name): the entry has no subsection.
     */
    @NotNull
    public static ConfigEntry create(@NotNull OptionValue section, @NotNull String name) {
        return of(section, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull OptionValue section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(section, subsection, name);
    }

    /**
     * Takes the section by name and wraps it with OptionValue.of.
     */
    @NotNull
    public static ConfigEntry create(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(OptionValue.of(section), subsection, name);
    }

    /**
     * Same as create(section, subsection, name).
     */
    @NotNull
    public static ConfigEntry createInSubsection(@NotNull OptionValue section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(section, subsection, name);
    }

    @NotNull
    public OptionValue getSection() {
        return section;
    }

    @Nullable
    public String getSubsection() {
        return subsection;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Only the section changes; subsection and name carry over.
     */
    @NotNull
    public ConfigEntry withSection(@NotNull String sectionName) {
        return new ConfigEntry(OptionValue.of(sectionName), subsection, name);
    }

    @NotNull
    public ConfigEntry inSection(@NotNull OptionValue newSection) {
        return new ConfigEntry(newSection, subsection, name);
    }

    /**
     * Null gives an entry with no subsection; the receiver itself is unchanged.
     */
    @NotNull
    public ConfigEntry withSubsection(@Nullable String newSubsection) {
        return new ConfigEntry(section, newSubsection, name);
    }

    /**
     * forKey, forSubsection and forName all make the same call to withSubsection.
     */
    @NotNull
    public ConfigEntry forKey(@Nullable String newSubsection) {
        return withSubsection(newSubsection);
    }

    @NotNull
    public ConfigEntry forSubsection(@Nullable String newSubsection) {
        return withSubsection(newSubsection);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and since the class is final no subclass can make equality
        // asymmetric.
        if (!(o instanceof ConfigEntry)) {
            return false;
        }
        ConfigEntry that = (ConfigEntry) o;
        // Subsection is compared null-safely, so an entry without a subsection never equals one
        // that has a subsection.
        return section.equals(that.section) && Objects.equals(subsection, that.subsection) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries hash alike.
        return Objects.hash(section, subsection, name);
    }

    @Override
    public String toString() {
        // Example: a section named core with name gitPath gives core.gitPath; with subsection x,
        // it gives core.x.gitPath.
        return section.getName() + (subsection != null ? "." + subsection : "") + "." + name;
    }

    /**
     * The same entry in the subsection of that name (a licence id, a repository name).
     */
    @NotNull
    public ConfigEntry forName(@Nullable String newSubsection) {
        return withSubsection(newSubsection);
    }

    // The registration info file of a repository (RepositorySettings) and the registry entry of a
    // registration key (license.RepositoryConfig): the same git-config keys as the 002 Setting
    // constants of the same names (repository*, license*, registryUrl, gitlab*, git*).

    public static final ConfigEntry REPOSITORY_ID = of(OptionValue.STATE, "id");
    public static final ConfigEntry REPOSITORY_LICENSE = of(OptionValue.STATE, "license");
    public static final ConfigEntry REPOSITORY_INSTALL_TIME = of(OptionValue.STATE, "installTime");
    public static final ConfigEntry REPOSITORY_31X_INSTALL_TIME = of(OptionValue.STATE, "31xInstallTime");
    public static final ConfigEntry REPOSITORY_INITIAL_REVISION = of(OptionValue.STATE, "initialRevision");
    public static final ConfigEntry REPOSITORY_REGISTER_TIME = of(OptionValue.STATE, "registerTime");
    public static final ConfigEntry REPOSITORY_MODIFIED_TIME = of(OptionValue.STATE, "modifiedTime");
    public static final ConfigEntry REPOSITORY_PATH = of(OptionValue.STATE, "path");
    public static final ConfigEntry REPOSITORY_GLOBAL_COMMITTERS_LIMIT = of(OptionValue.STATE, "globalCommittersLimit");
    public static final ConfigEntry REPOSITORY_GITLAB_USERS_LIMIT = of(OptionValue.STATE, "gitLabUsersLimit");
    public static final ConfigEntry REPOSITORY_GIT_COMMITTERS_LIMIT = of(OptionValue.STATE, "gitCommittersLimit");
    public static final ConfigEntry REPOSITORY_SVN_COMMITTERS_LIMIT = of(OptionValue.STATE, "svnCommittersLimit");
    public static final ConfigEntry REPOSITORY_COMMITTERS_LIMIT = of(OptionValue.STATE, "committersLimit");
    public static final ConfigEntry REPOSITORY_REPOSITORIES_LIMIT = of(OptionValue.STATE, "repositoriesLimit");

    /**
     * Several names here repeat names from the STATE group, such as registerTime and the limit
     * keys; only the section keeps them apart.
     */
    public static final ConfigEntry LICENSE_NAME = of(OptionValue.LICENSE, "name");
    public static final ConfigEntry LICENSE_PURCHASE_ID = of(OptionValue.LICENSE, "purchaseId");
    public static final ConfigEntry LICENSE_TRIAL = of(OptionValue.LICENSE, "trial");
    public static final ConfigEntry LICENSE_REGISTER_TIME = of(OptionValue.LICENSE, "registerTime");
    public static final ConfigEntry LICENSE_VERSIONS = of(OptionValue.LICENSE, "versions");
    public static final ConfigEntry LICENSE_UPGRADE_UNTIL_TIME = of(OptionValue.LICENSE, "upgradeUntilTime");
    public static final ConfigEntry LICENSE_EXPIRE_TIME = of(OptionValue.LICENSE, "expireTime");
    public static final ConfigEntry LICENSE_REPOSITORY_ID = of(OptionValue.LICENSE, "repositoryId");
    public static final ConfigEntry LICENSE_GLOBAL_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "globalCommittersLimit");
    public static final ConfigEntry LICENSE_GITLAB_USERS_LIMIT = of(OptionValue.LICENSE, "gitLabUsersLimit");
    public static final ConfigEntry LICENSE_GIT_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "gitCommittersLimit");
    public static final ConfigEntry LICENSE_SVN_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "svnCommittersLimit");
    public static final ConfigEntry LICENSE_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "committersLimit");
    public static final ConfigEntry LICENSE_REPOSITORIES_LIMIT = of(OptionValue.LICENSE, "repositoriesLimit");
    public static final ConfigEntry LICENSE_REGISTERED_GLOBAL_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "registeredGlobalCommittersLimit");
    public static final ConfigEntry LICENSE_REGISTERED_GITLAB_USERS_LIMIT = of(OptionValue.LICENSE, "registeredGitLabUsersLimit");
    public static final ConfigEntry LICENSE_REGISTERED_GIT_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "registeredGitCommittersLimit");
    public static final ConfigEntry LICENSE_REGISTERED_SVN_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "registeredSvnCommittersLimit");
    public static final ConfigEntry LICENSE_REGISTERED_COMMITTERS_LIMIT = of(OptionValue.LICENSE, "registeredCommittersLimit");
    public static final ConfigEntry LICENSE_REGISTERED_REPOSITORIES_LIMIT = of(OptionValue.LICENSE, "registeredRepositoriesLimit");

    public static final ConfigEntry REGISTRY_URL = of(OptionValue.TELEMETRY, "url");
    /**
     * GITLAB_TOKEN and GITLAB_PORT are also reachable below as MARKER and MARKER_REVISION.
     */
    public static final ConfigEntry GITLAB_TOKEN = of(OptionValue.HOOK, "token");
    public static final ConfigEntry GITLAB_PORT = of(OptionValue.HOOK, "port");
    public static final ConfigEntry GIT_DIRECTION = of(OptionValue.GIT, "direction");
    public static final ConfigEntry GIT_LICENSE_ID = of(OptionValue.GIT, "licenseId");

    // The same keys under the names RepositorySettings uses (per-licence keys take the licence id
    // as subsection: forName(id)).

    public static final ConfigEntry ROOT_URL = REPOSITORY_ID;
    /**
     * Each alias is the same instance as its target, so == holds between them. An alias must stay
     * below its target, because a static field read before its initializer has run is still null.
     */
    public static final ConfigEntry UUID = REPOSITORY_LICENSE;
    public static final ConfigEntry CREATED_DATE = REPOSITORY_INSTALL_TIME;
    public static final ConfigEntry MODIFIED_DATE = REPOSITORY_31X_INSTALL_TIME;
    public static final ConfigEntry LAST_REVISION = REPOSITORY_INITIAL_REVISION;
    public static final ConfigEntry TRANSLATION_DIRECTION = GIT_DIRECTION;
    public static final ConfigEntry STRING_VALUE = GIT_LICENSE_ID;
    public static final ConfigEntry EXTRA_VALUE = LICENSE_NAME;
    public static final ConfigEntry ALT_VALUE = LICENSE_PURCHASE_ID;
    public static final ConfigEntry FLAG = LICENSE_TRIAL;
    public static final ConfigEntry DATE = LICENSE_REGISTER_TIME;
    public static final ConfigEntry PRODUCT_VERSION = LICENSE_VERSIONS;
    public static final ConfigEntry SYNCED_DATE = LICENSE_UPGRADE_UNTIL_TIME;
    public static final ConfigEntry PUSHED_DATE = LICENSE_EXPIRE_TIME;
    public static final ConfigEntry ROOT_URL_FOR = LICENSE_REPOSITORY_ID;
    /**
     * TIMEOUT through LIMIT read keys in the LICENSE section; pair them with forName(id) for a
     * specific licence.
     */
    public static final ConfigEntry TIMEOUT = LICENSE_GLOBAL_COMMITTERS_LIMIT;
    public static final ConfigEntry RETRIES = LICENSE_GITLAB_USERS_LIMIT;
    public static final ConfigEntry DEPTH = LICENSE_SVN_COMMITTERS_LIMIT;
    public static final ConfigEntry THREADS = LICENSE_COMMITTERS_LIMIT;
    public static final ConfigEntry BATCH_SIZE = LICENSE_REPOSITORIES_LIMIT;
    public static final ConfigEntry TTL = LICENSE_REGISTERED_GLOBAL_COMMITTERS_LIMIT;
    public static final ConfigEntry INTERVAL = LICENSE_REGISTERED_GITLAB_USERS_LIMIT;
    public static final ConfigEntry SIZE = LICENSE_REGISTERED_GIT_COMMITTERS_LIMIT;
    public static final ConfigEntry MAX = LICENSE_REGISTERED_SVN_COMMITTERS_LIMIT;
    public static final ConfigEntry MIN = LICENSE_REGISTERED_COMMITTERS_LIMIT;
    public static final ConfigEntry LIMIT = LICENSE_REGISTERED_REPOSITORIES_LIMIT;
    public static final ConfigEntry REGISTERED_REFS = REGISTRY_URL;
    public static final ConfigEntry MARKER = GITLAB_TOKEN;
    public static final ConfigEntry MARKER_REVISION = GITLAB_PORT;

    // The same keys under the names license.RepositoryConfig uses (per-repository keys take the
    // repository id as subsection: forSubsection(id)).

    public static final ConfigEntry URL = LICENSE_NAME;
    /**
     * Some names here share an instance with the aliases above; for example, VERSION and
     * PRODUCT_VERSION are both LICENSE_VERSIONS.
     */
    public static final ConfigEntry VERSION = LICENSE_VERSIONS;
    public static final ConfigEntry ACTIVE = LICENSE_TRIAL;
    public static final ConfigEntry START_DATE = LICENSE_UPGRADE_UNTIL_TIME;
    public static final ConfigEntry END_DATE = LICENSE_EXPIRE_TIME;
    public static final ConfigEntry NOTE = LICENSE_REPOSITORY_ID;
    public static final ConfigEntry REPOSITORY_LIMIT = LICENSE_GLOBAL_COMMITTERS_LIMIT;
    public static final ConfigEntry COMMITTER_LIMIT = LICENSE_GITLAB_USERS_LIMIT;
    public static final ConfigEntry GIT_USER_LIMIT = LICENSE_GIT_COMMITTERS_LIMIT;
    public static final ConfigEntry REPOSITORY_COUNT = LICENSE_SVN_COMMITTERS_LIMIT;
    public static final ConfigEntry COMMITTER_COUNT = LICENSE_COMMITTERS_LIMIT;
    public static final ConfigEntry GIT_USER_COUNT = LICENSE_REPOSITORIES_LIMIT;
    /**
     * CHECK_DATE through COMMIT_COUNT read keys from the STATE group, not the LICENSE group.
     */
    public static final ConfigEntry CHECK_DATE = REPOSITORY_MODIFIED_TIME;
    public static final ConfigEntry REPOSITORY_FILE = REPOSITORY_PATH;
    public static final ConfigEntry LAST_UPDATE = REPOSITORY_REGISTER_TIME;
    public static final ConfigEntry FIRST_REVISION = REPOSITORY_GLOBAL_COMMITTERS_LIMIT;
    public static final ConfigEntry HEAD_REVISION = REPOSITORY_GIT_COMMITTERS_LIMIT;
    public static final ConfigEntry MIN_REVISION = REPOSITORY_SVN_COMMITTERS_LIMIT;
    public static final ConfigEntry MAX_REVISION = REPOSITORY_COMMITTERS_LIMIT;
    public static final ConfigEntry COMMIT_COUNT = REPOSITORY_REPOSITORIES_LIMIT;

    /** Whether a Git author missing from the authors mapping is rejected ([core] rejectUnmappedGitAuthor). */
    public static final ConfigEntry REQUIRE_AUTHORS_MAPPING = of(OptionValue.GENERAL, "rejectUnmappedGitAuthor");
}
