package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Platform2;

public interface ConfigLocator {

    /**
     * The store must be loaded before its git config is read. (Moved here from DaemonOptions, so
     * that DaemonOptions does not depend on this locator.)
     */
    @NotNull
    static DaemonOptions fromLocator(ConfigLocator locator) {
        AbstractConfig store = locator.getGitConfig();
        store.load();
        return DaemonOptions.fromConfig(store.getGitConfig());
    }

    /**
     * Unlike the getters below, this one takes a platform and builds a repository context for it.
     */
    AbstractRepositoryConfigurator sessionFor(Platform2 platform);

    AbstractConfig getRevisionStore();

    AbstractConfig getGitConfig();

    File getRepoDir();

    File getMetaDir();

    File getHooksDir();

    File getTempDir();

    File getLogDir();

    File getTagsDir();

    File getBranchesDir();

    File getTrunkDir();

    File getRefsDir();

    File getObjectsDir();

    File getIndexDir();

    File getMapFile();

    File getLockDir();

    File getDataDir();

    File getBackupDir();

    File getStagingDir();

    File getWorkDir();

    File getOutDir();

    /**
     * The props and attr files are chosen per OsType, so each platform can have its own. Every
     * other location takes no argument.
     */
    File getPropsFile(OsType os);

    File getPatchDir();

    File getIgnoreFile();

    File getAttrFile(OsType os);

    File getAuthorsFile();

    File getExcludeFile();

    File getHeadFile();

    File getConfigFile();

    /**
     * The registration info file of the repository (subgit/.run/info under the root).
     */
    File getRepositoryInfoFile();

    File getLastFile();

    File getSnapshotFile();
}
