/*
 * Describes where a repository's files live. Implementers supply openRepository, two configs and
 * one abstract accessor per directory or file. Each other method is a default that forwards to one
 * of these, sometimes through another default; getLicenseFile instead builds a path. Overriding an
 * abstract accessor therefore changes every alias that leads to it. For instance, getRootDir,
 * getDirectory, getFile, getInstallDirectory and getSvnRepositoryDir all end at getTempDir unless
 * getRootDir is overridden.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.process.CommandContext;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.PlatformSupport;

/** Repository descriptor: opens repos, resolves directories, paths, config, and layout. */
public interface RepositoryLocation {

    public abstract AbstractRepository openRepository(PlatformSupport os);

    public abstract AbstractConfig getLayout();

    public abstract AbstractConfig getDefaultLayout();

    /**
     * The repository root directory.
     */
    public default File getRootDir() {
        return getTempDir();
    }

    public abstract File getTempDir();

    public abstract File getLogDir();

    public abstract File getCacheDir();

    /**
     * Shares getCacheDir with getConfigFile, so the config directory and the config file resolve
     * to the same File.
     */
    public default File getConfigDir() {
        return getCacheDir();
    }

    public abstract File getStateDir();

    public abstract File getDataDir();

    public abstract File getBackupDir();

    public abstract File getLockDir();

    public abstract File getOutputDir();

    public abstract File getInputDir();

    public abstract File getWorkDir();

    public abstract File getIndexDir();

    public abstract File getMarkDir();

    public abstract File getLinkDir();

    public abstract File getBranchDir();

    public abstract File getFileFor(OperatingSystem os);

    public abstract File getTagDir();

    public abstract File getShelfDir();

    public abstract File getOtherFileFor(OperatingSystem os);

    public abstract File getRefDir();

    public abstract File getNoteDir();

    public abstract File getHookDir();

    public abstract File getExportDir();

    public abstract File getImportDir();

    public abstract File getSpoolDir();

    public abstract File getRunDir();

    public abstract File getLibDir();

    // The names under which other callers ask for the same files and configs; each default
    // delegates to the member above that lays out that file.

    public default AbstractRepository open(PlatformSupport os) {
        // open(PlatformSupport), withPlatform, lookupRepository and createRepository all pass the
        // same argument to openRepository, so they behave identically.
        return openRepository(os);
    }

    /**
     * Uses the PlatformSupport that the command context returns from getContext.
     */
    public default AbstractRepository open(CommandContext context) {
        return openRepository(context.getContext());
    }

    public default AbstractRepository withPlatform(PlatformSupport os) {
        return openRepository(os);
    }

    public default AbstractRepository lookupRepository(PlatformSupport os) {
        return openRepository(os);
    }

    public default AbstractRepository createRepository(PlatformSupport os) {
        return openRepository(os);
    }

    public default File getDirectory() {
        return getRootDir();
    }

    public default File getFile() {
        return getRootDir();
    }

    /**
     * getSubgitDir and getSubgitDirectory both resolve to getStateDir, which also holds the
     * license file built below.
     */
    public default File getSubgitDir() {
        return getStateDir();
    }

    /**
     * Resolves to getLockDir. getLogsDirectory goes through this method too.
     */
    public default File getLogsDir() {
        return getLockDir();
    }

    public default File getMetaDir() {
        return getBackupDir();
    }

    public default File getAuthorsFile() {
        return getOutputDir();
    }

    /**
     * The configuration file the user edits.
     */
    public default File getConfigFile() {
        // getConfigPath and getUserConfigFile resolve here, so all three end at getCacheDir.
        return getCacheDir();
    }

    public default File getConfigPath() {
        return getConfigFile();
    }

    public default File getUserConfigFile() {
        return getConfigFile();
    }

    /**
     * The configuration written at install time, read by hooks and the daemon.
     */
    public default File getRunConfigFile() {
        // getInstalledConfigFile and getActiveConfigFile forward here, so the installed config
        // resolves to getLogDir.
        return getLogDir();
    }

