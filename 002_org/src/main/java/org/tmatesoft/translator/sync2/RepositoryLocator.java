/*
 * Maps one Subversion repository root to every file and directory the translator uses inside it,
 * such as the hooks directory, the conf files and the state tree under 'subgit'. The factories
 * open, locate, forDirectory and forRepository all canonicalize the given path. ofDirectory only
 * makes the path absolute. fromGitRepository works the other way: it reads a Git repository's
 * single remote to find the Subversion repository it is bound to. The layout getters return
 * GitSvnConfig views of the config files. createContext and openRepository turn the locator into a
 * SvnGitRepository.
 */
package org.tmatesoft.translator.sync2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.Scope;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLocator implements RepositoryLocation {

    /**
     * Entry names relative to the root, the state directory or the run directory; the getters
     * chain them, so getLogDir, for example, is <root>/subgit/.run/config.
     */
    private static final String HOOKS_DIR = "hooks";
    private static final String DB_DIR = "db";
    private static final String LOCKS_DIR = "locks";
    private static final String SUBGIT_DIR = "subgit";
    private static final String DOT_SUBGIT = ".subgit";
    private static final String LOGS_DIR = "logs";
    private static final String LIB_DIR = "lib";
    private static final String CONF_DIR = "conf";
    private static final String RUN_DIR = ".run";
    public static final String PRE_COMMIT = "pre-commit";
    public static final String POST_COMMIT = "post-commit";
    public static final String START_COMMIT = "start-commit";
    private static final String SUBGIT_CONF = "subgit.conf";
    private static final String CONFIG_FILE = "config";
    private static final String INFO_DIR = "info";
    private static final String ERROR_DIR = "error";
    private static final String REPORT_DIR = "report";
    private static final String DAEMON_PID = "daemon.pid";
    private static final String FORMAT_FILE = "format";
    private static final String TMP_DIR = "tmp";
    private static final String AUTHORS_FILE = "authors.txt";
    private static final String UUID_FILE = "uuid";
    private static final String SAMPLES_DIR = "samples";

    /**
     * Absolute path of the repository root; every getter derives its result from it, and
     * getTempDir returns it unchanged.
     */
    private final File root;

    /**
     * The canonical form resolves symbolic links and "..", so two spellings of the same repository
     * give equal roots. An IOException is wrapped in a TranslatorException.
     */
    @SneakyThrows
    public static RepositoryLocator open(File location) {
        File root;
        try {
            root = location.getCanonicalFile();
            if (root == null) {
                throw TranslatorException.of("Failed to resolve svn repository path '%s'", location);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        return RepositoryLocator.ofDirectory(root);
    }

    public static RepositoryLocator locate(File location) {
        return open(location);
    }

    public static RepositoryLocator forDirectory(File location) {
        return open(location);
    }

    public static RepositoryLocator forRepository(File location) {
        return open(location);
    }

    /**
     * Skips canonicalization, so two spellings of one repository can give different roots when
     * created through this factory.
     */
    public static RepositoryLocator ofDirectory(File root) {
        return new RepositoryLocator(root.getAbsoluteFile());
    }

    @SneakyThrows
    public static RepositoryLocator fromGitRepository(File gitDir) {
        GitSvnRepository context = null;
        try {
            // Opened with null callbacks and a no-op config only to read the layout and remote
            // settings; the finally block closes it on every exit, including each FileException
            // thrown below.
            context = GitSvnRepository.open(gitDir, SvnSessionCallbacks.NULL, Config2.NOOP);
            final GitSvnRepository repository = context;
            repository.reloadCaches();

            final File configFile = repository.getLayout().getConfigFile();
            if (!configFile.isFile()) {
                throw new FileException(gitDir, "Invalid git repository configuration: configuration file '%s' is missing", configFile);
            }
            // The message names the user only when the user.name system property is set.
            if (!configFile.canRead()) {
                final String userName = System.getProperty("user.name", null);
                if (userName == null) {
                    throw new FileException(gitDir, "Invalid git repository configuration: not enough permissions to read configuration file '%s'", configFile);
                }
                throw new FileException(gitDir, "Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s", configFile, userName);
            }

            Collection remotes = repository.getRemoteConfig().getAllRemotes();
            // Exactly one remote is accepted; no remotes and several remotes each fail with their
            // own message.
            if (remotes.size() == 0) {
                throw new FileException(gitDir, "Invalid git repository configuration: no svn repository specified");
            }
            if (remotes.size() != 1) {
                throw new FileException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
            }
            RemoteInfo remote = (RemoteInfo)remotes.iterator().next();

            final Scope remoteId = remote.getScope();
            final com.miratra.svngitkit.core.fetch.RepositoryLocation remoteUrl = remote.getUrl();
            final File svnDir;
            // For a RepositoryLocation scope, the Subversion path is the 'path' value of the
            // translator section for this remote's name; a relative value is resolved against the
            // Git directory.
            if (remoteId instanceof com.miratra.svngitkit.core.internal.RepositoryLocation) {
                final GitSvnRepository resolvedSettings = context;
                final String translatorPath = resolvedSettings.getGitConfig().getString("translator", remote.getName().toString(), "path");
                if (translatorPath == null) {
                    throw new FileException(gitDir, "Invalid git repository configuration: no svn repository specified");
                }
                if (SVNPathUtil.isAbsolute(translatorPath)) {
                    svnDir = new File(translatorPath);
                } else {
                    svnDir = new File(gitDir, translatorPath);
                }
            } else {
                // Otherwise the remote URL must exist and use a protocol starting with 'file', so
                // only repositories reachable through the file system are accepted.
                if (remoteUrl == null) {
                    throw new FileException(gitDir, "Could not find synchronized svn repository for git repository at %s", gitDir);
                }
                if (!remoteUrl.getProtocol().startsWith("file")) {
                    throw new FileException(gitDir, "Invalid svn repository path specified: %s",remoteUrl);
                }
                svnDir = resolveLocalRepository(gitDir, remoteUrl.getSvnUrl());
            }
            // The found path is canonicalized again through open, and its root must exist on disk.
            final RepositoryLocator repoLocator = open(svnDir);
            if (!repoLocator.getTempDir().exists()) {
                throw new FileException(gitDir, "Non-existent svn repository path specified: '%s'", remoteUrl.getDecodedString());
            }
            return repoLocator;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    private RepositoryLocator(File root) {
        this.root = root;
    }

    public SvnGitRepository createContext(PlatformSupport platform) {
        return SvnGitRepository.openWith(this, platform);
    }

    @Override
    public File getTempDir() {
        return root;
    }

    /**
     * Root of the state tree <root>/subgit; the run, logs, lib, error, format, tmp and samples
     * paths and the daemon pid file hang off it.
     */
    @Override
    public File getStateDir() {
        return new File(getTempDir(), SUBGIT_DIR);
    }

    @Override
    public File getRunDir() {
        return new File(getStateDir(), RUN_DIR);
    }

    /**
     * <root>/conf, the parent of both the config file from getCacheDir and the authors file from
     * getOutputDir.
     */
    @Override
    public File getBackupDir() {
        return new File(getTempDir(), CONF_DIR);
    }

    @Override
    public File getTagDir() {
        return new File(getTempDir(), DOT_SUBGIT);
    }

    @Override
    public File getLockDir() {
        return new File(getStateDir(), LOGS_DIR);
    }

    @Override
    public File getIndexDir() {
        return new File(getStateDir(), DAEMON_PID);
    }

    @Override
    public File getLibDir() {
        return new File(getStateDir(), LIB_DIR);
    }

    @Override
    public File getLogDir() {
        return new File(getRunDir(), CONFIG_FILE);
    }

    @Override
    public File getMarkDir() {
        return new File(getRunDir(), INFO_DIR);
    }

    @Override
    public File getCacheDir() {
        return new File(getBackupDir(), SUBGIT_CONF);
    }

    @Override
    public File getInputDir() {
        return new File(getStateDir(), ERROR_DIR);
    }

    @Override
    public File getWorkDir() {
        return new File(getRunDir(), REPORT_DIR);
    }

    @Override
    public File getOutputDir() {
        return new File(getBackupDir(), AUTHORS_FILE);
    }

    @Override
    public File getExportDir() {
        return new File(getTempDir(), HOOKS_DIR);
    }

    @Override
    public File getRefDir() {
        return new File(getTempDir(), DB_DIR);
    }

    @Override
    public File getHookDir() {
        return new File(getTempDir(), LOCKS_DIR);
    }

    /**
     * Joins the literal name POST_COMMIT_MESSAGE to the hooks directory; it is not built from the
     * hook name constants.
     */
    @Override
    public File getShelfDir() {
        return new File(getExportDir(), "POST_COMMIT_MESSAGE");
    }

    @Override
    public File getFileFor(OperatingSystem os) {
        return getHookFile(PRE_COMMIT, os);
    }

    public File getStartCommitHook(OperatingSystem os) {
        return getHookFile(START_COMMIT, os);
    }

    @Override
    public File getOtherFileFor(OperatingSystem os) {
        return getHookFile(POST_COMMIT, os);
    }

    /**
     * Windows gets a '.cmd' suffix, so pre-commit becomes hooks/pre-commit.cmd there and
     * hooks/pre-commit on other systems.
     */
    public File getHookFile(String hookName, OperatingSystem os) {
        String hookFile = hookName;
        if (os == OperatingSystem.WINDOWS) {
            hookFile += ".cmd";
        }
        return new File(getExportDir(), hookFile);
    }

    @Override
    public File getDataDir() {
        return new File(getStateDir(), FORMAT_FILE);
    }

    /**
     * The entry name is the build version, so each build resolves to its own path under the state
     * tree.
     */
    @Override
    public File getBranchDir() {
        return new File(getStateDir(), Version.getInstance().getBuildVersion());
    }

    @Override
    public File getLinkDir() {
        return new File(getStateDir(), TMP_DIR);
    }

    /**
     * Each call builds a new GitSvnConfig over <root>/conf/subgit.conf; getDefaultLayout uses
     * <root>/subgit/.run/config instead.
     */
    @Override
    public AbstractConfig getLayout() {
        return GitSvnConfig.ofCache(this);
    }

    @Override
    public AbstractConfig getDefaultLayout() {
        return GitSvnConfig.ofLog(this);
    }

    @Override
    public File getNoteDir() {
        return new File(getRefDir(), UUID_FILE);
    }

    /**
     * No import directory exists in this layout; callers get null.
     */
    @Override
    public File getImportDir() {
        return null;
    }

    @Override
    public File getSpoolDir() {
        return new File(getStateDir(), SAMPLES_DIR);
    }

    /**
     * Turns a file URL into a local repository root. A host other than empty or 'localhost' is
     * accepted only on Windows. The decoded path is passed to FSFS.findRepositoryRoot, and a null
     * result means no repository was found there.
     */
    @SneakyThrows
    private static File resolveLocalRepository(File gitdir, SVNURL svnUrl) {
        String host = svnUrl.getHost();
        final boolean remote = !"".equals(host) && !"localhost".equalsIgnoreCase(host);
        final File svnDir;
        if (!SVNFileUtil.isWindows && remote) {
            throw new FileException(gitdir, "Local URL '%s' contains unsupported hostname", svnUrl.toDecodedString());
        }

        final String uriPath = svnUrl.getURIEncodedPath();
        final String localPath = SVNEncodingUtil.uriDecode(uriPath);
        final String repoPath = FSFS.findRepositoryRoot(remote ? host : null, localPath);
        if (repoPath == null) {
            throw new FileException(gitdir, "Failed to find Subversion repository by local URL '%s'", svnUrl.toDecodedString());
        }
        // the first '|' in the path stands for ':'
        final String fixedPath = repoPath.replaceFirst("\\|", "\\:");

        // For a remote host the path is joined to '\\host', giving a UNC path such as
        // \\host\repos.
        if (remote) {
            svnDir = new File("\\\\" + host, fixedPath).getAbsoluteFile();
        } else {
            svnDir = new File(fixedPath).getAbsoluteFile();
        }

        return svnDir;
    }

    @Override
    public AbstractRepository openRepository(PlatformSupport platform) {
        return createContext(platform);
    }
}
