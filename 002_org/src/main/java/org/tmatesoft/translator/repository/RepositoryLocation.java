package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.PlatformSupport;

/** Repository descriptor: opens repos, resolves directories, paths, config, and layout. */
public interface RepositoryLocation {

    /**
     * The repository opened depends on the platform passed.
     */
    public abstract AbstractRepository openRepository(PlatformSupport os);

    /**
     * getLayout and getDefaultLayout return config objects; the remaining methods return files.
     */
    public abstract AbstractConfig getLayout();

    public abstract AbstractConfig getDefaultLayout();

    public abstract File getRootDir();

    public abstract File getTempDir();

    public abstract File getLogDir();

    public abstract File getCacheDir();

    public abstract File getConfigDir();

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

    /**
     * Takes the operating system, so the file returned can differ per platform, as with
     * getOtherFileFor.
     */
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
}
