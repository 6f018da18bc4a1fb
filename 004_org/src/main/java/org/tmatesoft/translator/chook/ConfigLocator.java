package org.tmatesoft.translator.chook;

import java.io.File;

import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Platform2;

public interface ConfigLocator {

    /**
     * Unlike the getters below, this one takes a platform and builds a RepositoryConfig for it.
     */
    RepositoryConfig sessionFor(Platform2 platform);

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

    File getLastFile();

    File getSnapshotFile();
}
