/*
 * Wraps one TranslatorConfig file of a repository location as an AbstractConfig whose
 * per-repository sections live in the GIT setting group. The factories choose the backing file.
 * ofCache uses the location's getCacheDir file and ofLog uses its getLogDir file, and both pass
 * getTempDir as the second argument. open goes through ofCache and then loads the settings.
 * Entries are read as TranslationSettings built from the CORE and GIT groups. A process lock can
 * be taken with lock; unlock and close release it, and all three share the single lock field.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.SettingGroup;
import org.tmatesoft.translator.config.TranslationSettings;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.util.TranslatorException;

public class GitSvnConfig extends AbstractConfig {
    public static GitSvnConfig ofCache(RepositoryLocation location) {
        final File configFile = location.getCacheDir();
        final File plain = location.getTempDir();
        return new GitSvnConfig(location, TranslatorConfig.ofPlain(configFile, plain));
    }

    public static GitSvnConfig ofLog(RepositoryLocation oldDir) {
        final File configFile = oldDir.getLogDir();
        final File plain = oldDir.getTempDir();
        return new GitSvnConfig(oldDir, TranslatorConfig.ofPlain(configFile, plain));
    }

    public GitSvnConfig(RepositoryLocation root, TranslatorConfig config) {
        super(root, config);
    }

    /**
     * Unsets each GIT section named in the list gathered before the loop starts; an empty group
     * leaves the config unchanged.
     */
    public void flushRefs() {
        final List paths = getCandidatePaths();
        for (int i = 0, n = paths.size(); i < n; i++) {
            final String path = (String)paths.get(i);
            getConfig().unsetSection(SettingGroup.GIT, path);
        }
    }

    @Override
    public List getCandidatePaths() {
        return listGroup(SettingGroup.GIT);
    }

    @Override
    public TranslationSettings toEntry(String group) {
        return new TranslationSettings(getConfig(), SettingGroup.CORE, SettingGroup.GIT, group);
    }

    /**
     * Set by lock and cleared by unlock, so a non-null value means this instance currently holds
     * the lock file.
     */
    private LockHandle lock;

    /**
     * The configuration the user edits in the Subversion repository at this directory, loaded.
     */
    public static GitSvnConfig open(File repositoryDir) {
        GitSvnConfig config = ofCache(RepositoryLocator.open(repositoryDir));
        config.loadSettings();
        return config;
    }

    public TranslatorConfig getTranslatorConfig() {
        return getConfig();
    }

    /**
     * Takes the exclusive lock of the configuration file, waiting while another process holds
     * it.
     */
    public void lock() throws TranslatorException {
        lock = LockHandle.acquire(DaemonFile.lockFileFor(getWorkingDir()));
    }

    /**
     * Does nothing when no lock is held, so unlock and close can each be called more than once.
     */
    public void unlock() {
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }
    /**
     * Releases the lock of the configuration file, when this config holds it.
     */
    public void close() {
        unlock();
    }
}
