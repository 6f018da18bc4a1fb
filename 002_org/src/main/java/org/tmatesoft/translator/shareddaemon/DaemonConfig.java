/*
 * Reads and edits the shared daemon's plain config file, which holds the core fetch interval and
 * the list of repository paths it serves. Every public reader and editor calls load first, so each
 * call sees what is on disk rather than earlier in-memory state. Editors save only when they
 * change something. Editors first go through ensureCreated, which writes default settings when the
 * file is missing, so adding to a fresh home produces a full config rather than one holding only a
 * repository entry.
 */
package org.tmatesoft.translator.shareddaemon;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.config.SettingGroup;
import org.tmatesoft.translator.config.SubgitConfig;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonConfig {

    private final SettingGroup coreSection = SettingGroup.forName("core");
    private final Setting fetchIntervalKey = Setting.create(coreSection, "fetchInterval");

    private final SettingGroup repositoriesSection = SettingGroup.forName("repositories");
    private final Setting repositoryKey = Setting.create(repositoriesSection, "repository");

    private final TranslatorConfig config;

    public DaemonConfig(File directory) {
        // A directory argument means the config file inside it; anything else, including a path
        // that does not exist yet, is taken as the config file itself, and its parent becomes the
        // base directory.
        File configFile = directory.isDirectory() ? new File(directory, "config") : directory;
        config = TranslatorConfig.ofPlain(configFile, configFile.getParentFile());
    }

    public RepoDir load() {
        config.load();
        return RepoDir.fromRepository(config);
    }

    public void addRepository(File directory) {
        ensureCreated();
        config.load();
        // Entries are stored as absolute paths with forward slashes, so a Windows path C:\repos\a
        // becomes C:/repos/a; duplicates are detected by exact string match on this form.
        String path = directory.getAbsolutePath().replace(File.separatorChar, '/');
        // An entry that is already present returns before save, leaving the file unchanged.
        for (String repo : (List<String>) config.getStringList(repositoryKey)) {
            if (repo.equals(path)) {
                return;
            }
        }
        config.addString(repositoryKey, path);
        config.save();
    }

    public boolean removeRepository(File directory) {
        ensureCreated();
        config.load();
        String path = directory.getAbsolutePath().replace(File.separatorChar, '/');
        // Returns true only when the entry was present and the file was rewritten; an unlisted
        // path leaves the file untouched.
        if (config.getStringList(repositoryKey).contains(path)) {
            config.removeString(repositoryKey, path);
            config.save();
            return true;
        }
        return false;
    }

    public List getRepositories() {
        config.load();
        List repositories = config.getStringList(repositoryKey);
        List resolvedRepositories = new ArrayList();
        for (Object repositoryObj : repositories) {
            String repository = (String)repositoryObj;
            File repositoryFile = new File(repository);
            // Relative entries are resolved against the config's base directory, so both branches
            // yield absolute File objects, which is what isBoundTo compares against.
            if (!repositoryFile.isAbsolute()) {
                repositoryFile = new File(config.getBaseDir(), repository).getAbsoluteFile();
                resolvedRepositories.add(repositoryFile);
            } else {
                resolvedRepositories.add(repositoryFile);
            }
        }
        return resolvedRepositories;
    }

    protected void initializeConfig(TranslatorConfig currentConfig) {
        // Defaults for a new config: fetch every 60 seconds, classpath lib, pid file
        // shared-daemon.pid, and an unbounded launch timeout.
        currentConfig.setLong(fetchIntervalKey, 60);
        SubgitConfig subgitConfig = new SubgitConfig(currentConfig);
        subgitConfig.setClasspath("lib");
        subgitConfig.applyJvmOptions();
        subgitConfig.setInfiniteLaunchTimeout();
        subgitConfig.setPidFile("shared-daemon.pid");
    }

    public void ensureInitialized() {
        ensureCreated();
    }

    /**
     * SneakyThrows lets the checked TranslatorException from wrap escape even though the method
     * declares none.
     */
    @SneakyThrows
    private void ensureCreated() {
        try {
            File configFile = config.getFile();
            FileUtil.ensureDirectory(configFile.getParentFile());
            // An existing file is never overwritten, so its contents survive repeated
            // ensureCreated calls.
            if (!configFile.exists()) {
                initializeConfig(config);
                config.save();
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    public long getFetchInterval() {
        config.load();
        // Stored in seconds and returned in milliseconds: the default of 60 gives 60000.
        return config.getLong(fetchIntervalKey, 60) * 1000;
    }


    /**
     * Whether the repository directory is listed in this shared daemon configuration (compared in
     * the absolute form addRepository stores).
     */
    public boolean isBoundTo(File directory) {
        return getRepositories().contains(directory.getAbsoluteFile());
    }

    /**
     * Registers the repository directory with this shared daemon (addRepository).
     */
    public void bindTo(File directory) {
        addRepository(directory);
    }
}
