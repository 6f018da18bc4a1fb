package org.tmatesoft.translator.hook2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.OsType;

/**
 * File layout of a configured repository: where its program directory, configuration, logs,
 * run-time and database files live. {@link org.tmatesoft.translator.repository.RepositoryLayout}
 * lays them out inside a Subversion repository, {@link org.tmatesoft.translator.sync.SubgitLayout}
 * inside a Git mirror; a file that a layout does not have is null.
 * <p>
 * The default methods are the other names under which callers ask for the same file.
 */
public interface RepositoryInfo {

    /**
     * Opens the repository context of this layout on the given platform.
     */
    @NotNull
    AbstractRepositoryConfigurator createContext(@NotNull Config2 config);

    @NotNull
    File getRoot();

    File getSubgitDir();

    File getLogsDir();

    File getLibDir();

    File getRunDir();

    /**
     * Directory of the user-edited configuration and authors files.
     */
    File getMetaDir();

    File getAuthorsFile();

    /**
     * The user-edited configuration file.
     */
    File getConfigFile();

    /**
     * The configuration written at install time and read by hooks and the daemon.
     */
    File getRunConfigFile();

    File getGitlabDir();

    File getErrorFile();

    File getReportFile();

    File getCommittersFile();

    File getDaemonPidFile();

    File getFormatFile();

    File getInfoFile();

    File getTmpDir();

    File getVersionDir();

    File getBackupFile();

    File getLocksDir();

    File getDbDir();

    File getUuidFile();

    File getSamplesDir();

    File getPasswdFile();

    File getHooksDir();

    /**
     * Directory of the configuration written by earlier versions.
     */
    File getDotSubgitDir();

    File getPostCommitMessageFile();

    /**
     * The hook file depends on the OS, hence the OsType argument; getSvnFile and getGitFile pass
     * it through.
     */
    File getPreCommitHook(OsType osType);

    File getPostCommitHook(OsType osType);

    /**
     * Configuration read from the user-edited file.
     */
    ConfigSection getSourceSettings();

    /**
     * Configuration read from the file written at install time.
     */
    ConfigSection getTargetSettings();

    /**
     * These five aliases all return exactly what createContext returns.
     */
    default AbstractRepositoryConfigurator createRepository(@NotNull Config2 config) {
        return createContext(config);
    }

    default AbstractRepositoryConfigurator createConfigurator(@NotNull Config2 config) {
        return createContext(config);
    }

    default AbstractRepositoryConfigurator configurator(@NotNull Config2 config) {
        return createContext(config);
    }

    default AbstractRepositoryConfigurator withSystem(@NotNull Config2 config) {
        return createContext(config);
    }

    default AbstractRepositoryConfigurator load(@NotNull Config2 config) {
        return createContext(config);
    }

    /**
     * getRootDir through getRepositoryFile all return getRoot().
     */
    default File getRootDir() {
        return getRoot();
    }

    default File getDirectory() {
        return getRoot();
    }

    default File getRepositoryRoot() {
        return getRoot();
    }

    default File getRepositoryDirectory() {
        return getRoot();
    }

    default File getRepositoryFile() {
        return getRoot();
    }

    /**
     * Each alias below returns exactly the file of the method it calls, e.g. getReportDir gives
     * getReportFile() and getLockFile gives getLocksDir().
     */
    default File getConfDir() {
        return getMetaDir();
    }

    default File getSubgitConfFile() {
        return getConfigFile();
    }

    default File getUserConfigFile() {
        return getConfigFile();
    }

    default File getConfigPath() {
        return getConfigFile();
    }

    default File getActiveConfigFile() {
        return getRunConfigFile();
    }

    default File getErrorLogFile() {
        return getErrorFile();
    }

    default File getReportDir() {
        return getReportFile();
    }

    default File getInfoDir() {
        return getInfoFile();
    }

    default File getLockFile() {
        return getLocksDir();
    }

    default File getMirrorFile() {
        return getHooksDir();
    }

    default File getStagingFile() {
        return getPostCommitMessageFile();
    }

    default File getTempDirectory() {
        return getTmpDir();
    }

    default File getLogsDirectory() {
        return getLogsDir();
    }

    default File getLogDir() {
        return getLogsDir();
    }

    default File getSvnFile(OsType osType) {
        return getPreCommitHook(osType);
    }

    default File getGitFile(OsType osType) {
        return getPostCommitHook(osType);
    }

    /**
     * getGitConfig is the user-edited section and getSvnConfig the install-time one.
     */
    default ConfigSection getGitConfig() {
        return getSourceSettings();
    }

    default ConfigSection getSvnConfig() {
        return getTargetSettings();
    }

    /**
     * The configuration in force: the one written at install time, which hooks and the daemon read,
     * or the user-edited one while nothing is installed yet.
     */
    default ConfigSection getConfig() {
        final ConfigSection target = getTargetSettings();
        // Checked on every call: the user-edited section is returned while the install-time file
        // is missing or is not a regular file.
        return target.getFile().isFile() ? target : getSourceSettings();
    }

    default ConfigSection getConfigSource() {
        // Same choice as getConfig, so it switches once the install-time file appears.
        return getConfig();
    }

    /**
     * The names BaseInstaller uses: the install-time configuration (file and section), the
     * user-edited one, and the file of the last licence check result (as createLock writes it).
     */
    default File getStateFile() {
        return getRunConfigFile();
    }

    default ConfigSection getSettingsSource() {
        // Always the install-time section, even before its file exists; getConfig is the one with
        // the fallback.
        return getTargetSettings();
    }

    default File getLicenseFile() {
        return getConfigFile();
    }

    default ConfigSection getConfigSection() {
        // Always the user-edited section, never the install-time one.
        return getSourceSettings();
    }

    default File getLicenseReportFile() {
        return getReportFile();
    }

    /**
     * The uuid file of a Subversion repository's database (its format file lies beside it), which
     * RepositoryLocator reads as a file to recognise a repository not configured yet (002 twin
     * RepositoryOpener: getUuidFile).
     */
    default File getSvnDirectory() {
        return getUuidFile();
    }

    /**
     * The registration key installed with the repository (register copies the key file there).
     */
    default File getKeyFile() {
        return getVersionDir();
    }

    /**
     * The committers report of the repository (the committer count of the licence check).
     */
    default File getCommitterStore() {
        return getCommittersFile();
    }
}
