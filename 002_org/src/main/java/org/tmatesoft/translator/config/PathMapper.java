/*
 * Reads and writes registration data held in one TranslatorConfig, turning its raw string, int,
 * date and list settings into typed values such as repository ids, license versions, sync
 * directions and registry URLs. Both factories create the config with TranslatorConfig.ofLegacy,
 * and every accessor goes through that single config instance; load and flush delegate to its load
 * and save. Settings live in three scopes: top-level repository keys, one license section per
 * license name, and per-repository sections named by the repository. setLicense, copyFrom and
 * copyLicense chain many of the single-key accessors to write or duplicate whole sections.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseType;
import org.tmatesoft.translator.license.LicenseVersion;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryLocation2;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class PathMapper implements RepositoryLocation2 {

    /**
     * Used only by clear, to delete the config file.
     */
    private final PlatformSupport platform;
    /**
     * Holds every setting this mapper reads or writes; all accessors share this one instance.
     */
    private final TranslatorConfig config;

    /**
     * Passes the location's mark dir and temp dir as the two ofLegacy arguments.
     */
    public static PathMapper fromLocation(PlatformSupport platform, RepositoryLocation location) {
        TranslatorConfig config = TranslatorConfig.ofLegacy(location.getMarkDir(), location.getTempDir());
        return new PathMapper(platform, config);
    }

    /**
     * Passes the file itself and its parent directory where fromLocation passes the mark dir and
     * the temp dir; getParentFile returns null for a bare file name with no directory part.
     */
    public static PathMapper fromFile(PlatformSupport platform, File file) {
        TranslatorConfig config = TranslatorConfig.ofLegacy(file, file.getParentFile());
        return new PathMapper(platform, config);
    }

    private PathMapper(PlatformSupport platform, TranslatorConfig config) {
        this.platform = platform;
        this.config = config;
    }

    private TranslatorConfig getConfig() {
        return config;
    }

    /**
     * Writes the registration data back to its file.
     */
    public void flush() {
        getConfig().save();
    }

    public void load() {
        getConfig().load();
    }

    /**
     * Saves the current state first, then has the platform delete the config's backing file.
     */
    public void clear() {
        getConfig().save();
        platform.deleteFiles(new File[] { getConfig().getFile() });
    }

    /**
     * Returns false when the file is absent or no repository id can be read. Exceptions other than
     * TranslatorException still propagate.
     */
    public boolean isValid() {
        if (!getConfig().getFile().exists()) {
            return false;
        }
        try {
            return getRepositoryId() != null;
        } catch (Exception e) {
            // a TranslatorException raised while reading the id means the file is not valid
            if (e instanceof TranslatorException) {
                return false;
            }
            throw e;
        }
    }

    public boolean writeUuid() {
        return getConfig().writeUuid();
    }

    public File getBaseDir() {
        return getConfig().getBaseDir();
    }

    /**
     * Returns null when the key is absent; otherwise the stored text goes through
     * RepositoryId.fromValidId.
     */
    public RepositoryId getRepositoryId() {
        String value = getConfig().getString(Setting.repositoryId);
        if (value == null) {
            return null;
        }
        return RepositoryId.fromValidId(value);
    }

    /**
     * Reads every value stored under the repository id key, in stored order, and converts each
     * one. A missing or empty list yields Collections.emptyList, which is immutable, rather than
     * null.
     */
    public List getRepositoryIds() {
        List values = getConfig().getStringList(Setting.repositoryId);
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List ids = new ArrayList(values.size());
        for (Object value : values) {
            ids.add(RepositoryId.fromValidId((String) value));
        }
        return ids;
    }

    /**
     * A null id removes the key; otherwise id.toString() is stored. addRepositoryId appends
     * further values under the same key, and getRepositoryIds reads them all back.
     */
    public void setRepositoryId(RepositoryId id) {
        Setting key = Setting.repositoryId;
        if (id == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, id.toString());
        }
    }

    /**
     * Appends without checking for an equal id already stored, unlike addRegistryUrl.
     */
    public void addRepositoryId(RepositoryId id) {
        Setting key = Setting.repositoryId;
        getConfig().addString(key, id.toString());
    }

    public String getRepositoryLicense() {
        return getConfig().getString(Setting.repositoryLicense);
    }

    /**
     * Picks the license section with the latest register time. The first name is always taken, and
     * while the held date is null the next name replaces it. After that, a name wins only when its
     * date is non-null and strictly later. Example: A with no date, B on day 1, C on day 3 and D
     * on day 3 gives A, then B, then C; D does not replace C because equal dates keep the earlier
     * one. With no license sections the result is null.
     */
    public String getLatestLicenseName() {
        String latestName = null;
        Date latestDate = null;
        for (Object licenseObject : getLicenseNames()) {
            String name = (String) licenseObject;
            Date date = getRegisterTime(name);
            if (latestDate == null) {
                latestName = name;
                latestDate = date;
            } else if (date != null && latestDate.before(date)) {
                latestName = name;
                latestDate = date;
            }
        }
        return latestName;
    }

    public void setRepositoryLicense(String license) {
        Setting key = Setting.repositoryLicense;
        if (license == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, license);
        }
    }

    public Date getRepositoryInstallTime() {
        return getConfig().getDate(Setting.repositoryInstallTime);
    }

    public void setRepositoryInstallTime(Date date) {
        getConfig().setDate(Setting.repositoryInstallTime, date);
    }

    public Date getRepository31xInstallTime() {
        return getConfig().getDate(Setting.repository31xInstallTime);
    }

    public void set31xInstallTime(Date date) {
        getConfig().setDate(Setting.repository31xInstallTime, date);
    }

    /**
     * Defaults to 0 when the key is absent.
     */
    public long getInitialRevision() {
        return getConfig().getLong(Setting.repositoryInitialRevision, 0);
    }

    public void setInitialRevision(long revision) {
        getConfig().setLong(Setting.repositoryInitialRevision, revision);
    }

    /**
     * detectLayout chooses the section group that holds the repository sections, and the names of
     * that group's subsections are returned.
     */
    public List listRepositories() {
        SettingGroup group = AbstractConfig.detectLayout(getConfig());
        return getConfig().getSubsections(group);
    }

    /**
     * Reads the direction key of the named repository section, passing null as the default and
     * true as the third argument. Any value that SyncDirection.fromName returns null for raises
     * TranslatorException quoting the raw value, so copyFrom also stops on such a section.
     */
    public SyncDirection getDirection(String name) throws TranslatorException {
        String value = getConfig().getString(Setting.gitDirection.withSection(name), null, true);
        SyncDirection direction = SyncDirection.fromName(value);
        if (direction == null) {
            throw TranslatorException.of("Unknown translation direction '%s'", value);
        }
        return direction;
    }

    /**
     * A null direction removes the key; otherwise the direction's name is stored, which
     * getDirection maps back through fromName.
     */
    public void setDirection(String name, SyncDirection direction) {
        Setting key = Setting.gitDirection.withSection(name);
        if (direction == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, direction.getName());
        }
    }

    /**
     * Like the other string setters here, a null value removes the key, so the matching getter
     * returns null again.
     */
    public void setLicenseId(String name, String licenseId) {
        Setting key = Setting.gitLicenseId.withSection(name);
        if (licenseId == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, licenseId);
        }
    }

    public String getLicenseId(String name) {
        return getConfig().getString(Setting.gitLicenseId.withSection(name));
    }

    public List getLicenseNames() {
        return getConfig().getSubsections(SettingGroup.LICENSE);
    }

    public String getLicenseName(String name) {
        return getConfig().getString(Setting.licenseName.withSection(name));
    }

    public void setLicenseName(String name, String value) {
        Setting key = Setting.licenseName.withSection(name);
        if (value == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, value);
        }
    }

    public String getLicensePurchaseId(String name) {
        return getConfig().getString(Setting.licensePurchaseId.withSection(name));
    }

    public void setLicensePurchaseId(String name, String value) {
        Setting key = Setting.licensePurchaseId.withSection(name);
        if (value == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, value);
        }
    }

    /**
     * Only true is stored; false removes the key, and the getter's default of false makes both
     * cases read the same.
     */
    public void setLicenseTrial(String name, boolean trial) {
        Setting key = Setting.licenseTrial.withSection(name);
        if (trial) {
            getConfig().setBoolean(key, trial);
        } else {
            getConfig().unset(key);
        }
    }

    public boolean getLicenseTrial(String name) {
        return getConfig().getBoolean(Setting.licenseTrial.withSection(name), false);
    }

    /**
     * A missing license id returns false without calling LicenseType.fromCode; getLicenseType
     * below passes a possibly null id straight to fromCode.
     */
    public boolean isAtlassianStash(String name) {
        String licenseId = getLicenseId(name);
        if (licenseId == null) {
            return false;
        }
        LicenseType type = LicenseType.fromCode(licenseId);
        return type == LicenseType.ATLASSIAN_STASH || type == LicenseType.ATLASSIAN_STASH_EVALUATION;
    }

    public LicenseType getLicenseType(String name) {
        return LicenseType.fromCode(getLicenseId(name));
    }

    /**
     * Unlike the registered-limit setters, the plain limit setters always write, so a limit of -1
     * is stored as -1 rather than removing the key. Every limit getter returns -1 when its key is
     * absent.
     */
    public void setGlobalCommittersLimit(String name, int limit) {
        getConfig().setInt(Setting.licenseGlobalCommittersLimit.withSection(name), limit);
    }

    public int getGlobalCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseGlobalCommittersLimit.withSection(name), -1);
    }

    public void setGitLabUsersLimit(String name, int limit) {
        getConfig().setInt(Setting.licenseGitLabUsersLimit.withSection(name), limit);
    }

    public int getGitLabUsersLimit(String name) {
        return getConfig().getInt(Setting.licenseGitLabUsersLimit.withSection(name), -1);
    }

    public void setGitCommittersLimit(String name, int limit) {
        getConfig().setInt(Setting.licenseGitCommittersLimit.withSection(name), limit);
    }

    public int getGitCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseGitCommittersLimit.withSection(name), -1);
    }

    public void setSvnCommittersLimit(String name, int limit) {
        getConfig().setInt(Setting.licenseSvnCommittersLimit.withSection(name), limit);
    }

    public int getSvnCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseSvnCommittersLimit.withSection(name), -1);
    }

    public void setCommittersLimit(String name, int limit) {
        getConfig().setInt(Setting.licenseCommittersLimit.withSection(name), limit);
    }

    public int getCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseCommittersLimit.withSection(name), -1);
    }

    public void setRepositoriesLimit(String name, int limit) {
        getConfig().setInt(Setting.licenseRepositoriesLimit.withSection(name), limit);
    }

    public int getRepositoriesLimit(String name) {
        return getConfig().getInt(Setting.licenseRepositoriesLimit.withSection(name), -1);
    }

    public int getRegisteredGlobalCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseRegisteredGlobalCommittersLimit.withSection(name), -1);
    }

    /**
     * A negative limit removes the key, so the -1 the getter returns for an absent key is copied
     * back as absent by copyLicense. Example: 0 is stored as 0, while -1 or -5 unsets the key.
     */
    public void setRegisteredGlobalCommittersLimit(String name, int limit) {
        Setting key = Setting.licenseRegisteredGlobalCommittersLimit.withSection(name);
        if (limit < 0) {
            getConfig().unset(key);
        } else {
            getConfig().setInt(key, limit);
        }
    }

    public int getRegisteredGitLabUsersLimit(String name) {
        return getConfig().getInt(Setting.licenseRegisteredGitLabUsersLimit.withSection(name), -1);
    }

    public void setRegisteredGitLabUsersLimit(String name, int limit) {
        Setting key = Setting.licenseRegisteredGitLabUsersLimit.withSection(name);
        if (limit < 0) {
            getConfig().unset(key);
        } else {
            getConfig().setInt(key, limit);
        }
    }

    public int getRegisteredGitCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseRegisteredGitCommittersLimit.withSection(name), -1);
    }

    public void setRegisteredGitCommittersLimit(String name, int limit) {
        Setting key = Setting.licenseRegisteredGitCommittersLimit.withSection(name);
        if (limit < 0) {
            getConfig().unset(key);
        } else {
            getConfig().setInt(key, limit);
        }
    }

    public int getRegisteredSvnCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseRegisteredSvnCommittersLimit.withSection(name), -1);
    }

    public void setRegisteredSvnCommittersLimit(String name, int limit) {
        Setting key = Setting.licenseRegisteredSvnCommittersLimit.withSection(name);
        if (limit < 0) {
            getConfig().unset(key);
        } else {
            getConfig().setInt(key, limit);
        }
    }

    public int getRegisteredCommittersLimit(String name) {
        return getConfig().getInt(Setting.licenseRegisteredCommittersLimit.withSection(name), -1);
    }

    public void setRegisteredCommittersLimit(String name, int limit) {
        Setting key = Setting.licenseRegisteredCommittersLimit.withSection(name);
        if (limit < 0) {
            getConfig().unset(key);
        } else {
            getConfig().setInt(key, limit);
        }
    }

    public int getRegisteredRepositoriesLimit(String name) {
        return getConfig().getInt(Setting.licenseRegisteredRepositoriesLimit.withSection(name), -1);
    }

    public void setRegisteredRepositoriesLimit(String name, int limit) {
        Setting key = Setting.licenseRegisteredRepositoriesLimit.withSection(name);
        if (limit < 0) {
            getConfig().unset(key);
        } else {
            getConfig().setInt(key, limit);
        }
    }

    /**
     * An absent key gives null; otherwise the stored text, written by setLicenseVersion as
     * version.toString(), goes through LicenseVersion.parse.
     */
    public LicenseVersion getLicenseVersion(String name) {
        String value = getConfig().getString(Setting.licenseVersions.withSection(name));
        if (value == null) {
            return null;
        }
        return LicenseVersion.parse(value);
    }

    public void setLicenseVersion(String name, LicenseVersion version) {
        Setting key = Setting.licenseVersions.withSection(name);
        if (version == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, version.toString());
        }
    }

    public Date getUpgradeUntilTime(String name) {
        return getConfig().getDate(Setting.licenseUpgradeUntilTime.withSection(name));
    }

    public void setUpgradeUntilTime(String name, Date date) {
        getConfig().setDate(Setting.licenseUpgradeUntilTime.withSection(name), date);
    }

    public Date getExpireTime(String name) {
        return getConfig().getDate(Setting.licenseExpireTime.withSection(name));
    }

    public void setExpireTime(String name, Date date) {
        getConfig().setDate(Setting.licenseExpireTime.withSection(name), date);
    }

    /**
     * Stored as text by setLicenseRepositoryId and converted with fromValidId on read; an absent
     * key gives null.
     */
    public RepositoryId getLicenseRepositoryId(String name) {
        String value = getConfig().getString(Setting.licenseRepositoryId.withSection(name));
        if (value == null) {
            return null;
        }
        return RepositoryId.fromValidId(value);
    }

    public void setLicenseRepositoryId(String name, String value) {
        Setting key = Setting.licenseRepositoryId.withSection(name);
        if (value == null) {
            getConfig().unset(key);
        } else {
            getConfig().setString(key, value);
        }
    }

    public Date getRegisterTime(String name) {
        return getConfig().getDate(Setting.licenseRegisterTime.withSection(name));
    }

    public void setRegisterTime(String name, Date date) {
        getConfig().setDate(Setting.licenseRegisterTime.withSection(name), date);
    }

    /**
     * Skips the add when an equal URL is already listed, so equality is decided by
     * RegistryUrl.equals on parsed values. Stored texts that fail to parse are not in that list
     * and so never block an add.
     */
    public void addRegistryUrl(RegistryUrl url) throws TranslatorException {
        if (getRegistryUrls().contains(url)) {
            return;
        }
        getConfig().addString(Setting.registryUrl, url.toString());
    }

    /**
     * Values for which RegistryUrl.parse returns null are dropped; the rest keep their stored
     * order.
     */
    public List getRegistryUrls() throws TranslatorException {
        List urls = new LinkedList();
        for (Object valueObject : getConfig().getStringList(Setting.registryUrl)) {
            String value = (String) valueObject;
            RegistryUrl url = RegistryUrl.parse(value);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The repository license is pointed at the license id only after applyLicenseInfo returns. If
     * it throws, that pointer is not set to the new id.
     */
    public void setLicense(License info) throws TranslatorException {
        setRepositoryLicense(applyLicenseInfo(info));
    }

    /**
     * True when a license subsection with exactly this name exists.
     */
    public boolean hasLicense(String name) {
        return getConfig().getSubsections(SettingGroup.LICENSE).contains(name);
    }

    /**
     * Clears the repository license pointer first when it names this license, so the pointer does
     * not outlive the section. name must be non-null because equals is called on it.
     */
    public void removeLicense(String name) {
        if (name.equals(getRepositoryLicense())) {
            setRepositoryLicense((String) null);
        }
        getConfig().unsetSection(SettingGroup.LICENSE, name);
    }

    /**
     * Copies the top-level values, every license section the other mapper lists, and the license
     * id and direction of each repository section it lists. Sections that exist only in this
     * mapper are kept. A direction the other side cannot map stops the copy with
     * TranslatorException, after the earlier values have already been written here.
     */
    public void copyFrom(PathMapper other) throws TranslatorException {
        setRepositoryId(other.getRepositoryId());
        setInitialRevision(other.getInitialRevision());
        setRepositoryInstallTime(other.getRepositoryInstallTime());
        setRepositoryLicense(other.getRepositoryLicense());
        for (Object licenseObject : other.getLicenseNames()) {
            copyLicense(other, (String) licenseObject);
        }
        for (Object repoObject : other.listRepositories()) {
            String name = (String) repoObject;
            setLicenseId(name, other.getLicenseId(name));
            setDirection(name, other.getDirection(name));
        }
    }

    /**
     * The registered limits copy absence as absence, because their setters unset negative values.
     * The plain limits write -1 explicitly when the other side has none. The license repository id
     * is copied as its toString text, since its setter takes a string.
     */
    public void copyLicense(PathMapper other, String name) {
        setLicenseName(name, other.getLicenseName(name));
        setLicensePurchaseId(name, other.getLicensePurchaseId(name));
        setLicenseTrial(name, other.getLicenseTrial(name));
        setRegisterTime(name, other.getRegisterTime(name));
        setUpgradeUntilTime(name, other.getUpgradeUntilTime(name));
        setExpireTime(name, other.getExpireTime(name));
        setRegisteredGlobalCommittersLimit(name, other.getRegisteredGlobalCommittersLimit(name));
        setRegisteredGitLabUsersLimit(name, other.getRegisteredGitLabUsersLimit(name));
        setRegisteredCommittersLimit(name, other.getRegisteredCommittersLimit(name));
        setRegisteredGitCommittersLimit(name, other.getRegisteredGitCommittersLimit(name));
        setRegisteredSvnCommittersLimit(name, other.getRegisteredSvnCommittersLimit(name));
        setGlobalCommittersLimit(name, other.getGlobalCommittersLimit(name));
        setGitLabUsersLimit(name, other.getGitLabUsersLimit(name));
        setGitCommittersLimit(name, other.getGitCommittersLimit(name));
        setSvnCommittersLimit(name, other.getSvnCommittersLimit(name));
        setRegisteredRepositoriesLimit(name, other.getRegisteredRepositoriesLimit(name));
        RepositoryId id = other.getLicenseRepositoryId(name);
        setLicenseRepositoryId(name, id == null ? null : id.toString());
    }

    /**
     * An existing section with the same name is removed first, so keys from an earlier
     * registration that the new info leaves out do not survive. A null license id is rejected
     * before anything is changed. LicenseException from the info getters is rethrown wrapped as
     * TranslatorException.
     */
    private String applyLicenseInfo(License info) throws TranslatorException {
        String name = info.getId();
        if (name == null) {
            throw ContextException.create("Invalid registration data.");
        }
        // removeLicense also clears the repository license when it names this id; setLicense sets
        // it again once this method returns.
        removeLicense(name);
        setLicenseName(name, info.getName());
        setLicensePurchaseId(name, info.getPurchaseId());
        setLicenseVersion(name, info.getVersion());
        // From here on, a LicenseException leaves the section partly written: the old keys are
        // already gone, and only the setters that ran before the failure have stored values.
        try {
            setLicenseTrial(name, info.isTrial());
            setUpgradeUntilTime(name, info.getUpgradeUntilTime());
            setExpireTime(name, info.getExpireTime());
            setLicenseRepositoryId(name, info.getRepositoryId());
            setGlobalCommittersLimit(name, info.getGlobalCommittersLimit());
            setGitLabUsersLimit(name, info.getGitLabUsersLimit());
            setGitCommittersLimit(name, info.getGitCommittersLimit());
            setSvnCommittersLimit(name, info.getSvnCommittersLimit());
            setCommittersLimit(name, info.getCommittersLimit());
            setRepositoriesLimit(name, info.getRepositoriesLimit());
            return name;
        } catch (LicenseException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    public void applyRepositoryLicense(RepositoryLicense license) {
        setGlobalCommittersLimit(license.getName(), license.getRepositoryLimit());
        setGitLabUsersLimit(license.getName(), license.getCommitterLimit());
        setGitCommittersLimit(license.getName(), license.getGitCommitterLimit());
        setSvnCommittersLimit(license.getName(), license.getGitUsersLimit());
    }

    @Override
    public String getPath() {
        return getConfig().getString(Setting.gitlabToken);
    }

    @Override
    public int getRevision() {
        return getConfig().getInt(Setting.gitlabPort, -1);
    }

    public void setGitLabPort(int port) {
        getConfig().setInt(Setting.gitlabPort, port);
    }

    public void setGitLabToken(String token) {
        if (token == null) {
            getConfig().unset(Setting.gitlabToken);
        } else {
            getConfig().setString(Setting.gitlabToken, token);
        }
    }

    /**
     * The registration key name the repository is registered under (the project id CommitterCounter
     * looks up in the system registry); the [repository] license value.
     */
    public String getRepoUrl() {
        return getRepositoryLicense();
    }

    /**
     * The end dates reported with the registration (evaluation key expiry, EAP build expiry).
     */
    public org.tmatesoft.translator.repository.SyncTimestamps getTimestamps() {
        return org.tmatesoft.translator.repository.SyncTimestamps.of(this);
    }
}