    public default File getInstalledConfigFile() {
        return getRunConfigFile();
    }

    public default File getActiveConfigFile() {
        return getRunConfigFile();
    }

    public default File getErrorDir() {
        return getInputDir();
    }

    /**
     * The chain runs getErrorReportFile to getErrorDir to getInputDir.
     */
    public default File getErrorReportFile() {
        return getErrorDir();
    }

    public default File getReportDir() {
        return getWorkDir();
    }

    /**
     * getDaemonPidFile resolves to getIndexDir, and getFormatFile to getDataDir.
     */
    public default File getDaemonPidFile() {
        return getIndexDir();
    }

    public default File getFormatFile() {
        return getDataDir();
    }

    public default File getInfoDir() {
        return getMarkDir();
    }

    public default File getTmpDir() {
        return getLinkDir();
    }

    public default File getAppDir() {
        return getBranchDir();
    }

    /**
     * getNativeDir maps to getFileFor and getPlatformDir to getOtherFileFor, each passing the
     * OperatingSystem through.
     */
    public default File getNativeDir(OperatingSystem os) {
        return getFileFor(os);
    }

    public default File getStatusDir() {
        return getShelfDir();
    }

    public default File getPlatformDir(OperatingSystem os) {
        return getOtherFileFor(os);
    }

    public default File getDbDir() {
        return getRefDir();
    }

    /**
     * getHooksDir resolves to getExportDir, getUuidFile to getNoteDir, getPasswdFile to
     * getImportDir and getSamplesDir to getSpoolDir.
     */
    public default File getHooksDir() {
        return getExportDir();
    }

    public default File getUuidFile() {
        return getNoteDir();
    }

    public default File getPasswdFile() {
        return getImportDir();
    }

    public default File getSamplesDir() {
        return getSpoolDir();
    }

    /**
     * The configuration read from the file the user edits.
     */
    public default AbstractConfig getConfigModel() {
        // getConfigModel and getConfig both return getLayout, while getSvnConfig and
        // getInstalledConfig return getDefaultLayout.
        return getLayout();
    }

    public default AbstractConfig getConfig() {
        return getLayout();
    }

    /**
     * The configuration read from the file written at install time.
     */
    public default AbstractConfig getSvnConfig() {
        return getDefaultLayout();
    }

    public default AbstractConfig getInstalledConfig() {
        return getDefaultLayout();
    }

    /**
     * The violations found by the last license check and the date of that check.
     */
    public default File getLicenseReportFile() {
        // Resolves through getReportDir to getWorkDir.
        return getReportDir();
    }

    /**
     * The registration key installed with the repository (RegistrationTask copies it here, the
     * licence check reads it).
     */
    public default File getLicenseFile() {
        // Joins the state directory, reached through getSubgitDir, with the registration key file
        // name from Version. It creates a new File on each call.
        return new File(getSubgitDir(), org.tmatesoft.translator.util.Version.getInstance().getRegistrationKeyName());
    }

    /**
     * The license and registration data of the repository.
     */
    public default File getRepositoryInfoFile() {
        // Resolves through getInfoDir to getMarkDir.
        return getInfoDir();
    }

    /**
     * Where Subversion sessions spool HTTP responses.
     */
    public default File getSpoolDirectory() {
        // Resolves through getTmpDir to getLinkDir. getTmpFile returns the same File.
        return getTmpDir();
    }

    public default File getTmpFile() {
        return getTmpDir();
    }

    public default File getLogsDirectory() {
        return getLogsDir();
    }

    public default File getSubgitDirectory() {
        return getSubgitDir();
    }

    public default File getRootDirectory() {
        return getRootDir();
    }

    public default File getInstallDirectory() {
        return getRootDir();
    }

    public default File getSvnRepositoryDir() {
        return getRootDir();
    }
}
