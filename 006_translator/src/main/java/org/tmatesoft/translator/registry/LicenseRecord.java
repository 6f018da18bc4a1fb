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
        if (stored == null || !RepositoryId.fromObjectId(stored).equals(repositoryId)) {
            return null;
        }
        return config.getFile(OptionName.statePath);
    }
}
