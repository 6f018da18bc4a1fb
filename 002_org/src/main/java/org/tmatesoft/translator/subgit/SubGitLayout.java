/*
 * Maps a repository root directory to the fixed paths of the tool's metadata: most files sit in
 * root/subgit, run-time files in root/subgit/.run, and the db directory and uuid file in root/db.
 * The of factory and its aliases canonicalize the directory first, while ofCanonical uses it as
 * given. Every path is built fresh from rootDir on each call, and nothing here checks that it
 * exists or creates it. The later overrides route further interface names onto the same paths or
 * onto null, and both config getters build SubGitStorage objects from this layout.
 */
package org.tmatesoft.translator.subgit;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitLayout implements RepositoryLocation {

    /**
     * Bare names, joined to the root, subgit or .run directory by the getters.
     */
    private static final String SUBGIT_DIR = "subgit";
    private static final String LOGS_DIR = "logs";
    private static final String LIB_DIR = "lib";
    private static final String RUN_DIR = ".run";
    private static final String CONFIG_NAME = "config";
    /**
     * Same text as CONFIG_NAME but with another parent: root/subgit/config for getConfigDir
     * against root/subgit/.run/config for getRunConfigFile.
     */
    private static final String CONFIG_DIR_NAME = "config";
    private static final String ERROR_NAME = "error";
    private static final String REPORT_NAME = "report";
    private static final String DAEMON_PID_NAME = "daemon.pid";
    private static final String TMP_DIR_NAME = "tmp";
    private static final String AUTHORS_FILE_NAME = "authors.txt";
    private static final String FORMAT_NAME = "format";
    private static final String INFO_NAME = "info";
    private static final String PASSWD_NAME = "passwd";
    private static final String SAMPLES_NAME = "samples";

    /**
     * Canonical when built through of; ofCanonical stores whatever it is given.
     */
    private final File rootDir;

    /**
     * getCanonicalFile resolves dot segments and symbolic links, so /repos/x/../proj becomes
     * /repos/proj; an IOException is wrapped in TranslatorException, and SneakyThrows lets that
     * checked exception escape without a throws clause.
     */
    @SneakyThrows
    public static SubGitLayout of(File dir) {
        File canonicalDir;
        try {
            canonicalDir = dir.getCanonicalFile();
            if (canonicalDir == null) {
                throw TranslatorException.of("'%s' path cannot be resolved.", dir);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        return ofCanonical(canonicalDir);
    }

    /**
     * locate, open, forRepository and ofDirectory all delegate unchanged to of.
     */
    public static SubGitLayout locate(File dir) {
        return of(dir);
    }

    public static SubGitLayout open(File dir) {
        return of(dir);
    }

    public static SubGitLayout forRepository(File dir) {
        return of(dir);
    }

    public static SubGitLayout ofDirectory(File dir) {
        return of(dir);
    }

    /**
     * No canonicalization: a relative path stays relative and each derived File is resolved
     * against the working directory when used.
     */
    public static SubGitLayout ofCanonical(File canonicalDir) {
        return new SubGitLayout(canonicalDir);
    }

    protected SubGitLayout(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Builds a new repository on every call, with no caching.
     */
    public SubGitRepository createSubGitRepository(PlatformSupport platform) {
        return SubGitRepository.of(this, platform);
    }

    @Override
    public File getSubgitDir() {
        return new File(getRootDir(), SUBGIT_DIR);
    }

    @Override
    public File getLogsDir() {
        return new File(getSubgitDir(), LOGS_DIR);
    }

    @Override
    public File getLibDir() {
        return new File(getSubgitDir(), LIB_DIR);
    }

    @Override
    public File getRunDir() {
        return new File(getSubgitDir(), RUN_DIR);
    }

    /**
     * The meta directory is the subgit directory itself, so the authors file is
     * root/subgit/authors.txt.
     */
    @Override
    public File getMetaDir() {
        return getSubgitDir();
    }

    @Override
    public File getAuthorsFile() {
        return new File(getMetaDir(), AUTHORS_FILE_NAME);
    }

    @Override
    public File getConfigDir() {
        return new File(getMetaDir(), CONFIG_DIR_NAME);
    }

    @Override
    public File getRootDir() {
        return rootDir;
    }

    /**
     * For root /repos/proj this is /repos/proj/subgit/.run/config.
     */
    @Override
    public File getRunConfigFile() {
        return new File(getRunDir(), CONFIG_NAME);
    }

    @Override
    public File getErrorDir() {
        return new File(getSubgitDir(), ERROR_NAME);
    }

    @Override
    public File getReportDir() {
        return new File(getRunDir(), REPORT_NAME);
    }

    @Override
    public File getDaemonPidFile() {
        return new File(getSubgitDir(), DAEMON_PID_NAME);
    }

    @Override
    public File getFormatFile() {
        return new File(getSubgitDir(), FORMAT_NAME);
    }

    @Override
    public File getInfoDir() {
        return new File(getRunDir(), INFO_NAME);
    }

    @Override
    public File getTmpDir() {
        return new File(getSubgitDir(), TMP_DIR_NAME);
    }

    @Override
    public File getAppDir() {
        // The directory name comes from Version.getInstance().getName(), so the path follows
        // whatever name that reports.
        return new File(getSubgitDir(), Version.getInstance().getName());
    }

    /**
     * Callers must handle null for the native, lock, status, platform, hooks and backup locations.
     */
    @Override
    public File getNativeDir(OperatingSystem os) {
        return null;
    }

    @Override
    public File getLockDir() {
        return null;
    }

    @Override
    public File getStatusDir() {
        return null;
    }

    @Override
    public File getPlatformDir(OperatingSystem os) {
        return null;
    }

    /**
     * Sits beside the subgit directory, not in it: for root /repos/proj it is /repos/proj/db, and
     * the uuid file /repos/proj/db/uuid.
     */
    @Override
    public File getDbDir() {
        return new File(getRootDir(), "db");
    }

    @Override
    public File getHooksDir() {
        return null;
    }

    @Override
    public File getBackupDir() {
        return null;
    }

    @Override
    public AbstractConfig getConfigModel() {
        // Reads settings from getConfigDir, while getSvnConfig reads the run config file; each
        // call builds a new SubGitStorage.
        return SubGitStorage.fromLocation(this);
    }

    @Override
    public AbstractConfig getSvnConfig() {
        return SubGitStorage.fromSubGitLayout(this);
    }

    @Override
    public File getUuidFile() {
        return new File(getDbDir(), "uuid");
    }

    @Override
    public File getPasswdFile() {
        return new File(getSubgitDir(), PASSWD_NAME);
    }

    @Override
    public File getSamplesDir() {
        return new File(getSubgitDir(), SAMPLES_NAME);
    }

    @Override
    public AbstractRepository createRepository(PlatformSupport platform) {
        return createSubGitRepository(platform);
    }

    // The names the RepositoryLocation interface gives the files above.

    @Override
    public AbstractRepository openRepository(PlatformSupport platform) {
        // Gives a new repository on every call, like createRepository.
        return createRepository(platform);
    }

    @Override
    public AbstractConfig getLayout() {
        return getConfigModel();
    }

    @Override
    public AbstractConfig getDefaultLayout() {
        return getSvnConfig();
    }

    /**
     * Returns the root directory itself, not the tmp directory from getTmpDir.
     */
    @Override
    public File getTempDir() {
        return getRootDir();
    }

    @Override
    public File getStateDir() {
        return getSubgitDir();
    }

    @Override
    public File getTagDir() {
        return null;
    }

    /**
     * Each alias returns exactly what the named getter returns, so some give files rather than
     * directories: getIndexDir is the daemon.pid file and getLogDir the run config file.
     */
    @Override
    public File getIndexDir() {
        return getDaemonPidFile();
    }

    @Override
    public File getLogDir() {
        return getRunConfigFile();
    }

    @Override
    public File getMarkDir() {
        return getInfoDir();
    }

    @Override
    public File getCacheDir() {
        return getConfigDir();
    }

    @Override
    public File getInputDir() {
        return getErrorDir();
    }

    @Override
    public File getWorkDir() {
        return getReportDir();
    }

    @Override
    public File getOutputDir() {
        return getAuthorsFile();
    }

    /**
     * Null, like getHookDir, getShelfDir, getFileFor, getOtherFileFor and getTagDir, because the
     * getters they forward to return null.
     */
    @Override
    public File getExportDir() {
        return getHooksDir();
    }

    @Override
    public File getRefDir() {
        return getDbDir();
    }

    @Override
    public File getHookDir() {
        return getLockDir();
    }

    @Override
    public File getShelfDir() {
        return getStatusDir();
    }

    @Override
    public File getFileFor(OperatingSystem os) {
        return getNativeDir(os);
    }

    @Override
    public File getOtherFileFor(OperatingSystem os) {
        return getPlatformDir(os);
    }

    @Override
    public File getDataDir() {
        return getFormatFile();
    }

    @Override
    public File getBranchDir() {
        return getAppDir();
    }

    @Override
    public File getLinkDir() {
        return getTmpDir();
    }

    @Override
    public File getNoteDir() {
        return getUuidFile();
    }

    @Override
    public File getImportDir() {
        return getPasswdFile();
    }

    @Override
    public File getSpoolDir() {
        return getSamplesDir();
    }
}
