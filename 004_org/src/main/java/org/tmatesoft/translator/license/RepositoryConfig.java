/*
 * Each instance wraps one ConfigFile, opened from a file and that file's parent directory,
 * together with a name and the Platform2 that refresh hands the file to. License fields are plain
 * entries: url, purchase id, version, active flag, two dates, note and six integer counts.
 * Per-repository data sits in subsections of OptionValue.REPOSITORIES, each keyed by the string
 * form of a RepositoryId. Most setters remove their entry when given null, false or a negative
 * number, and the matching getters then return null, false or -1. applyConfig and loadFromStorage
 * fill the license fields, loadFromRepository fills one repository subsection, and refresh writes
 * the result to disk.
 */
package org.tmatesoft.translator.license;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.chook.RepositoryRoot;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.OptionValue;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads and writes one named license and repository entry through a ConfigFile: save reads the
 * file, changes stay in memory until refresh writes them.
 */
public class RepositoryConfig {

    public static RepositoryConfig create(@NotNull Platform2 context, @NotNull File settings, @NotNull String name) {
        ConfigFile config = ConfigFile.open(settings, settings.getParentFile());
        return new RepositoryConfig(context, config, name);
    }

    @NotNull
    private final Platform2 context;

    @NotNull
    private final ConfigFile settings;

    @NotNull
    private final String name;

    private RepositoryConfig(@NotNull Platform2 context, @NotNull ConfigFile settings, @NotNull String name) {
        this.context = context;
        this.settings = settings;
        this.name = name;
    }

