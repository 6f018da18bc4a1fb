/*
 * Maps a repository root to the fixed paths of its parts. These include the hooks, db, locks and
 * conf directories under the root, the subgit directory with logs, lib, samples and the .run
 * directory beneath it, and hook file names per OS. The path getters shown build new File objects
 * from the root on each call and do not touch the disk. Instances come from open, which
 * canonicalizes the path and may throw, or from forDirectory, which only makes it absolute. The
 * layout also hands out source and target config sections and sync contexts bound to itself.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class RepositoryLayout implements RepositoryInfo {
    private static final String hooksDir = "hooks";
    private static final String dbDir = "db";
    private static final String locksDir = "locks";
    private static final String subgitDir = "subgit";
    private static final String dotSubgitDir = ".subgit";
    private static final String logsDir = "logs";
    private static final String libDir = "lib";
    private static final String confDir = "conf";
    private static final String runDir = ".run";

    public static final String preCommitName = "pre-commit";
    public static final String postCommitName = "post-commit";
    public static final String startCommitName = "start-commit";
    private static final String subgitConfName = "subgit.conf";
    private static final String configName = "config";
    private static final String gitlabName = "gitlab";
    private static final String infoName = "info";
    private static final String errorName = "error";
    private static final String reportName = "report";
    private static final String committersName = "committers";

    private static final String daemonPidName = "daemon.pid";
    private static final String formatName = "format";
    private static final String tmpName = "tmp";
    private static final String authorsName = "authors.txt";
    private static final String uuidName = "uuid";
    private static final String samplesName = "samples";
    private static final String passwdName = "passwd";

    @NotNull
    @SneakyThrows
    public static RepositoryLayout open(@NotNull File dir) {
        try {
            File root = dir.getCanonicalFile();
            if (root == null)
                throw TranslatorException.create("Failed to resolve svn repository path '%s'", dir);
            return forDirectory(root);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    public static RepositoryLayout forDirectory(File root) {
        return new RepositoryLayout(root.getAbsoluteFile());
    }

    /**
     * Always absolute, because both factories pass an absolute file.
     */
    private final File root;

    private RepositoryLayout(File root) {
        this.root = root;
    }

    public SyncContext createSyncContext(Config2 translatorConfig) {
        return SyncContext.create(this, translatorConfig);
    }

    @NotNull
    @Override
    public File getRoot() {
        return root;
    }

    @Override
    @NotNull
    public File getSubgitDir() {
        // e.g. root /srv/repo gives /srv/repo/subgit; logs, lib, format and samples all sit under
        // it.
        return new File(getRoot(), subgitDir);
    }

    @Override
    @NotNull
    public File getRunDir() {
        // e.g. /srv/repo/subgit/.run, which holds the run config, gitlab, info, report and
        // committers entries.
        return new File(getSubgitDir(), runDir);
    }

    /**
     * The conf directory directly under the root.
     */
    @Override
    @NotNull
    public File getMetaDir() {
        return new File(getRoot(), confDir);
    }

    @Override
    @NotNull
    public File getDotSubgitDir() {
        // Directly under the root and separate from the subgit directory.
        return new File(getRoot(), dotSubgitDir);
    }

    @Override
    @NotNull
    public File getLogsDir() {
        return new File(getSubgitDir(), logsDir);
    }

    @Override
    @NotNull
    public File getDaemonPidFile() {
        return new File(getSubgitDir(), daemonPidName);
    }

    @Override
    @NotNull
    public File getLibDir() {
        return new File(getSubgitDir(), libDir);
    }

    @Override
    @NotNull
    public File getRunConfigFile() {
        return new File(getRunDir(), configName);
    }

    @Override
    public File getGitlabDir() {
        return new File(getRunDir(), gitlabName);
    }

    @Override
    @NotNull
    public File getInfoFile() {
        return new File(getRunDir(), infoName);
    }

    @Override
    @NotNull
    public File getConfigFile() {
        return new File(getConfDir(), subgitConfName);
    }

    @Override
    @NotNull
    public File getErrorFile() {
        // The error file sits directly in the subgit directory, while the report file sits in
        // .run.
        return new File(getSubgitDir(), errorName);
    }

    @Override
    @NotNull
    public File getReportFile() {
        return new File(getRunDir(), reportName);
    }

    @Override
    public File getCommittersFile() {
        return new File(getRunDir(), committersName);
    }

    @Override
    @NotNull
    public File getAuthorsFile() {
        return new File(getConfDir(), authorsName);
    }

    @Override
    @NotNull
    public File getHooksDir() {
        return new File(getRoot(), hooksDir);
    }

    @Override
    @NotNull
    public File getDbDir() {
        return new File(getRoot(), dbDir);
    }

    @Override
    @NotNull
    public File getLocksDir() {
        return new File(getRoot(), locksDir);
    }

    @Override
    @NotNull
    public File getPostCommitMessageFile() {
        // The message file sits in the hooks directory next to the hook scripts.
        return new File(getHooksDir(), "POST_COMMIT_MESSAGE");
    }

    @Override
    @NotNull
    public File getPreCommitHook(OsType fileKind) {
        return getHookFile(preCommitName, fileKind);
    }

    public File getStartCommitHook(OsType fileKind) {
        return getHookFile(startCommitName, fileKind);
    }


    @Override
    @NotNull
    public File getPostCommitHook(OsType fileKind) {
        return getHookFile(postCommitName, fileKind);
    }

    @NotNull
    public File getHookFile(String name, OsType fileKind) {
        // On Windows ".cmd" is appended, e.g. pre-commit becomes hooks/pre-commit.cmd; every other
        // OS gets the bare name.
        if (fileKind == OsType.WINDOWS)
            name += ".cmd";
        return new File(getHooksDir(), name);
    }

    @Override
    @NotNull
    public File getFormatFile() {
        return new File(getSubgitDir(), formatName);
    }

    @Override
    @NotNull
    public File getVersionDir() {
        // The directory name is the registration key name from Version.
        return new File(getSubgitDir(), Version.getInstance().getRegistrationKeyName());
    }

    @Override
    public File getTmpDir() {
        return new File(getSubgitDir(), tmpName);
    }

    /**
     * Source and target sections are built from this layout, so they follow its root.
     */
    @Override
    public ConfigSection getSourceSettings() {
        return ConfigSection.sourceOf(this);
    }

    @Override
    public ConfigSection getTargetSettings() {
        return ConfigSection.targetOf(this);
    }

    @Override
    public File getUuidFile() {
        // The uuid file is read from the db directory under the root.
        return new File(getDbDir(), uuidName);
    }

    @Override
    public File getBackupFile() {
        return null;
    }

    @Override
    public File getSamplesDir() {
        return new File(getSubgitDir(), samplesName);
    }

    @Override
    public File getPasswdFile() {
        return new File(getConfDir(), passwdName);
    }

    /**
     * Returns the sync context from createSyncContext, built with the same config.
     */
    @Override
    public AbstractRepositoryConfigurator createContext(Config2 config) {
        return createSyncContext(config);
    }
}
