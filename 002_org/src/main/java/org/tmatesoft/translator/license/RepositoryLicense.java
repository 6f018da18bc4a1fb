/*
 * Reads and writes one project's license and its registered repositories in a legacy-format
 * TranslatorConfig opened by open. License fields live as top-level settings. Each is written
 * through a setter that unsets the key when given null, a negative number, or false for the EAP
 * flag, and is read back with -1 or null as the missing value. Per-repository data sits in one
 * subsection per repository id, listed through getSubsections of the REPOSITORY group. importFrom
 * fills such a subsection from a PathMapper, resetRepository clears it, apply copies a License in,
 * and persist stamps check dates before saving.
 */
package org.tmatesoft.translator.license;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.config.SettingGroup;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLicense {

  public static RepositoryLicense open(PlatformSupport platform, File licenseFile, String projectName) {
    // The license file's parent directory goes in as the config's second argument; getParentFile
    // gives null for a bare name with no directory part.
    TranslatorConfig config = TranslatorConfig.ofLegacy(licenseFile, licenseFile.getParentFile());
    return new RepositoryLicense(platform, config, projectName);
  }

  private final PlatformSupport platform;
  private final TranslatorConfig config;
  private final String name;

  private RepositoryLicense(PlatformSupport platform, TranslatorConfig config, String name) {
    this.platform = platform;
    this.config = config;
    this.name = name;
  }

  private TranslatorConfig getSettings() {
    return config;
  }

  public String getName() {
    return name;
  }

  public void save() {
    getSettings().load();
  }

  /**
   * Every registered repository without a check date gets one timestamp taken before the loop, so
   * all newly stamped entries share the same value while existing dates stay. The save comes after
   * the loop so that the stamps are included.
   */
  public void persist() {
    final Date now = new Date();

    // loadRepositories returns a raw Set holding RepositoryId values, hence the unchecked cast.
    for (RepositoryId id : (Set<RepositoryId>) loadRepositories()) {
      if (getCheckDate(id) == null) {
        setCheckDate(id, now);
      }
    }

    getSettings().save();
    platform.deleteFiles(new File[] { getSettings().getFile() });
  }

  public boolean isDirty() {
    return getSettings().writeUuid();
  }

  public void apply(License licenseInfo) throws TranslatorException {
    // When the config already has a license section, apply returns without writing, so it does not
    // overwrite a stored license.
    if (getSettings().getSections().contains(SettingGroup.LICENSE.getName())) {
      return;
    }

    // Fields are copied one at a time. A LicenseException from any call here stops the copy
    // midway, with the earlier fields already set in the config, and is rethrown wrapped as
    // TranslatorException.
    try {
      setUrl(licenseInfo.getUrl());
      setUserName(licenseInfo.getUserName());
      setEap(licenseInfo.isEap());
      setVersion(licenseInfo.getVersion());
      setRepositoryLimit(licenseInfo.getRepositoryLimit());
      setCommitterLimit(licenseInfo.getCommitterLimit());
      setGitCommitterLimit(licenseInfo.getGitCommitterLimit());
      setStartDate(licenseInfo.getStartDate());
      setEndDate(licenseInfo.getEndDate());
      setLicenseKey(licenseInfo.getLicenseKey());
      setGitUsersLimit(licenseInfo.getGitUsersLimit());
      setGlobalCommitterLimit(licenseInfo.getGlobalCommitterLimit());
      setUpgradeLimit(licenseInfo.getUpgradeLimit());
    } catch (LicenseException ex) {
      throw TranslatorException.wrap(ex);
    }
  }

  public void importFrom(PathMapper langLicense) throws TranslatorException {
    RepositoryId id = langLicense.getRepositoryId();
    // Without an id there is no subsection to write into, so the import is rejected before
    // anything changes.
    if (id == null) {
      throw TranslatorException.of("Invalid repository signature.");
    }

    // Copies the repository's registration info into its [repository "<id>"] subsection.
    setRepositoryFile(id, langLicense.getBaseDir());
    setLastModified(id, langLicense.getRepositoryInstallTime());
    setSize(id, langLicense.getInitialRevision());
    // The register-time and limit getters take this license's project name, so the imported values
    // are the ones registered under this project.
    setSyncDate(id, langLicense.getRegisterTime(getName()));
    setCommitCount(id, langLicense.getRegisteredGlobalCommittersLimit(getName()));
    setPushCount(id, langLicense.getRegisteredGitLabUsersLimit(getName()));
    setBranchCount(id, langLicense.getRegisteredGitCommittersLimit(getName()));
    setTagCount(id, langLicense.getRegisteredSvnCommittersLimit(getName()));
    setChangeCount(id, langLicense.getRegisteredCommittersLimit(getName()));
    setMergeCount(id, langLicense.getRegisteredRepositoriesLimit(getName()));
  }

  public String getUrl() {
    return getSettings().getString(Setting.licenseName);
  }

  public void setUrl(String publicKey) {
    final Setting setting = Setting.licenseName;

    if (publicKey == null) {
      getSettings().unset(setting);
    } else {
      getSettings().setString(setting, publicKey);
    }
  }

  public String getUserName() {
    return getSettings().getString(Setting.licensePurchaseId);
  }

  public void setUserName(String keyId) {
    final Setting setting = Setting.licensePurchaseId;

    if (keyId == null) {
      getSettings().unset(setting);
    } else {
      getSettings().setString(setting, keyId);
    }
  }

  public LicenseVersion getVersion() {
    String value = getSettings().getString(Setting.licenseVersions);
    // An absent setting gives null rather than a default. Present text goes through
    // LicenseVersion.parse, so text without leading digits becomes major 1.
    if (value == null) {
      return null;
    }

    return LicenseVersion.parse(value);
  }

  public void setVersion(LicenseVersion version) {
    final Setting setting = Setting.licenseVersions;

    if (version == null) {
      getSettings().unset(setting);
    } else {
      // Stored as toString's text; for example, major 2 with EAP is written as "2.*.* EAP", which
      // getVersion parses back to an equal value. Wildcards are written as "*.*.*".
      getSettings().setString(setting, version.toString());
    }
  }

  public boolean isEap() {
    // A missing key reads as false, matching setEap(false), which unsets the key instead of
    // writing false.
    return getSettings().getBoolean(Setting.licenseTrial, false);
  }

  public LicenseType getLicenseType() {
    // The type comes from the value that setUserName stores, not from a setting of its own.
    return LicenseType.fromCode(getUserName());
  }

  public void setEap(boolean eap) {
    final Setting setting = Setting.licenseTrial;

    if (eap) {
      getSettings().setBoolean(setting, true);
    } else {
      getSettings().unset(setting);
    }
  }

  public Date getStartDate() {
    return getSettings().getDate(Setting.licenseUpgradeUntilTime);
  }

  public void setStartDate(Date date) {
    getSettings().setDate(Setting.licenseUpgradeUntilTime, date);
  }

  public Date getEndDate() {
    return getSettings().getDate(Setting.licenseExpireTime);
  }

  public void setEndDate(Date date) {
    getSettings().setDate(Setting.licenseExpireTime, date);
  }

  public String getLicenseKey() {
    return getSettings().getString(Setting.licenseRepositoryId);
  }

  public int getRepositoryLimit() {
    // -1 is returned when the key is absent, and each limit setter unsets on any negative value.
    // So -1 and unset are the same state, while 0 is stored as a real limit. The other limit and
    // count accessors below follow the same rule.
    return getSettings().getInt(Setting.licenseGlobalCommittersLimit, -1);
  }

  public void setRepositoryLimit(int repositoryLimit) {
    final Setting setting = Setting.licenseGlobalCommittersLimit;

    if (repositoryLimit < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, repositoryLimit);
    }
  }

  public int getCommitterLimit() {
    return getSettings().getInt(Setting.licenseGitLabUsersLimit, -1);
  }

  public void setCommitterLimit(int committerLimit) {
    final Setting setting = Setting.licenseGitLabUsersLimit;

    if (committerLimit < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, committerLimit);
    }
  }

  public int getGitCommitterLimit() {
    return getSettings().getInt(Setting.licenseGitCommittersLimit, -1);
  }

  public void setGitCommitterLimit(int committerLimit) {
    final Setting setting = Setting.licenseGitCommittersLimit;

    if (committerLimit < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, committerLimit);
    }
  }

  public int getGitUsersLimit() {
    return getSettings().getInt(Setting.licenseSvnCommittersLimit, -1);
  }

  public void setGitUsersLimit(int limit) {
    final Setting setting = Setting.licenseSvnCommittersLimit;

    if (limit < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, limit);
    }
  }

  public int getGlobalCommitterLimit() {
    return getSettings().getInt(Setting.licenseCommittersLimit, -1);
  }

  public void setGlobalCommitterLimit(int limit) {
    final Setting setting = Setting.licenseCommittersLimit;

    if (limit < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, limit);
    }
  }

  public int getUpgradeLimit() {
    return getSettings().getInt(Setting.licenseRepositoriesLimit, -1);
  }

  public void setUpgradeLimit(int limit) {
    final Setting setting = Setting.licenseRepositoriesLimit;

    if (limit < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, limit);
    }
  }

  public void setLicenseKey(String licenseKey) {
    final Setting setting = Setting.licenseRepositoryId;

    if (licenseKey == null) {
      getSettings().unset(setting);
    } else {
      getSettings().setString(setting, licenseKey);
    }
  }

  private Set loadRepositories() {
    // Each subsection name of the REPOSITORY group becomes a RepositoryId; the LinkedHashSet keeps
    // the config's order and drops duplicate ids.
    Set<RepositoryId> result = new LinkedHashSet<RepositoryId>();

    for (String section : (List<String>) getSettings().getSubsections(SettingGroup.REPOSITORY)) {
      result.add(RepositoryId.fromValidId(section));
    }

    return result;
  }

  public Set getActiveRepositories() {
    Set<RepositoryId> result = new LinkedHashSet<RepositoryId>();

    for (RepositoryId id : (Set<RepositoryId>) loadRepositories()) {
      // Entries whose path was unset are registered but detached, and are left out of the active
      // set.
      if (isDetached(id)) {
        continue;
      }
      result.add(id);
    }

    return result;
  }

  public boolean containsRepository(RepositoryId id) {
    // Membership is by subsection name, so the id's toString must match the name its subsection
    // was written under.
    return getSettings().getSubsections(SettingGroup.REPOSITORY)
      .contains(id.toString());
  }

  public boolean isDetached(RepositoryId id) {
    // Detached means the subsection exists but has no path setting; an id with no subsection at
    // all is not detached.
    return containsRepository(id) && getRepositoryFile(id) == null;
  }

  public void resetRepository(RepositoryId id) {
    // The path and count setters unset on null or -1, and the date setters are handed null. The
    // check date is not touched here, so it survives a reset.
    setRepositoryFile(id, null);
    setLastModified(id, null);
    setSize(id, -1);
    setSyncDate(id, null);
    setCommitCount(id, -1);
    setPushCount(id, -1);
    setBranchCount(id, -1);
    setTagCount(id, -1);
    setChangeCount(id, -1);
    setMergeCount(id, -1);
  }

  private Date getCheckDate(RepositoryId id) {
    // Per-repository settings are scoped with withSection on the id's string, which places them in
    // that repository's subsection.
    return getSettings().getDate(Setting.repositoryModifiedTime.withSection(id.toString()));
  }

  public void setCheckDate(RepositoryId id, Date date) {
    getSettings().setDate(Setting.repositoryModifiedTime.withSection(id.toString()), date);
  }

  public File getRepositoryFile(RepositoryId id) {
    return getSettings().getPath(Setting.repositoryPath.withSection(id.toString()));
  }

  public void setRepositoryFile(RepositoryId id, File repositoryFile) {
    final Setting setting = Setting.repositoryPath.withSection(id.toString());

    if (repositoryFile == null) {
      getSettings().unset(setting);
    } else {
      // Stored as an absolute path, so a relative File is resolved against the working directory
      // at the time of writing.
      getSettings().setFile(setting, repositoryFile.getAbsoluteFile());
    }
  }

  public Date getSyncDate(RepositoryId id) {
    return getSettings().getDate(Setting.repositoryRegisterTime.withSection(id.toString()));
  }

  public void setSyncDate(RepositoryId id, Date syncDate) {
    getSettings().setDate(Setting.repositoryRegisterTime.withSection(id.toString()), syncDate);
  }

  public int getCommitCount(RepositoryId id) {
    return getSettings().getInt(Setting.repositoryGlobalCommittersLimit.withSection(id.toString()), -1);
  }

  public void setCommitCount(RepositoryId id, int commitCount) {
    final Setting setting = Setting.repositoryGlobalCommittersLimit.withSection(id.toString());

    if (commitCount < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, commitCount);
    }
  }

  public int getPushCount(RepositoryId id) {
    return getSettings().getInt(Setting.repositoryGitLabUsersLimit.withSection(id.toString()), -1);
  }

  public void setPushCount(RepositoryId id, int pushCount) {
    final Setting setting = Setting.repositoryGitLabUsersLimit.withSection(id.toString());

    if (pushCount < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, pushCount);
    }
  }

  public int getBranchCount(RepositoryId id) {
    return getSettings().getInt(Setting.repositoryGitCommittersLimit.withSection(id.toString()), -1);
  }

  public void setBranchCount(RepositoryId id, int branchCount) {
    final Setting setting = Setting.repositoryGitCommittersLimit.withSection(id.toString());

    if (branchCount < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, branchCount);
    }
  }

  public int getTagCount(RepositoryId id) {
    return getSettings().getInt(Setting.repositorySvnCommittersLimit.withSection(id.toString()), -1);
  }

  public void setTagCount(RepositoryId id, int value) {
    final Setting setting = Setting.repositorySvnCommittersLimit.withSection(id.toString());
    if (value < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, value);
    }
  }

  public int getChangeCount(RepositoryId id) {
    return getSettings().getInt(Setting.repositoryCommittersLimit.withSection(id.toString()), -1);
  }

  public void setChangeCount(RepositoryId id, int value) {
    final Setting setting = Setting.repositoryCommittersLimit.withSection(id.toString());

    if (value < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, value);
    }
  }

  public void setMergeCount(RepositoryId id, int value) {
    final Setting setting = Setting.repositoryRepositoriesLimit.withSection(id.toString());

    if (value < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setInt(setting, value);
    }
  }

  public int getMergeCount(RepositoryId id) {
    return getSettings().getInt(Setting.repositoryRepositoriesLimit.withSection(id.toString()), -1);
  }

  public void setLastModified(RepositoryId id, Date lastModified) {
    getSettings().setDate(Setting.repositoryInstallTime.withSection(id.toString()), lastModified);
  }

  public Date getLastModified(RepositoryId id) {
    return getSettings().getDate(Setting.repositoryInstallTime.withSection(id.toString()));
  }

  public void setSize(RepositoryId id, long value) {
    // Stored as a long, unlike the int counters, so a value such as 3000000000 fits. A negative
    // value unsets the key, and getSize then reads -1.
    final Setting setting = Setting.repositoryInitialRevision.withSection(id.toString());

    if (value < 0) {
      getSettings().unset(setting);
    } else {
      getSettings().setLong(setting, value);
    }
  }

  public long getSize(RepositoryId id) {
    return getSettings().getLong(Setting.repositoryInitialRevision.withSection(id.toString()), -1);
  }
}