    @NotNull
    private ConfigFile getSettings() {
        return this.settings;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    public void save() {
        this.getSettings().load();
    }

    /**
     * Stamps every repository that has no check date with one shared timestamp, writes the file,
     * then hands it to removeFiles; repositories that already have a check date keep it.
     */
    public void refresh() {
        // One Date is taken before the loop, so each repository stamped in the same call gets the
        // identical time.
        Date now = new Date();

        Set<RepositoryId> repositories = this.getRepositories();
        for (RepositoryId id : repositories) {
            // set the check date for all new repos
            Date date = this.getCheckDate(id);
            // Only ids that are subsections of REPOSITORIES are visited, and a non-null date is
            // left alone, so calling refresh twice keeps the first stamp.
            if (date == null) {
                this.setCheckDate(id, now);
            }
        }

        // The file is written before removeFiles, so the check dates reach the file before the file
        // is passed on.
        this.getSettings().save();

        // The array holds only this config's own file, which was just written by the save above.
        File[] files = {this.getSettings().getFile()};
        this.context.removeFiles(files);
    }

    public boolean isModified() {
        // The result is the ConfigFile's writable flag; no in-memory field is compared to decide
        // it.
        return this.getSettings().isWritable();
    }

    /**
     * Copies License getters into fields in a fixed pairing: getName into url, isTrial into
     * active, getFreeUpgradesUntil into start date, getCommitters into repository limit, and so
     * on. When a getter throws LicenseException, it is rethrown wrapped in TranslatorException,
     * and fields already set before that getter stay changed in memory. Nothing reaches disk until
     * refresh.
     */
    public void applyConfig(@NotNull License license) throws TranslatorException {
        // a config that already holds a license keeps it
        if (this.getSettings().getSectionNames().contains(OptionValue.LICENSE.getName())) {
            return;
        }

        try {
            this.setUrl(license.getName());
            this.setUuid(license.getPurchaseId());
            // true writes the active entry and false removes it, so a non-trial license leaves no
            // active entry behind.
            this.setActive(license.isTrial());
            this.setVersion(license.getSupportedVersions());
            // A null start or end date goes straight to setDate, with no removal branch of its own
            // as the string setters have.
            this.setStartDate(license.getFreeUpgradesUntil());
            this.setEndDate(license.getExpirationDate());
            this.setNote(license.getRid());
            this.setRepositoryLimit(license.getCommitters());
            this.setCommitterLimit(license.getGitLabUsers());
            this.setGitUserLimit(license.getGitCommitters());
            this.setRepositoryCount(license.getSubversionCommitters());
            this.setCommitterCount(license.getCommittersPerRepository());
            this.setGitUserCount(license.getRepositories());
        } catch (LicenseException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Reads every value from the storage settings under the given name, not this config's own
     * name. A negative count such as a missing timeout removes the matching limit entry. The note
     * changes only when a root URL exists for that name, so otherwise any earlier note stays.
     */
    public void loadFromStorage(@NotNull RepositorySettings settings, @NotNull String name) {
        // a config that already holds a license keeps it
        if (this.getSettings().getSectionNames().contains(OptionValue.LICENSE.getName())) {
            return;
        }

        this.setUrl(settings.getExtraValue(name));
        this.setUuid(settings.getAltValue(name));
        this.setActive(settings.getFlag(name));
        this.setVersion(settings.getProductVersion(name));
        this.setStartDate(settings.getSyncedDate(name));
        this.setEndDate(settings.getPushedDate(name));
        RepositoryId rootUrl = settings.getRootUrlFor(name);
        if (rootUrl != null) {
            this.setNote(rootUrl.toString());
        }
        this.setRepositoryLimit(settings.getTimeout(name));
        this.setCommitterLimit(settings.getRetries(name));
        this.setGitUserLimit(settings.getPort(name));
        this.setRepositoryCount(settings.getDepth(name));
        this.setCommitterCount(settings.getThreads(name));
        this.setGitUserCount(settings.getBatchSize(name));
    }

    public void loadFromRepository(@NotNull RepositorySettings settings) throws TranslatorException {
        // The root URL is the subsection key for every write below. A settings object without one
        // is rejected before any field is touched, so no subsection is left half filled.
        RepositoryId rootUrl = settings.getRootUrl();
        if (rootUrl == null) {
            throw TranslatorException.of("Invalid repository signature.");
        }

        this.setRepositoryFile(rootUrl, settings.getFile());
        this.setCreatedDate(rootUrl, settings.getCreatedDate());
        // The last revision is stored through setSize as a long, so a negative value removes the
        // entry rather than storing -1.
        this.setSize(rootUrl, settings.getLastRevision());
        // From here on, values are looked up by this config's name; the three lines above read
        // from the settings object directly.
        this.setLastUpdate(rootUrl, settings.getDate(this.getName()));
        this.setFirstRevision(rootUrl, settings.getTtl(this.getName()));
        this.setLastRevision(rootUrl, settings.getInterval(this.getName()));
        this.setHeadRevision(rootUrl, settings.getSize(this.getName()));
        this.setMinRevision(rootUrl, settings.getMax(this.getName()));
        this.setMaxRevision(rootUrl, settings.getMin(this.getName()));
        this.setCommitCount(rootUrl, settings.getLimit(this.getName()));
    }

    public String getUrl() {
        return this.getSettings().getString(ConfigEntry.URL);
    }

    public void setUrl(String url) {
        ConfigEntry entry = ConfigEntry.URL;
        // null removes the url entry instead of storing an empty value, and getUrl then returns
        // whatever the ConfigFile reports for an absent entry.
        if (url == null) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setString(entry, url);
        }
    }

    @Nullable
    public String getUuid() {
        return this.getSettings().getString(ConfigEntry.LICENSE_PURCHASE_ID);
    }

    public void setUuid(String uuid) {
        ConfigEntry entry = ConfigEntry.LICENSE_PURCHASE_ID;
        if (uuid == null) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setString(entry, uuid);
        }
    }

    @Nullable
    public LicenseVersion getVersion() {
        String version = this.getSettings().getString(ConfigEntry.VERSION);
        if (version == null) {
            return null;
        }
        // Stored as LicenseVersion.toString text, e.g. "2.*.* EAP", and parsed back here; text
        // with neither leading digits nor a leading '*' comes back as major 1.
        return LicenseVersion.parse(version);
    }

    public void setVersion(@Nullable LicenseVersion version) {
        ConfigEntry entry = ConfigEntry.VERSION;
        if (version == null) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setString(entry, version.toString());
        }
    }

