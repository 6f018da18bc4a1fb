package org.tmatesoft.translator.registry;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.util.Config2;

/**
 * The registry entry of one registration key: a config file named by the key in the registry
 * directory, recording the repository the key is registered for. Changes stay in memory until
 * {@link #save()}.
 */
public class LicenseRecord {

    @NotNull
    public static LicenseRecord open(@NotNull Config2 context, @NotNull File file, @NotNull String name) {
        // The text config takes the directory of the key file as its base directory.
        return new LicenseRecord(ProjectContext.openTextConfig(file, file.getParentFile()), name);
    }

    @NotNull
    private final ProjectContext config;
    @NotNull
    private final String name;

    private LicenseRecord(@NotNull ProjectContext config, @NotNull String name) {
        this.config = config;
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void reload() {
        config.reload();
    }

    public boolean isWritable() {
        return config.isWritable();
    }

    /**
     * True when the entry records no repository yet, or records the given one.
     */
    public boolean matches(@NotNull RepositoryId repositoryId) {
        String stored = config.getString(OptionName.licenseRepositoryId);
        // The comparison is by string form. An entry with no repository matches any repository, so
        // the first one to register claims the key.
        return stored == null || stored.equals(repositoryId.toString());
    }

    public void setRepositoryId(@NotNull RepositoryId repositoryId) {
        config.setString(OptionName.licenseRepositoryId, repositoryId.toString());
    }

    public void save() {
        config.save();
    }

    /**
     * Reads the entry again, failing when it cannot be read.
     */
    public void validate() {
        reload();
    }

    /**
     * The repository the entry is registered for ([license] repositoryId); none when unset.
     */
    @NotNull
    public java.util.List<RepositoryId> getRepositoryIds() {
        String stored = config.getString(OptionName.licenseRepositoryId);
        return stored == null ? java.util.Collections.<RepositoryId>emptyList()
                : java.util.Collections.singletonList(RepositoryId.fromObjectId(stored));
    }

    /**
     * The directory of the registered repository ([repository] path); null for another
     * repository or when the entry does not record it.
     */
    @org.jetbrains.annotations.Nullable
    public File getRepositoryDirectory(@NotNull RepositoryId repositoryId) {
        String stored = config.getString(OptionName.licenseRepositoryId);
        // Only the recorded repository gets a directory back. Any other id, or an unset one, gives
        // null.
        if (stored == null || !RepositoryId.fromObjectId(stored).equals(repositoryId)) {
            return null;
        }
        // The directory is read from the statePath option, and it is null when that option is
        // absent.
        return config.getFile(OptionName.statePath);
    }

    /*
     * The names hook2.RegistrationTask uses (its 002 twin: RepositoryLicense isDirty/apply/
     * importFrom/getActiveRepositories).
     */

    /**
     * An entry counts as valid for a registration when it can be written.
     */
    public boolean isValid() {
        // Writability alone decides validity; the entry's content is not checked.
        return isWritable();
    }

    public void load() {
        reload();
    }

    @NotNull
    public java.util.List<RepositoryId> getRepositories() {
        return getRepositoryIds();
    }

    /**
     * Records the key's holder and limits in the entry ([license] section), as the key states them.
     */
    public void setRegistrationKey(@NotNull org.tmatesoft.translator.license.License key) throws org.tmatesoft.translator.util.TranslatorException {
        try {
            // Fields the key lacks are removed, so a holder or purchase id from an earlier key
            // does not stay in the entry.
            setOrUnset(OptionName.licenseId, key.getLid());
            setOrUnset(OptionName.licenseName, key.getName());
            setOrUnset(OptionName.licensePurchaseId, key.getPurchaseId());
            // Trial flag and limits are always overwritten with the key's values.
            config.setBoolean(OptionName.licenseTrial, key.isTrial());
            config.setInt(OptionName.licenseGlobalCommittersLimit, key.getCommitters());
            config.setInt(OptionName.licenseGitLabUsersLimit, key.getGitLabUsers());
            config.setInt(OptionName.licenseGitCommittersLimit, key.getGitCommitters());
            config.setInt(OptionName.licenseSvnCommittersLimit, key.getSubversionCommitters());
            config.setInt(OptionName.licenseCommittersLimit, key.getCommittersPerRepository());
            config.setInt(OptionName.licenseRepositoriesLimit, key.getRepositories());
        } catch (org.tmatesoft.translator.license.LicenseException e) {
            // A getter that fails leaves the options set before it changed in memory. Nothing
            // reaches disk unless save is called.
            throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
        }
    }

    private void setOrUnset(@NotNull OptionName option, @org.jetbrains.annotations.Nullable String value) {
        if (value == null) {
            config.unsetOption(option);
        } else {
            config.setString(option, value);
        }
    }

    /**
     * Records the repository the given registration data belong to; data without a repository id
     * are refused.
     */
    public void setLicense(@NotNull org.tmatesoft.translator.config.RepositorySettings registration) throws org.tmatesoft.translator.util.TranslatorException {
        final RepositoryId id = registration.getRepositoryId();
        // Nothing is changed when the id is missing.
        if (id == null) {
            throw org.tmatesoft.translator.util.TranslatorException.create("Invalid repository signature.");
        }
        setRepositoryId(id);
    }

    /**
     * Records the repository of the source licence data in the entry of that key when the entry
     * records no repository yet or the same one.
     */
    public void update(@NotNull org.tmatesoft.translator.config.RepositorySettings source, @NotNull String keyName) {
        final RepositoryId repositoryId = source.getRepositoryId();
        // A different key name, a missing id or an entry held by another repository leaves the
        // entry unchanged without notice.
        if (name.equals(keyName) && repositoryId != null && matches(repositoryId)) {
            setRepositoryId(repositoryId);
        }
    }

    /**
     * Records the repository of the source licence data in the entry.
     */
    public void add(@NotNull org.tmatesoft.translator.config.RepositorySettings source) {
        // Unlike update, this overwrites whatever repository is already recorded, without a
        // matches check.
        final RepositoryId repositoryId = source.getRepositoryId();
        if (repositoryId != null) {
            setRepositoryId(repositoryId);
        }
    }

    /**
     * daemon.CommitterCheck's name of getRepositoryDirectory(id).
     */
    @org.jetbrains.annotations.Nullable
    public File getMirrorFile(@NotNull RepositoryId repositoryId) {
        return getRepositoryDirectory(repositoryId);
    }
}
