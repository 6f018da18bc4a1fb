/*
 * Moves the repository's configured files from a source directory to a target directory and
 * repoints the matching options at the new paths. update needs both directories set, and it holds
 * the configuration section's lock while it relocates entries and removes the emptied source.
 * Options are grouped by the path they hold, and only paths inside the source directory count. If
 * an option names the source directory itself, the whole directory moves at once. Otherwise, or if
 * that move fails, each entry moves on its own.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigMigrator {

    /**
     * Option kinds considered for relocation; any option not listed keeps its value.
     */
    public static final Collection<OptionName> requiredTypes = Arrays.<OptionName>asList(
        OptionName.errorReport, OptionName.generalAuthorsFile, OptionName.logs, 
        OptionName.daemonConfig, OptionName.daemonPidFile, OptionName.daemonClasspath,
        OptionName.daemonLogs
    );

    private final SyncContext settings;
    private File sourceDir;
    private File targetDir;

    public ConfigMigrator(@NotNull SyncContext settings) {
        this.settings = settings;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    public void update() throws TranslatorException {
        if (getSourceDir() == null) {
            throw TranslatorException.create("Failed to update config file: source directory is not specified");
        }
        if (getTargetDir() == null) {
            throw TranslatorException.create("Failed to update config file: target directory is not specified");
        }

        ConfigSection session = ConfigSection.open(settings.getRepository());
        session.lock();
        try {
            relocateEntries(session.getConfig(), requiredTypes);
            deleteSource();
        } finally {
            // Unlock runs in finally, so the lock is released even when relocation throws.
            session.unlock();
        }
    }

    private void relocateEntries(ProjectContext ctx, Collection<OptionName> types) {
        Map<File, List<OptionName>> configEntries = groupByDirectory(ctx, types);
        if (configEntries.isEmpty()) {
            return;
        }

        // This lookup finds a list only when some option names the source directory itself.
        List<OptionName> confDirList = configEntries.get(getSourceDir());

        if (confDirList == null || confDirList.isEmpty()) {
            moveMissing(ctx, configEntries);
        } else {
            moveDirectory(ctx, configEntries);
        }
    }

    @NotNull
    private Map<File, List<OptionName>> groupByDirectory(ProjectContext ctx, Collection<OptionName> types) {
        Map<File, List<OptionName>> configEntries = new HashMap<File, List<OptionName>>();
        for (OptionName option : types) {
            // The daemon classpath is migrated only when it is set and holds a single path; a
            // value joining two entries with the path separator is skipped.
            if (option == OptionName.daemonClasspath) {
                String classpath = ctx.getString(option);
                if (classpath == null || classpath.contains(File.pathSeparator)) {
                    continue;
                }
            }

            File source = ctx.getFile(option);
            // Options that share a path land in one list; for example, two options pointing at
            // <source>/logs give one key with two names.
            if (source != null && FileUtil.getSubPath(getSourceDir(), source) != null) {
                List<OptionName> group = configEntries.get(source);
                if (group == null) {
                    group = new ArrayList<OptionName>();
                    configEntries.put(source, group);
                }
                group.add(option);
            }
        }
        return configEntries;
    }

    private void moveDirectory(ProjectContext ctx, Map<File, List<OptionName>> configEntries) {
        boolean moveSucceeded = FileUtil.moveDirectory(getSourceDir(), getTargetDir());

        // Logged whether or not the move succeeded. On failure the source-directory key is
        // dropped, so the per-entry pass handles only the individual entries.
        Logger2.getInstance().logFormatted("Moved %s to %s", getSourceDir(), getTargetDir());
        if (moveSucceeded) {
            moveAllEntries(ctx, configEntries);
        } else {
            configEntries.remove(getSourceDir());
            moveMissing(ctx, configEntries);
        }
    }

    private void moveAllEntries(ProjectContext ctx, Map<File, List<OptionName>> configEntries) {
        for (Map.Entry<File, List<OptionName>> entry : configEntries.entrySet()) {
            File sourceFile = entry.getKey();
            List<OptionName> optionNames = entry.getValue();

            // The relative path is kept: with source /a and target /b, /a/logs becomes /b/logs.
            // The files themselves already moved with the directory.
            String relative = FileUtil.getSubPath(getSourceDir(), sourceFile);
            if (relative == null) {
                continue;
            }
            
            File targetFile = new File(getTargetDir(), relative);
            for (OptionName optionName : optionNames) {
                ctx.setPath(optionName, targetFile);
            }
        }
    }

    private void moveMissing(ProjectContext ctx, Map<File, List<OptionName>> configEntries) {
        for (Map.Entry<File, List<OptionName>> entry : configEntries.entrySet()) {
            File sourceFile = entry.getKey();
            List<OptionName> optionNames = entry.getValue();

            String relative = FileUtil.getSubPath(getSourceDir(), sourceFile);
            if (relative == null) {
                continue;
            }

            File targetFile = new File(getTargetDir(), relative);
            // An existing target is never overwritten, and its options keep their old paths. A
            // source that no longer exists still counts as moved, so its options are repointed
            // with no file operation.
            if (targetFile.exists()) {
                continue;
            }

            boolean moved = true;

            if (sourceFile.exists()) {
                moved = moveFile(sourceFile, targetFile);
            }

            if (moved) {
                for (OptionName optionName : optionNames) {
                    ctx.setPath(optionName, targetFile);
                    Logger2.getInstance().logFormatted("%s moved from %s to %s", optionName, sourceFile, targetFile);
                }
            }
        }
    }

    private boolean moveFile(File sourceFile, File destinationFile) {
        // Missing parent directories are created first. Files are renamed and directories moved;
        // any exception is logged and returns false, leaving the options unchanged.
        destinationFile.getParentFile().mkdirs();

        try {
            if (sourceFile.isFile()) {
                SVNFileUtil.rename(sourceFile, destinationFile);
                return true;
            } else {
                return FileUtil.moveDirectory(sourceFile, destinationFile);
            }
        } catch (Throwable th) {
            Logger2.getInstance().logException(th);
            return false;
        }
    }

    private void deleteSource() {
        // Deleted only when FileUtil finds it effectively empty, so anything left by skipped or
        // failed moves keeps it in place.
        if (FileUtil.isEffectivelyEmpty(getSourceDir())) {
            SVNFileUtil.deleteAll(getSourceDir(), true);
        }
    }
}
