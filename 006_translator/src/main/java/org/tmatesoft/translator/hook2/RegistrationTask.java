/*
 * Registers a license key for an installed repository. It checks the key, records its limits in
 * the repository's license config, and can mirror that config and a license record into a shared
 * sync root. It then checks for violations, saves everything and prints a summary. register() runs
 * prepare(), then applyRegistration(), then copies the key file into the settings location. That
 * copy keeps a backup, which is restored if the copy fails. The verify flag decides whether the
 * shared root is written and whether permission errors stop the run. The force flag lets a key
 * with violations still be saved.
 */
package org.tmatesoft.translator.hook2;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.cli.AbstractBuilder;
import org.tmatesoft.translator.cli.SyncMode;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseType;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.InvalidRegistrationException;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.Version;

public class RegistrationTask extends AbstractBuilder {

  /**
   * Returns this task; self() delegates here.
   */
  protected RegistrationTask self2() {
    return this;
  }

  private SyncMode mode = SyncMode.DEFAULT;

  private LicenseSource key;

  /**
   * Loaded from the context on the first getRepository() call and cached; setRepository(null)
   * makes the next call load it again.
   */
  @Nullable
  private SvnGitSettings repository = null;

  private boolean force = false;

  /**
   * When true, the shared root's files are saved, and load or permission failures abort
   * registration.
   */
  private boolean verify = true;

  public RegistrationTask(@NotNull AbstractRepositoryConfigurator configurator) {
    super(configurator);
  }

  public SyncMode getMode() {
    return mode;
  }

  public RegistrationTask setMode(SyncMode mode) {
    this.mode = mode;
    return this;
  }

  @NotNull
  public LicenseSource getKey() {
    if (key == null) {
      return LicenseSource.DEFAULT;
    }
    return key;
  }

  public RegistrationTask setKey(@Nullable LicenseSource key) {
    this.key = key;
    return this;
  }

  public void setRepository(@Nullable SvnGitSettings repository) {
    this.repository = repository;
  }

  @NotNull
  public SvnGitSettings getRepository() throws TranslatorException {
    if (repository == null) {
      setRepository(getContext().loadSettings());
    }
    return repository;
  }

  public boolean isForce() {
    return force;
  }

  public RegistrationTask setForce(boolean force) {
    this.force = force;
    return this;
  }

  public boolean isVerify() {
    return verify;
  }

  public RegistrationTask setVerify(boolean verify) {
    this.verify = verify;
    return this;
  }

  /**
   * Falls back to DEFAULT when setMode(null) was called, then runs the base key resolution;
   * resolveKey() below calls this method, so the base resolution is reached through super rather
   * than re-entering the override.
   */
  protected RegistrationTask prepare() throws TranslatorException {
    if (getMode() == null) {
      setMode(SyncMode.DEFAULT);
    }
    return (RegistrationTask) super.resolveKey();
  }

  /**
   * The key must be resolved before applyRegistration reads getRegistrationKey(), and the key file
   * is copied only after registration has finished without throwing.
   */
  public void register() throws TranslatorException {
    prepare();
    applyRegistration();
    installBinaries();
  }

