/*
 * Maps a repository root directory to the files and directories the translator uses. Most of them
 * sit under root/subgit and its .run subdirectory, and the database sits under root/db. Instances
 * come from at, which canonicalizes the path first, or from of, which takes it as given. Every
 * getter builds a fresh File from the root on each call and never touches the disk. openRepository
 * and createContext turn the layout into a SubgitRepository bound to a Config2, while the hook,
 * lock, backup and commit-message getters return null here.
 */
package org.tmatesoft.translator.sync;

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

public class SubgitLayout implements RepositoryInfo {
    private static final String subgitDirName = "subgit";
    private static final String logsDirName = "logs";
    private static final String libDirName = "lib";
    private static final String runDirName = ".run";
    private static final String runConfigName = "config";
    private static final String configName = "config";
    private static final String gitlabDirName = "gitlab";
    private static final String errorFileName = "error";
    private static final String reportFileName = "report";
    private static final String committersFileName = "committers";
    private static final String daemonPidName = "daemon.pid";
    private static final String tmpDirName = "tmp";
    private static final String authorsFileName = "authors.txt";
    private static final String formatFileName = "format";
    private static final String infoFileName = "info";
    private static final String passwdFileName = "passwd";
    private static final String samplesDirName = "samples";
   
    @SneakyThrows
    public static SubgitLayout at(File file) {
        File canonicalFile;
        try {
            canonicalFile = file.getCanonicalFile();
            if (canonicalFile == null) {
                throw TranslatorException.create("'%s' path cannot be resolved.", file);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }

        return of(canonicalFile);
    }
    
    /**
     * Unlike at, this keeps the given File as it is, so a relative or symlinked root stays
     * unresolved in every derived path.
     */
    public static SubgitLayout of(final File root) {
        return new SubgitLayout(root);
    }
    
    private final File root;
    
    protected SubgitLayout(final File root) {
        this.root = root;
    }
    
    public SubgitRepository openRepository(
            @NotNull Config2 config
    ) {
        return SubgitRepository.open(this, config);
    }
    
    @Override
    @NotNull
    public File getSubgitDir() {
        // Anchor for most other paths. For a root of /srv/repo.git this is /srv/repo.git/subgit,
        // the logs dir is /srv/repo.git/subgit/logs and the run dir is /srv/repo.git/subgit/.run.
        return new File(getRootDir(), subgitDirName);
    }
    
    @Override
    @NotNull
    public File getLogsDir() {
        return new File(getSubgitDir(), logsDirName);
    }
    
    @Override
    @NotNull
    public File getLibDir() {
        return new File(getSubgitDir(), libDirName);
    }
    
    @Override
    @NotNull
    public File getRunDir() {
        return new File(getSubgitDir(), runDirName);
    }
    
    @Override
    @NotNull
    public File getMetaDir() {
        // The meta dir is the subgit dir itself, so authors.txt and config sit beside logs, lib
        // and .run rather than in a separate directory.
        return getSubgitDir();
    }
    
    @Override
    @NotNull
    public File getAuthorsFile() {
        return new File(getMetaDir(), authorsFileName);
    }
    
    //config
    @Override
    @NotNull
    public File getConfigFile() {
        return new File(getMetaDir(), configName);
    }
    
    @Override
    @NotNull
    public File getRoot() {
        return root;
    }
    
    @Override
    @NotNull
    public File getRunConfigFile() {
        // This shares the name config with getConfigFile and differs only by its parent:
        // subgit/.run/config here versus subgit/config.
        return new File(getRunDir(), runConfigName);
    }
    
    @Override
    public File getGitlabDir() {
        return new File(getRunDir(), gitlabDirName);
    }
    
    @Override
    @NotNull
    public File getErrorFile() {
        return new File(getSubgitDir(), errorFileName);
    }
    
    @Override
    public File getReportFile() {
        return new File(getRunDir(), reportFileName);
    }
    
    @Override
    public File getCommittersFile() {
        return new File(getRunDir(), committersFileName);
    }
    
    @Override
    @NotNull
    public File getDaemonPidFile() {
        return new File(getSubgitDir(), daemonPidName);
    }
    
    @Override
    public File getFormatFile() {
        return new File(getSubgitDir(), formatFileName);
    }
    
    @Override
    public File getInfoFile() {
        return new File(getRunDir(), infoFileName);
    }
    
    @Override
    public File getTmpDir() {
        return new File(getSubgitDir(), tmpDirName);
    }
    
    @Override
    public File getVersionDir() {
        // The directory name comes from the Version singleton's registration key name, so it
        // follows the running build rather than a constant of this class.
        return new File(getSubgitDir(), Version.getInstance().getRegistrationKeyName());
    }
    
    @Override
    public File getPreCommitHook(OsType kind) {
        return null;
    }
    
    @Override
    public File getBackupFile() {
        return null;
    }
    
    @Override
    public File getLocksDir() {
        return null;
    }
    
    @Override
    public File getPostCommitHook(OsType kind) {
        return null;
    }
    
    @Override
    public File getDbDir() {
        // This sits directly under the root, beside subgit rather than inside it. getUuidFile
        // places uuid in it, for example /srv/repo.git/db/uuid.
        return new File(getRootDir(), "db");
    }
    
    @Override
    public File getHooksDir() {
        return null;
    }
    
    @Override
    public File getPostCommitMessageFile() {
        return null;
    }
    
    @Override
    public ConfigSection getSourceSettings() {
        // The cast picks the forRepository overload that takes a RepositoryInfo, while
        // getTargetSettings passes the same object to forLayout.
        return ConfigSection.forRepository((RepositoryInfo) this);
    }
    
    @Override
    public ConfigSection getTargetSettings() {
        return ConfigSection.forLayout(this);
    }
    
    @Override
    public File getUuidFile() {
        return new File(getDbDir(), "uuid");
    }
    
    @Override
    public File getDotSubgitDir() {
        // Only a Subversion-side layout keeps configuration written by earlier versions.
        return null;
    }

    @Override
    public File getPasswdFile() {
        return new File(getSubgitDir(), passwdFileName);
    }
    
    @Override
    public File getSamplesDir() {
        return new File(getSubgitDir(), samplesDirName);
    }
    
    @Override
    public AbstractRepositoryConfigurator createContext(
            @NotNull Config2 config
    ) {
        // Each call builds a new SubgitRepository through SubgitRepository.open, so the
        // bare-repository check runs again every time.
        return openRepository(config);
    }
}
