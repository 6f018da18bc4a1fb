package org.tmatesoft.translator.chook;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public interface WorkspaceLayout {

    File getRootDir();

    boolean isInitialized();

    boolean isLocal();

    /**
     * The config, state, cache, lock and index file getters are all nullable, so check each result
     * before use.
     */
    @Nullable
    File getConfigFile();

    ServerKind getSettings();

    void setTempDir(@NotNull File tmpDir);

    @Nullable
    File getStateFile();

    @Nullable
    File getCacheDir();

    @Nullable
    File getLockFile();

    @Nullable
    File getIndexFile();

    boolean isReadOnly();

    void setFilter(UndoLog filter);

    void setProgress(Platform2 platform);

    List<File> resolveFiles(List<File> files);

    DirectoryPair getPaths();

    void removeFile(File file) throws TranslatorException;

    /**
     * Both arguments may be null, so implementations must accept a call with no excludes file and
     * no temp files.
     */
    void setExcludes(@Nullable File excludesFile, @Nullable List<File> tempFiles);

    boolean isExcluded(Ref2 path);

    /**
     * 006 callers' names: a Git repository exists there (isInitialized), and it is bare (isLocal).
     */
    default boolean isGitRepository() {
        return isInitialized();
    }

    default boolean isBare() {
        return isLocal();
    }

    // The names 006 hook2.TranslationLocation calls (its HookConfig is this layout); the 002 twin
    // repository.SyncLocation/GitRepoLayout shows each role.

    /**
     * The hooks directory of the repository (setTempDir replaces the default hooks directory).
     */
    default void setHooksDirectory(@NotNull File hooksDirectory) {
        setTempDir(hooksDirectory);
    }

    /**
     * True when the Git repository directory exists (isReadOnly; 002 SyncLocation.gitDirExists).
     */
    default boolean hasUnsyncedChanges() {
        return isReadOnly();
    }

    /**
     * Moves the Git repository directory aside and returns the backup (002 SyncLocation.getGitStatus).
     */
    @NotNull
    default org.tmatesoft.translator.repository.FileBackup getFileBackup() {
        return org.tmatesoft.translator.util.FileUtil.moveToBackup(getPaths().getSourceDir());
    }

    /**
     * Makes the Git repository group-writable, as setProgress does with a Platform2.
     */
    default void initialize(@NotNull org.tmatesoft.translator.util.Config2 platform) {
        platform.setPermissions(true, getPaths().getSourceDir());
    }

    /**
     * The pre-receive hook file (getStateFile) and the post-receive hook file (getCacheDir), the
     * two hooks whose presence shows an installation (002 SyncLocation.hasInstalledHooks).
     */
    default File getSubgitHookFile() {
        return getStateFile();
    }

    default File getSvnHookFile() {
        return getCacheDir();
    }

    /**
     * The Git hook files and directory under the names 006 hook2.HookInstaller uses: the
     * pre-receive hook (getStateFile), the post-receive hook (getCacheDir), the update hook
     * (getLockFile) and the hooks directory (getIndexFile), as chook.RepositoryLocation resolves
     * them.
     */
    default File getPreReceiveHook() {
        return getStateFile();
    }

    default File getPostReceiveHook() {
        return getCacheDir();
    }

    default File getUpdateHook() {
        return getLockFile();
    }

    default File getHooksDir() {
        return getIndexFile();
    }

    /**
     * The Git hosting service that runs the repository's hooks, under the type the 006 sync callers
     * take: the detection of getSettings().
     */
    @Nullable
    default org.tmatesoft.translator.repository.ServiceType getServiceType() {
        return getSettings() == ServerKind.GITLAB ? org.tmatesoft.translator.repository.ServiceType.GITLAB : null;
    }
}
