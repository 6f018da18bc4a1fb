/*
 * Reads and updates the scheduler config file: a fetch interval, an HTTP port, and a multi-valued
 * list of repository paths. Readers reload the file on each call. Writers first create the file
 * with defaults if it is missing, then reload it, change values and save.
 */
package org.tmatesoft.translator.scheduler;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.OptionValue;
import org.tmatesoft.translator.config.ConfigTemplate;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonConfig {
    
    private final OptionValue coreSection = OptionValue.of("core");
    private final OptionValue httpSection = OptionValue.of("http");
    
    private final ConfigEntry fetchIntervalKey = ConfigEntry.of(coreSection, "fetchInterval");
    private final ConfigEntry portKey = ConfigEntry.of(httpSection, "port");
    
    private final OptionValue repositoriesSection = OptionValue.of("repositories");
    private final ConfigEntry repositoryKey = ConfigEntry.of(repositoriesSection, "repository");
    
    /**
     * Port written into a freshly created config by setDefaults.
     */
    private static final int DEFAULT_PORT = 8990;
    
    private final ConfigFile config;
    
    public DaemonConfig(@NotNull File dirOrFile) {
        // Accepts either a directory, meaning its 'config' file, or the file itself. A path that
        // does not exist yet is treated as the file.
        File cfgFile = dirOrFile.isDirectory() ? new File(dirOrFile, "config") : dirOrFile;
        config = ConfigFile.open(cfgFile, cfgFile.getParentFile());
    }
    
    public DaemonOptions getDaemonSettings() {
        config.load();
        return DaemonOptions.fromConfig(config);
    }
    
    /**
     * Stores the absolute path with forward slashes and returns early when an equal string is
     * already listed, so adding /a/b twice keeps one entry. The comparison is exact, so a case or
     * trailing-slash difference adds a second entry.
     */
    public void addRepository(@NotNull File dir) {
        ensureInitialized();
        config.load();
        String dirName = dir.getAbsolutePath().replace(File.separatorChar, '/');
        
        List<String> dirs = config.getValues(repositoryKey);
        for (String existing : dirs) {
            if (existing.equals(dirName)) {
                return;
            }
        }
        config.addValue(repositoryKey, dirName);
        config.save();
    }
    
    /**
     * Creates the configuration file with defaults if it does not exist yet.
     */
    public void load() {
        ensureInitialized();
    }
    
    /**
     * Returns true only when the normalized path was listed and has been removed and saved.
     * Otherwise nothing is written.
     */
    public boolean removeRepository(@NotNull File dir) {
        ensureInitialized();
        config.load();
        String dirName = dir.getAbsolutePath().replace(File.separatorChar, '/');
        List<String> dirs = config.getValues(repositoryKey);
        if (dirs.contains(dirName)) {
            config.removeValue(repositoryKey, dirName);
            config.save();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Relative entries are resolved against config.getDirectory(), the directory passed to
     * ConfigFile.open. For example, 'repos/a' in /srv/sched/config gives /srv/sched/repos/a.
     */
    public List<File> getRepositories() {
        config.load();
        List<String> dirs = config.getValues(repositoryKey);
        List<File> result = new ArrayList<>();
        for (String dirName : dirs) {
            File dir = new File(dirName);
            if (!dir.isAbsolute()) {
                File resolved = new File(config.getDirectory(), dirName).getAbsoluteFile();
                result.add(resolved);
            } else {
                result.add(dir);
            }
        }
        return result;
    }
    
    /**
     * Runs only when the config file does not exist yet. It sets fetchInterval to 60 and the port
     * to 8990, and creates the lib directory through the template.
     */
    protected void setDefaults(ConfigFile config) {
        config.set(fetchIntervalKey, 60L);
        config.set(portKey, DEFAULT_PORT);
        
        ConfigTemplate tpl = new ConfigTemplate(config);
        tpl.addDirectory("lib");
        tpl.createDirectories();
        tpl.createFiles();
        tpl.addFile("shared-daemon.pid");
    }
    
    /**
     * SneakyThrows lets the checked TranslatorException escape callers that do not declare it.
     */
    @SneakyThrows
    private void ensureInitialized() {
        try {
            File cfgFile = config.getFile();
            File cfgDir = cfgFile.getParentFile();
            // The parent directory must exist before save() can write the file.
            FileUtil.mkdirs(cfgDir);
            if (!cfgFile.exists()) {
                setDefaults(config);
                config.save();
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);

        }
    }

    /**
     * The stored value is in seconds, and a missing key defaults to 60. For example, fetchInterval
     * = 120 yields 120000 ms.
     */
    public long getFetchIntervalMillis() {
        config.load();
        long intervalSec = config.getInteger(fetchIntervalKey, 60L);
        return intervalSec * 1000L;
    }
    
}