  public void applyRegistration() throws TranslatorException {
    // Requires a resolved key, an existing backup config (otherwise the product counts as not
    // installed in the working dir) and a key id; each check throws before anything is changed.
    if (getRegistrationKey() == null) {
      throw FormattedException.create("No registration key provided.");
    }
    if (!getContext().hasBackupConfig()) {
      throw UsageException.create("%s is not yet installed at '%s'.",
          Version.current().getProductName(), getWorkingDir());
    }
    final String keyId = getRegistrationKey().getKeyId();
    if (keyId == null) {
      throw FormattedException.create("Invalid registration key.");
    }

    final RepositorySettings registrationLicense = getContext().loadLicenseConfig();

    RepositoryId repositoryId = registrationLicense.getRepositoryId();
    // A config without a repository id gets a new one here, so the shared config lookups below
    // always have an id.
    if (repositoryId == null) {
      repositoryId = getContext().createRevisionState();
      registrationLicense.setRepositoryId(repositoryId);
    }

    registrationLicense.setRegistrationKey(getRegistrationKey());

    // The first registration date stored for a key id is kept; registering the same key again does
    // not reset it.
    if (registrationLicense.getRegistrationDate(keyId) == null) {
      registrationLicense.setRegistrationDate(keyId, new Date());
    }

    // Store current limits and license type
    try {
      registrationLicense.setEdition(keyId, getRegistrationKey().getEdition());
      registrationLicense.setSupportedVersions(keyId, getRegistrationKey().getSupportedVersions());
      registrationLicense.setUpgradeUntil(keyId, getRegistrationKey().getUpgradeUntil());
      registrationLicense.setRepositoriesLimit(keyId, getRegistrationKey().getRepositoriesLimit());
      registrationLicense.setExpirationDate(keyId, getRegistrationKey().getExpirationDate());
      registrationLicense.setSupportedRepositoryIds(keyId, getRegistrationKey().getSupportedRepositoryIds());
    } catch (LicenseException e) {
      throw TranslatorException.wrap(e);
    }
    // Resolve property root

    // A wildcard key reuses the active root only if its record and config there are writable
    RegistryUrl propertyRoot = null;

    // A non-wildcard key always uses the console root; a wildcard key gets no root unless the
    // active one can be written.
    if (getRegistrationKey().isServerLicense()) {
      propertyRoot = getConsole().findActiveRoot();

      if (propertyRoot != null) {
        final SyncGroup storage = getConsole().getGroup(propertyRoot);
        final LicenseRecord licenseRecord = storage.getRecord(keyId);
        final RepositorySettings targetConfig = storage.getConfig(repositoryId);

        // A root whose record is not valid or whose config is not writable is dropped, so no
        // shared files are loaded or updated below.
        if (!licenseRecord.isValid() || !targetConfig.isWritable()) {
          propertyRoot = null;
        }
      }
    } else {
      propertyRoot = getConsole().getRoot();
    }

    RepositorySettings targetConfig = null;
    LicenseRecord licenseRecord = null;

    if (propertyRoot != null) {
      final SyncGroup storage = getConsole().getGroup(propertyRoot);
      targetConfig = storage.getConfig(repositoryId);
      licenseRecord = storage.getRecord(keyId);

      try {
        // Loading first keeps the stored shared content before this repository's license config is
        // copied into it.
        targetConfig.load();
        licenseRecord.load();
      } catch (TranslatorException e) {
        Logger2.getInstance().log(e);

        // With verify off, the failure is only logged and the copy continues on whatever the two
        // objects hold.
        if (isVerify()) {
          final Throwable cause = e.getCause();

          // An I/O cause is reported as a permission error; any other failure is rethrown unchanged.
          if (cause != null && cause instanceof IOException) {
            throw createPermissionError();
          }

          throw e;
        }
      }

      targetConfig.copyFrom(registrationLicense);
      licenseRecord.setRegistrationKey(getRegistrationKey());
      licenseRecord.setLicense(registrationLicense);

      // The root is remembered in the local config only when the shared files are going to be
      // saved below.
      if (isVerify()) {
        registrationLicense.setSyncRoot(propertyRoot);
      }
    }

    final List<LicenseViolation> violations;

    // For wildcard and Stash keys, do not apply limits
    if (getRegistrationKey().isServerLicense() ||
        getRegistrationKey().getType() == LicenseType.ATLASSIAN_STASH ||
        getRegistrationKey().getType() == LicenseType.ATLASSIAN_STASH_EVALUATION) {
      final LicenseChecker licenseChecker = getContext().createBuildState();

      // The checker is forced with checking turned off and is handed the record, the installed
      // version and the three configuration sources, through the setKey overloads, before it is
      // queried.
      licenseChecker.setForced(true);
      licenseChecker.setCheckEnabled(false);
      licenseChecker.setLicense(registrationLicense);
      licenseChecker.setRecord(licenseRecord);
      licenseChecker.setInstalledVersion(installedVersion());
      licenseChecker.setKey(getKey());
      licenseChecker.setKey(getRepository());
      licenseChecker.setKey(registrationLicense);
      licenseChecker.setStorage(getContext().getSyncAuth());
      licenseChecker.setMode(getMode());

      // Ignore license validation errors caused by incorrect limits set
      licenseChecker.setType(ViolationType.SUPPORTED_VERSIONS_MISMATCH);
      licenseChecker.setType(ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED);
      licenseChecker.setType(ViolationType.REPOSITORIES_LIMIT_EXCEEDED);
      licenseChecker.setType(ViolationType.LICENSE_EXPIRED);
      licenseChecker.setType(ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH);

      violations = licenseChecker.getViolations();
    } else {
      // Other keys go through a strict, quiet check keyed by the key id; its results become the
      // violations list.
      final SyncTask cacheState = getContext().createCacheState();

      cacheState.setStrict(true);
      cacheState.setQuiet(true);
      cacheState.setTargetPath(keyId);
      cacheState.setLocation(registrationLicense);
      cacheState.setCache(licenseRecord);
      cacheState.setOrdering(getMode());
      cacheState.addEntry(getKey());
      cacheState.setRepository(getRepository());
      cacheState.addEntry(registrationLicense);
      cacheState.addEntry(getContext().getSyncAuth());
      cacheState.addEntry(getMode());
      violations = cacheState.getResults();
    }

    // Every returned violation counts, and an empty list is the only passing result. For example,
    // a single expired-license entry with force off throws here, before any file is saved.
    final boolean hasCriticalViolations = !violations.isEmpty();

    if (!isForce() && hasCriticalViolations) {
      throw createViolationsError(violations);
    }

    // Writability is checked before anything is saved, so a record or config that cannot be
    // written leaves the stored files untouched.
    if (isVerify()) {
      if (licenseRecord != null) {
        if (!licenseRecord.isValid()) {
          throw createPermissionError();
        }
      }

      if (targetConfig != null) {
        if (!targetConfig.isWritable()) {
          throw createPermissionError();
        } else {
          targetConfig.save();
        }
      }

      // The record is saved after the config, and only once both have passed their checks.
      if (licenseRecord != null) {
        licenseRecord.save();
      }
    }

    // The local license config is saved whether or not verify is on; the committer report is
    // deleted after it.
    registrationLicense.save();
    getContext().deleteCommitterReport();

    final RegistrationManager report = getContext().createLock();
    // Violations are written to the report even on a forced registration, so a key saved with
    // problems keeps them on record.
    report.update(violations);
    report.save();

    final int repositoryCount;

    if (isVerify()) {
      // The count is freshly loaded from the console root, not from the root chosen above; with
      // verify off it is reported as 0.
      final RegistryUrl cacheProperties = getConsole().getRoot();
      final SyncGroup storage = getConsole().getGroup(cacheProperties);
      final LicenseRecord cache = storage.getRecord(keyId);

      cache.load();
      repositoryCount = cache.getRepositories().size();
    } else {
      repositoryCount = 0;
    }

    getMode().printRegistration(
        getRegistrationKey(),
        registrationLicense.getTimeout(keyId),
        registrationLicense.getMaximumRepositories(keyId),
        repositoryCount);
  }