    public boolean isActive() {
        // An absent entry reads as false, matching setActive(false), which removes the entry.
        return this.getSettings().getBoolean(ConfigEntry.ACTIVE, false);
    }

    @NotNull
    public LicenseType getLicense() {
        // The type is derived from the purchase id string, which is null when that entry is
        // absent.
        return LicenseType.fromCode(this.getUuid());
    }

    public void setActive(boolean active) {
        ConfigEntry entry = ConfigEntry.ACTIVE;
        if (active) {
            this.getSettings().setBoolean(entry, true);
        } else {
            this.getSettings().remove(entry);
        }
    }

    @Nullable
    public Date getStartDate() {
        return this.getSettings().getDate(ConfigEntry.START_DATE);
    }

    public void setStartDate(@Nullable Date date) {
        this.getSettings().setDate(ConfigEntry.START_DATE, date);
    }

    @Nullable
    public Date getEndDate() {
        return this.getSettings().getDate(ConfigEntry.END_DATE);
    }

    public void setEndDate(@Nullable Date date) {
        this.getSettings().setDate(ConfigEntry.END_DATE, date);
    }

    @Nullable
    public String getNote() {
        return this.getSettings().getString(ConfigEntry.NOTE);
    }

    public int getRepositoryLimit() {
        // -1 stands for an absent entry; setRepositoryLimit removes the entry for any negative
        // value, so -1 can never be stored.
        return this.getSettings().getInt(ConfigEntry.REPOSITORY_LIMIT, -1);
    }

