/*
 * Keeps two `CommitterRegistry` collections, unknown-direction and Git-to-SVN, plus a last sync
 * date, in a `ConfigFile`. `load` rebuilds each registry from the subsections of its section.
 * `save` writes them back, stamps a first sync date and records this file as the run owner.
 * `lock`/`unlock` bracket an update with an `ExclusiveLock` file beside the store.
 * `load(RepositoryKey, IdentityResolver)` then remaps usernames. The getter pairs at the end
 * return the same three values under other names.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.annotations.NonNull;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.PathKey;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.OptionValue;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.license.CommitterInfo;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.license.CommitterSet;
import org.tmatesoft.translator.process.ExclusiveLock;

public class SyncErrorStore {
    @NotNull
    private final ConfigFile config;
    /**
     * Both registries are null until `load` or a setter fills them. `save` skips a null one, but
     * `applyMappings` needs both to be non-null.
     */
    private CommitterRegistry unknownErrors;
    private CommitterRegistry gitToSvnErrors;
    private ExclusiveLock storeLock;

    public SyncErrorStore(@NotNull File storeFile) {
        this.config = ConfigFile.open(storeFile, storeFile.getParentFile());
        this.unknownErrors = null;
        this.gitToSvnErrors = null;
    }

    public CommitterRegistry getUnknownErrors() {
        return unknownErrors;
    }

    public void setUnknownErrors(CommitterRegistry unknownErrors) {
        this.unknownErrors = unknownErrors;
    }

    public CommitterRegistry getGitToSvnErrors() {
        return gitToSvnErrors;
    }

    public void setGitToSvnErrors(CommitterRegistry gitToSvnErrors) {
        this.gitToSvnErrors = gitToSvnErrors;
    }

    @Nullable
    public Date getLastSyncDate() {
        return config.getDate(ConfigEntry.LAST_SYNC_DATE);
    }

    public void setLastSyncDate(@Nullable Date date) {
        config.setDate(ConfigEntry.LAST_SYNC_DATE, date);
    }

    public boolean isCurrentRun() {
        // True only when the stored `RUN_OWNER_FILE` equals this store's absolute path, which
        // `save` writes.
        final File currentFile = config.getFile(ConfigEntry.RUN_OWNER_FILE);
        final File existingFile = config.getFile().getAbsoluteFile();
        return existingFile.equals(currentFile);
    }

    public void load() {
        try {
            // Any failure is logged and swallowed. If `config.load` throws, neither registry
            // changes. If the second list throws, only the first has been replaced.
            config.load();
            unknownErrors = loadErrorList(SyncDirection.UNKNOWN);
            gitToSvnErrors = loadErrorList(SyncDirection.GIT_TO_SVN);
        } catch (Throwable e) {
            Log2.getInstance().error(e);
            //discarding errors
        }
    }

    public void save() {
        saveErrorList(unknownErrors, SyncDirection.UNKNOWN);
        saveErrorList(gitToSvnErrors, SyncDirection.GIT_TO_SVN);

        // Only the first save stamps a date. Later saves keep the stored one.
        if (getLastSyncDate() == null) {
            setLastSyncDate(new Date());
        }

        // Records this file as the run owner, which is what `isCurrentRun` compares against.
        config.setFile(ConfigEntry.RUN_OWNER_FILE, config.getFile().getAbsoluteFile());

        config.save();
    }

    // The names chook.ReportUpdater uses around its update: the store file is locked for the update
    // (a lock file next to it), read with the repository's user mappings applied, then unlocked.

    public void lock() {
        // The lock file is the store path plus ".lock", so `errors` is locked by `errors.lock`.
        storeLock = ExclusiveLock.acquire(new File(config.getFile().getPath() + ".lock"));
    }

    public void load(@NotNull RepositoryKey repositoryKey, @NotNull IdentityResolver mappings) {
        load();
        applyMappings(repositoryKey, mappings);
    }

    public void unlock() {
        // Clearing the field makes a second `unlock` do nothing.
        if (storeLock != null) {
            storeLock.release();
            storeLock = null;
        }
    }

    public void resetSettings() {
        // Drops the root section and every subsection of both error sections from the config.
        config.removeSection(OptionValue.ROOT, null);

        for (String unknown : config.getSubsections(OptionValue.UNKNOWN_SECTION)) {
            config.removeSection(OptionValue.UNKNOWN_SECTION, unknown);
        }
        for (String g2s : config.getSubsections(OptionValue.GIT_TO_SVN_SECTION)) {
            config.removeSection(OptionValue.GIT_TO_SVN_SECTION, g2s);
        }
    }

    public void applyMappings(@NotNull RepositoryKey repositoryKey, @NotNull IdentityResolver revisionProperties) {
        // Each registry is replaced by the remapped copy that `remapUsernames` returns.
        unknownErrors = unknownErrors.remapUsernames(repositoryKey, revisionProperties);
        gitToSvnErrors = gitToSvnErrors.remapUsernames(repositoryKey, revisionProperties);
    }

    @NotNull
    private CommitterRegistry loadErrorList(@NotNull SyncDirection mode) {
        final CommitterRegistry info = new CommitterRegistry();
        // Any direction other than `GIT_TO_SVN` maps to the unknown section.
        final OptionValue section = mode == SyncDirection.GIT_TO_SVN
                ? OptionValue.GIT_TO_SVN_SECTION
                : OptionValue.UNKNOWN_SECTION;

        for (String id : config.getSubsections(section)) {
            // Each subsection name is one entry key. The four positional values come back in the
            // order `saveErrorEntry` wrote them: name, email, SVN user name, commit id.
            final String command = config.getString(ConfigEntry.ENTRY_FIRST.inSection(section).forKey(id));
            final String reason = config.getString(ConfigEntry.ENTRY_SECOND.inSection(section).forKey(id));
            final String details = config.getString(ConfigEntry.ENTRY_THIRD.inSection(section).forKey(id));
            final String message = config.getString(ConfigEntry.ENTRY_FOURTH.inSection(section).forKey(id));
            final Date date = config.getDate(ConfigEntry.ENTRY_DATE.inSection(section).forKey(id));
            final String filePath = config.getString(ConfigEntry.ENTRY_FILE.inSection(section).forKey(id));

            // Entries missing the commit id, date or file are skipped silently. Name, email and
            // user name may be null.
            if (message == null || date == null || filePath == null) {
                continue;
            }

            // The stored path is made absolute before it becomes the entry's repository key.
            final PathKey repositoryKey = RepositoryKey.pathKey(new File(filePath).getAbsoluteFile());
            info.register(new CommitterInfo(command, reason, details, message, date, repositoryKey));
        }

        return info;
    }

    private void saveErrorList(@Nullable CommitterRegistry errors, @NonNull SyncDirection mode) {
        if (errors == null) {
            return;
        }

        final List<CommitterSet> groupList = errors.sortedCommitters();

        // The group position becomes the stored index, 1-based: the third group writes 3. Empty
        // groups are skipped but still use up their number.
        for (int i = 0; i < groupList.size(); i++) {
            final CommitterSet group = groupList.get(i);
            if (group.isEmpty()) {
                continue;
            }

            for (CommitterInfo error : group.toSortedList()) {
                saveErrorEntry(error, mode, i);
            }
        }
    }

    private void saveErrorEntry(@NotNull CommitterInfo error, @NonNull SyncDirection mode, int sortOrder) {
        final OptionValue section = mode == SyncDirection.GIT_TO_SVN
                ? OptionValue.GIT_TO_SVN_SECTION
                : OptionValue.UNKNOWN_SECTION;

        config.setInt(ConfigEntry.ENTRY_INDEX.inSection(section).forKey(error.getKey()), sortOrder + 1);

        // An empty name or email, and a null or empty SVN user name, are not written, so `load`
        // reads them back as null.
        if (!error.getName().isEmpty()) {
            config.setString(ConfigEntry.ENTRY_FIRST.inSection(section).forKey(error.getKey()), error.getName());
        }
        if (!error.getEmail().isEmpty()) {
            config.setString(ConfigEntry.ENTRY_SECOND.inSection(section).forKey(error.getKey()), error.getEmail());
        }
        if (error.getSvnUserName() != null && !error.getSvnUserName().isEmpty()) {
            config.setString(ConfigEntry.ENTRY_THIRD.inSection(section).forKey(error.getKey()), error.getSvnUserName());
        }
        // The commit id, date and path are always written. `loadErrorList` drops any entry lacking
        // one of these.
        config.setString(ConfigEntry.ENTRY_FOURTH.inSection(section).forKey(error.getKey()), error.getCommitId());
        config.setDate(ConfigEntry.ENTRY_DATE.inSection(section).forKey(error.getKey()), error.getCommitDate());
        config.setString(ConfigEntry.ENTRY_FILE.inSection(section).forKey(error.getKey()), error.getRepositoryPath().toString());
    }

    /*
     * The names 006 daemon.LicenseCheckTask reads the report under: the committers counted over
     * all translated history, those of Git-made commits, and when the report was made.
     */

    @Nullable
    public CommitterRegistry getGlobalStatistics() {
        return getUnknownErrors();
    }

    @Nullable
    public CommitterRegistry getGitStatistics() {
        return getGitToSvnErrors();
    }

    @Nullable
    public Date getTimestamp() {
        return getLastSyncDate();
    }

    /*
     * The same slots under the names 006 hook2.SyncTask reads them.
     */

    @Nullable
    public CommitterRegistry getGlobal() {
        return getUnknownErrors();
    }

    @Nullable
    public CommitterRegistry getGit() {
        return getGitToSvnErrors();
    }

    @Nullable
    public Date getDate() {
        return getLastSyncDate();
    }
}