  @Nullable
  private Version installedVersion() {
    try {
      final File binary = getSettings().getLibDir();
      if (binary == null) {
        return null;
      }
      return Version.loadFrom(binary);
    } catch (Throwable e) {
      Logger2.getInstance().error(e, "Failed to determine installed binaries version");
      return null;
    }
  }

  /**
   * Does nothing when no key file was given or when it already is the settings key file. Otherwise
   * the existing file is moved aside, the new one is copied in and the backup is removed. A failed
   * copy is not thrown to the caller; the backup is moved back instead.
   */
  private void installBinaries() {
    final File file = getKeyFile();

    if (file == null) {
      return;
    }

    final File license = getSettings().getKeyFile();

    if (file.equals(license)) {
      return;
    }

    final File backup = backupExistingFile();

    try {
      FileUtil.copyFileInto(file, license);
    } catch (GitKitException2 e) {
      restoreBackup(backup);
    }

    if (backup != null) {
      try {
        FileUtil.delete(backup);
      } catch (GitKitException2 e) {
        Logger2.getInstance().log(e);
      }
    }
  }

  @Nullable
  private File backupExistingFile() {
    // Renames the current key file to a uniquely named sibling ending in .backup and returns it.
    // Returns null when no file exists or when naming or renaming fails, and in that case nothing
    // is restored later.
    final File file = getSettings().getKeyFile();

    if (!file.exists()) {
      return null;
    }

    final File backup;

    try {
      backup = SVNFileUtil.createUniqueFile(file.getParentFile(), file.getName(), ".backup", false);
    } catch (SVNException e) {
      Logger2.getInstance().log(e);
      return null;
    }

    try {
      SVNFileUtil.rename(file, backup);
      return backup;
    } catch (SVNException e) {
      Logger2.getInstance().log(e);
      return null;
    }
  }

  /**
   * Deletes whatever the failed copy left at the key file path and renames the backup back; each
   * step's failure is only logged so the other step is still tried.
   */
  private void restoreBackup(@Nullable File backup) {
    if (backup == null) {
      return;
    }

    final File file = getSettings().getKeyFile();

    try {
      FileUtil.delete(file);
    } catch (GitKitException2 e) {
      Logger2.getInstance().log(e);
    }

    try {
      SVNFileUtil.rename(backup, file);
    } catch (SVNException e) {
      Logger2.getInstance().log(e);
    }
  }

  private TranslatorException createViolationsError(List<LicenseViolation> violations) {
    return new InvalidRegistrationException("Invalid registration key provided:", violations);
  }

  @Override
  protected AbstractBuilder resolveKey() throws TranslatorException {
    return prepare();
  }

  @Override
  protected AbstractBuilder self() {
    return self2();
  }
}
