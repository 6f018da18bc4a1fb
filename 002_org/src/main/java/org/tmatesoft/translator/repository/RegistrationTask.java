/*
 * Registers a license key for an installed repository. register() prepares the command, records
 * the key in the local license config, and may mirror it into a registry storage. It then
 * validates the key, persists the results and copies the registration file over the license file.
 * doRegister fills the local config with the key's name, dates and limits, and picks a remote
 * storage location. It checks for violations through a LicenseChecker and refuses to persist
 * unless the list is empty or force is set. Progress is reported only after the lock file and the
 * registry record are saved.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ProgressListener;
import org.tmatesoft.translator.command.RegistrationCommand2;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseType;
import org.tmatesoft.translator.license.RegistryAccess;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.InvalidRegistrationException;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistrationTask extends RegistrationCommand2<RegistrationTask> {
    /**
     * Receives progress and is also added as a key source during the non-server validation;
     * prepare restores DEFAULT if it was set to null.
     */
    private ProgressListener mode = ProgressListener.DEFAULT;
    /**
     * getRegistrationKey substitutes RepositoryLocation2.NONE while this is null.
     */
    private RepositoryLocation2 registrationKey;
    /**
     * Loaded from the repository on the first getConfig call unless set explicitly.
     */
    private RepositoryConfig config = null;
    /**
     * When true, a key with violations is still persisted.
     */
    private boolean force = false;

    public RegistrationTask(AbstractRepository repository) {
        super(repository);
    }

    @Override
    protected RegistrationTask self() {
        return this;
    }

    public ProgressListener getMode() {
        return mode;
    }

    public RegistrationTask setMode(ProgressListener mode) {
        this.mode = mode;
        return this;
    }

    public RepositoryLocation2 getRegistrationKey() {
        if (registrationKey == null) {
            return RepositoryLocation2.NONE;
        }
        return registrationKey;
    }

    public RegistrationTask setRegistrationKey(RepositoryLocation2 registrationKey) {
        this.registrationKey = registrationKey;
        return this;
    }

    public void setConfig(RepositoryConfig config) {
        this.config = config;
    }

    public RepositoryConfig getConfig() {
        if (config == null) {
            config = getRepository().getConfigModel();
        }
        return config;
    }

    public boolean isForce() {
        return force;
    }

    public RegistrationTask setForce(boolean force) {
        this.force = force;
        return this;
    }

    @Override
    protected RegistrationTask prepare() throws TranslatorException {
        if (getMode() == null) {
            setMode(ProgressListener.DEFAULT);
        }
        return super.prepare();
    }

    /**
     * prepare must run before doRegister; any exception from doRegister skips replaceBinaries, so
     * the license file is only replaced after the registration data was saved.
     */
    public void register() throws TranslatorException {
        prepare();
        doRegister();
        replaceBinaries();
    }

    public void doRegister() throws TranslatorException {
        if (getRegistration() == null) {
            throw ContextException.create("No registration key provided.");
        }

        if (!getRepository().hasProperties()) {
            throw FormattedMessageException.create("%s is not yet installed at '%s'.", Version.getInstance().getReadableName(), getRepositoryPath());
        }

        final String registrationKey = getRegistration().getId();
        if (registrationKey == null) {
            throw ContextException.create("Invalid registration key.");
        }

        // A missing repository id is created and stored in the config before any key entry is
        // written.
        final PathMapper localConfig = getRepository().loadLicenseWithRecovery();
        RepositoryId repositoryId = localConfig.getRepositoryId();
        if (repositoryId == null) {
            repositoryId = getRepository().createRepositoryInfo();
            localConfig.setRepositoryId(repositoryId);
        }
        localConfig.setLicense(getRegistration());

        // Registering the same key again keeps its first registration time.
        if (localConfig.getRegisterTime(registrationKey) == null) {
            localConfig.setRegisterTime(registrationKey, new Date());
        }

        try {
            localConfig.setLicenseName(registrationKey, getRegistration().getName());
            localConfig.setExpireTime(registrationKey, getRegistration().getExpirationDate());
            localConfig.setUpgradeUntilTime(registrationKey, getRegistration().getUpgradeUntil());
            localConfig.setRepositoriesLimit(registrationKey, getRegistration().getRepositoriesLimit());
            localConfig.setLicenseVersion(registrationKey, getRegistration().getSupportedVersions());
            localConfig.setLicenseRepositoryId(registrationKey, getRegistration().getSupportedRepositoryIds());
        } catch (LicenseException e) {
            throw TranslatorException.wrap(e);
        }

        final RegistryUrl remoteStorageUrl;
        // A server license uses the system registry only if that registry's license entry is dirty
        // and its uuid write succeeds; any other license always uses the system location, which
        // can itself be null.
        if (getRegistration().isServerLicense()) {
            RegistryUrl registryUrl = getStatus().getSystemLocation();
            if (registryUrl != null) {
                RegistryAccess registryAccess = getStatus().getRegistration(registryUrl);
                RepositoryLicense repositoryLicense = registryAccess.getRepositoryLicense(registrationKey);
                PathMapper registryLicense = registryAccess.getLicenseConfig(repositoryId);
                remoteStorageUrl = repositoryLicense.isDirty() && registryLicense.writeUuid() ? registryUrl : null;
            } else {
                remoteStorageUrl = null;
            }
        } else {
            remoteStorageUrl = getStatus().getSystemLocation();
        }

        RepositoryLicense stashRepositoryLicense = null;
        PathMapper stashLicense = null;
        if (remoteStorageUrl != null) {
            RegistryAccess registryAccess = getStatus().getRegistration(remoteStorageUrl);
            stashLicense = registryAccess.getLicenseConfig(repositoryId);
            stashRepositoryLicense = registryAccess.getRepositoryLicense(registrationKey);
            // Load and save run before validation, so write access is tested early; a failure
            // caused by an IOException becomes a permission error, and other failures are rethrown
            // as they are.
            try {
                stashLicense.load();
                stashRepositoryLicense.save();
            } catch (TranslatorException e) {
                Log.get().error(e);
                Throwable rootCause = e.getCause();
                if (rootCause != null && rootCause instanceof IOException) {
                    throw createPermissionError();
                }
                throw e;
            }
            // Local data is copied into the remote objects here; they are written only after
            // validation passes.
            stashLicense.copyFrom(localConfig);
            stashRepositoryLicense.apply(getRegistration());
            stashRepositoryLicense.importFrom(localConfig);
            localConfig.addRegistryUrl(remoteStorageUrl);
        }

        final List violations;
        // Server licenses and the two other listed license types are validated without a key check
        // against the listed violation types; every other license is validated with a key check on
        // the key itself.
        if (getRegistration().isServerLicense() || getRegistration().getType() == LicenseType.ATLASSIAN_STASH || getRegistration().getType() == LicenseType.ATLASSIAN_STASH_EVALUATION) {
            LicenseChecker data = getRepository().createDataConfig();
            data.setStrictMode(true);
            data.setKeyCheck(false);
            data.setLicenseConfig(localConfig);
            data.setRepositoryLicense(stashRepositoryLicense);
            data.setInstalledVersion(getInstalledVersion());
            data.addKey(getRegistrationKey());
            data.addKey((RepositoryLocation2) getConfig());
            data.addKey((RepositoryLocation2) localConfig);
            data.setAuthenticator(getRepository().createAuthenticator());
            data.setProgressListener(getMode());
            data.addViolationType(ViolationType.SUPPORTED_VERSIONS_MISMATCH);
            data.addViolationType(ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED);
            data.addViolationType(ViolationType.REPOSITORIES_LIMIT_EXCEEDED);
            data.addViolationType(ViolationType.LICENSE_EXPIRED);
            data.addViolationType(ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH);
            violations = data.validate();
        } else {
            LicenseChecker license = getRepository().createLicenseRecord();
            license.setStrictMode(true);
            license.setKeyCheck(true);
            license.setKey(registrationKey);
            license.setLicenseConfig(localConfig);
            license.setRepositoryLicense(stashRepositoryLicense);
            license.setListener(getMode());
            license.addKey(getRegistrationKey());
            license.setRepositoryConfig(getConfig());
            license.addKey((RepositoryLocation2) localConfig);
            license.setAuthenticator(getRepository().createAuthenticator());
            license.addKey((RepositoryLocation2) getMode());
            violations = license.validate();
        }
        boolean invalidRegistration = !violations.isEmpty();
        // Throws unless force is set or no violation was found; for example, a single
        // expired-license violation without force aborts before the local config is flushed.
        if (!(isForce() || !invalidRegistration)) {
            throw createInvalidKeyException(violations);
        }

        // These checks apply only when a remote storage was chosen, and they stop even a forced
        // registration.
        if (stashRepositoryLicense != null && !stashRepositoryLicense.isDirty()) {
            throw createPermissionError();
        }

        if (stashLicense != null && !stashLicense.writeUuid()) {
            throw createPermissionError();
        }

        // The local config is flushed first, then the remote copies.
        localConfig.flush();
        if (stashLicense != null) {
            stashLicense.flush();
        }
        if (stashRepositoryLicense != null) {
            stashRepositoryLicense.persist();
        }

        // The lock file records the violations, so a forced registration keeps them on record.
        final RegistrationManager lock = getRepository().createLockFile();
        lock.update(violations);
        lock.save();

        // The system registry is queried again, independently of the storage chosen above, to
        // count active repositories for the progress report.
        RegistryUrl registryUrl = getStatus().getSystemLocation();
        RegistryAccess registryAccess = getStatus().getRegistration(registryUrl);
        RepositoryLicense repositoryLicense = registryAccess.getRepositoryLicense(registrationKey);
        repositoryLicense.save();
        int repositories = repositoryLicense.getActiveRepositories().size();

        getMode().onProgress(getRegistration(), localConfig.getGlobalCommittersLimit(registrationKey), localConfig.getRepositoriesLimit(registrationKey), repositories);
    }

    /**
     * Any failure, as well as a daemon path that resolves to null, yields null, and validation
     * then runs without an installed version.
     */
    private Version getInstalledVersion() {
        try {
            File binariesDir = getConfig().getDaemonSettings().resolvePath(getRepositoryPath());
            if (binariesDir == null) {
                return null;
            }
            return Version.loadFrom(binariesDir);
        } catch (Throwable e) {
            Log.get().error(e, "Failed to determine installed binaries version");
            return null;
        }
    }

    /**
     * Copies the registration file over the license file. The existing file is first renamed to a
     * backup, restored if copying fails, and deleted afterwards. Nothing happens without a
     * registration file or when both paths are the same.
     */
    private void replaceBinaries() {
        File sourceBinaries = getRegistrationFile();
        if (sourceBinaries == null) {
            return;
        }
        File targetBinaries = getLocation().getLicenseFile();
        if (sourceBinaries.equals(targetBinaries)) {
            return;
        }
        File backup = backupExisting();
        try {
            FileUtil.copyFileInto(sourceBinaries, targetBinaries);
        } catch (GitKitException2 e) {
            restoreBackup(backup);
        }
        if (backup != null) {
            try {
                FileUtil.delete(backup);
            } catch (GitKitException2 e) {
                Log.get().error(e);
            }
        }
    }

    /**
     * Renames the current license file to a unique name with the suffix ".backup" in the same
     * directory. Returns null when there is nothing to back up or when any step fails; in that
     * case no restore is possible.
     */
    private File backupExisting() {
        File existing = getLocation().getLicenseFile();
        if (!existing.exists()) {
            return null;
        }
        File backup;
        try {
            backup = SVNFileUtil.createUniqueFile(existing.getParentFile(), existing.getName(), ".backup", false);
        } catch (SVNException e) {
            Log.get().error(e);
            return null;
        }
        try {
            SVNFileUtil.rename(existing, backup);
        } catch (SVNException e) {
            Log.get().error(e);
            return null;
        }
        return backup;
    }

    /**
     * Deletes whatever the failed copy left, then renames the backup back; each failure is only
     * logged.
     */
    private void restoreBackup(File backup) {
        if (backup == null) {
            return;
        }
        File existing = getLocation().getLicenseFile();
        try {
            FileUtil.delete(existing);
        } catch (GitKitException2 e) {
            Log.get().error(e);
        }
        try {
            SVNFileUtil.rename(backup, existing);
        } catch (SVNException e) {
            Log.get().error(e);
        }
    }

    private TranslatorException createInvalidKeyException(List violations) {
        return new InvalidRegistrationException("Invalid registration key provided:", violations);
    }
}