    public void setRepositoryLimit(int limit) {
        ConfigEntry entry = ConfigEntry.REPOSITORY_LIMIT;
        // For example, setRepositoryLimit(0) stores 0, while setRepositoryLimit(-5) removes the
        // entry, and a later getRepositoryLimit returns -1. The other count setters below follow
        // the same rule.
        if (limit < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, limit);
        }
    }

    public int getCommitterLimit() {
        return this.getSettings().getInt(ConfigEntry.COMMITTER_LIMIT, -1);
    }

    public void setCommitterLimit(int limit) {
        ConfigEntry entry = ConfigEntry.COMMITTER_LIMIT;
        if (limit < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, limit);
        }
    }

    public int getGitUserLimit() {
        return this.getSettings().getInt(ConfigEntry.GIT_USER_LIMIT, -1);
    }

    public void setGitUserLimit(int limit) {
        ConfigEntry entry = ConfigEntry.GIT_USER_LIMIT;
        if (limit < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, limit);
        }
    }

    /**
     * Filled by applyConfig from getSubversionCommitters and by loadFromStorage from getDepth; the
     * pairing is fixed in those two methods.
     */
    public int getRepositoryCount() {
        return this.getSettings().getInt(ConfigEntry.REPOSITORY_COUNT, -1);
    }

    public void setRepositoryCount(int limit) {
        ConfigEntry entry = ConfigEntry.REPOSITORY_COUNT;
        if (limit < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, limit);
        }
    }

    public int getCommitterCount() {
        return this.getSettings().getInt(ConfigEntry.COMMITTER_COUNT, -1);
    }

    public void setCommitterCount(int limit) {
        ConfigEntry entry = ConfigEntry.COMMITTER_COUNT;
        if (limit < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, limit);
        }
    }

    public int getGitUserCount() {
        return this.getSettings().getInt(ConfigEntry.GIT_USER_COUNT, -1);
    }

    public void setGitUserCount(int limit) {
        ConfigEntry entry = ConfigEntry.GIT_USER_COUNT;
        if (limit < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, limit);
        }
    }

    public void setNote(@Nullable String note) {
        ConfigEntry entry = ConfigEntry.NOTE;
        if (note == null) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setString(entry, note);
        }
    }

    // Extended Config Data

    @NotNull
    public Set<RepositoryId> getRepositories() {
        Set<RepositoryId> result = new LinkedHashSet<>();
        // Each subsection name becomes one RepositoryId. The LinkedHashSet keeps the order of the
        // names and drops any name that maps to an id equal to an earlier one.
        for (String repository : this.getSettings().getSubsectionNames(OptionValue.REPOSITORIES)) {
            result.add(RepositoryId.fromObjectId(repository));
        }
        return result;
    }

    @NotNull
    public Set<RepositoryId> getExistingRepositories() {
        Set<RepositoryId> result = new LinkedHashSet<>();
        Set<RepositoryId> repositories = this.getRepositories();
        for (RepositoryId id : repositories) {
            // Keeps only ids that pass every check in hasRepositoryFile, in the order
            // getRepositories gives.
            if (this.hasRepositoryFile(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Runs three checks in order: a stored file path, the id being a REPOSITORIES subsection, and
     * the RepositoryRoot control file existing as a regular file. Any Throwable while resolving
     * the control file is logged and counted as missing, so one broken entry is skipped instead of
     * ending the whole repository count.
     */
    public boolean hasRepositoryFile(@NotNull RepositoryId rootUrl) {
        File repositoryFile = this.getRepositoryFile(rootUrl);
        if (repositoryFile == null) {
            return false;
        }

        if (!this.isRegistered(rootUrl)) {
            return false;
        }

        try {
            File controlFile = RepositoryRoot.of(repositoryFile).getControlFile();
            return controlFile.isFile();
        } catch (Throwable th) {
            Log2.getInstance().log(th, "Repositories limit check: skip %s", repositoryFile);
            return false;
        }
    }

    public boolean isRegistered(@NotNull RepositoryId rootUrl) {
        // Compares raw subsection names against RepositoryId.toString, the same key form that
        // every forSubsection call in this class uses.
        return this.getSettings().getSubsectionNames(OptionValue.REPOSITORIES).contains(rootUrl.toString());
    }

    /**
     * Passes null or -1 to each setter: the File and number setters remove their entries, while
     * the two date setters hand null on to setDate. The check date set by refresh is not touched
     * here.
     */
    public void clearRepository(@NotNull RepositoryId rootUrl) {
        // clear file pointer
        this.setRepositoryFile(rootUrl, (File) null);
        this.setCreatedDate(rootUrl, null);

        // simply clean other data
        this.setSize(rootUrl, -1L);
        this.setLastUpdate(rootUrl, null);
        this.setFirstRevision(rootUrl, -1);
        this.setLastRevision(rootUrl, -1);
        this.setHeadRevision(rootUrl, -1);
        this.setMinRevision(rootUrl, -1);
        this.setMaxRevision(rootUrl, -1);
        this.setCommitCount(rootUrl, -1);
    }

    // Internal Data Access

    @Nullable
    private Date getCheckDate(RepositoryId rootUrl) {
        // Read only by refresh, which stamps repositories whose value here is null.
        return this.getSettings().getDate(ConfigEntry.CHECK_DATE.forSubsection(rootUrl.toString()));
    }

    public void setCheckDate(RepositoryId rootUrl, @Nullable Date date) {
        this.getSettings().setDate(ConfigEntry.CHECK_DATE.forSubsection(rootUrl.toString()), date);
    }

    @Nullable
    public File getRepositoryFile(RepositoryId rootUrl) {
        return this.getSettings().getFileValue(ConfigEntry.REPOSITORY_FILE.forSubsection(rootUrl.toString()));
    }

    public void setRepositoryFile(RepositoryId rootUrl, @Nullable File repositoryFile) {
        ConfigEntry entry = ConfigEntry.REPOSITORY_FILE.forSubsection(rootUrl.toString());
        if (repositoryFile == null) {
            this.getSettings().remove(entry);
        } else {
            // Stored as an absolute path, so a relative File is resolved against the working
            // directory at the time of this call.
            this.getSettings().setFileValue(entry, repositoryFile.getAbsoluteFile());
        }
    }

    @Nullable
    public Date getLastUpdate(RepositoryId rootUrl) {
        return this.getSettings().getDate(ConfigEntry.LAST_UPDATE.forSubsection(rootUrl.toString()));
    }

    public void setLastUpdate(RepositoryId rootUrl, @Nullable Date date) {
        this.getSettings().setDate(ConfigEntry.LAST_UPDATE.forSubsection(rootUrl.toString()), date);
    }

    public int getFirstRevision(RepositoryId rootUrl) {
        return this.getSettings().getInt(ConfigEntry.FIRST_REVISION.forSubsection(rootUrl.toString()), -1);
    }

    public void setFirstRevision(RepositoryId rootUrl, int revision) {
        ConfigEntry entry = ConfigEntry.FIRST_REVISION.forSubsection(rootUrl.toString());
        if (revision < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, revision);
        }
    }

    public int getLastRevision(RepositoryId rootUrl) {
        // Reads the REPOSITORY_GITLAB_USERS_LIMIT entry of the repository subsection, the same key
        // that setLastRevision writes.
        return this.getSettings().getInt(ConfigEntry.REPOSITORY_GITLAB_USERS_LIMIT.forSubsection(rootUrl.toString()), -1);
    }

    public void setLastRevision(RepositoryId rootUrl, int revision) {
        ConfigEntry entry = ConfigEntry.REPOSITORY_GITLAB_USERS_LIMIT.forSubsection(rootUrl.toString());
        if (revision < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, revision);
        }
    }

    public int getHeadRevision(RepositoryId rootUrl) {
        return this.getSettings().getInt(ConfigEntry.HEAD_REVISION.forSubsection(rootUrl.toString()), -1);
    }

    public void setHeadRevision(RepositoryId rootUrl, int revision) {
        ConfigEntry entry = ConfigEntry.HEAD_REVISION.forSubsection(rootUrl.toString());
        if (revision < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, revision);
        }
    }

    public int getMinRevision(RepositoryId rootUrl) {
        return this.getSettings().getInt(ConfigEntry.MIN_REVISION.forSubsection(rootUrl.toString()), -1);
    }

    public void setMinRevision(RepositoryId rootUrl, int revision) {
        ConfigEntry entry = ConfigEntry.MIN_REVISION.forSubsection(rootUrl.toString());
        if (revision < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, revision);
        }
    }

    public int getMaxRevision(RepositoryId rootUrl) {
        return this.getSettings().getInt(ConfigEntry.MAX_REVISION.forSubsection(rootUrl.toString()), -1);
    }

    public void setMaxRevision(RepositoryId rootUrl, int revision) {
        ConfigEntry entry = ConfigEntry.MAX_REVISION.forSubsection(rootUrl.toString());
        if (revision < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, revision);
        }
    }

    public int getCommitCount(@NotNull RepositoryId rootUrl) {
        return this.getSettings().getInt(ConfigEntry.COMMIT_COUNT.forSubsection(rootUrl.toString()), -1);
    }

    public void setCommitCount(RepositoryId rootUrl, int total) {
        ConfigEntry entry = ConfigEntry.COMMIT_COUNT.forSubsection(rootUrl.toString());
        if (total < 0) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setInt(entry, total);
        }
    }

    public void setCreatedDate(@NotNull RepositoryId rootUrl, @Nullable Date date) {
        this.getSettings().setDate(ConfigEntry.CREATED_DATE.forSubsection(rootUrl.toString()), date);
    }

    @Nullable
    public Date getCreatedDate(@NotNull RepositoryId rootUrl) {
        return this.getSettings().getDate(ConfigEntry.CREATED_DATE.forSubsection(rootUrl.toString()));
    }

    public void setSize(@NotNull RepositoryId rootUrl, long size) {
        // Stored as a long under the REPOSITORY_INITIAL_REVISION key of the subsection; a negative
        // value such as the -1L from clearRepository removes it.
        ConfigEntry entry = ConfigEntry.REPOSITORY_INITIAL_REVISION.forSubsection(rootUrl.toString());
        if (size < 0L) {
            this.getSettings().remove(entry);
        } else {
            this.getSettings().setLong(entry, size);
        }
    }

    public long getSize(@NotNull RepositoryId rootUrl) {
        // Returns -1L when the entry is absent, for example after clearRepository or when
        // loadFromRepository was given a negative last revision.
        return this.getSettings().getLong(ConfigEntry.REPOSITORY_INITIAL_REVISION.forSubsection(rootUrl.toString()), -1L);
    }
}
