/*
 * Relocates the files and directories named by a fixed set of path settings from a source
 * directory to a target directory, and repoints those settings at the new locations. update()
 * checks that both directories are set and locks the repository's configuration. It then calls
 * groupByPath to collect the settings, keyed by their current path, and keeps only paths that
 * FileUtil.getSubPath resolves against the source directory. If any setting points at the source
 * directory itself, the whole directory is renamed. Otherwise, or if that rename fails, each path
 * is moved on its own. Finally the source directory is deleted if it is effectively empty, and the
 * lock is released in a finally block.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.sync2.GitSvnConfig;
import org.tmatesoft.translator.sync2.SvnGitRepository;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigFileMover {
    /**
     * Raw collection of Setting values that groupByPath walks in list order. Only these settings
     * are ever relocated.
     */
    public static final Collection MOVABLE_SETTINGS
            = Arrays.asList(Setting.coreErrorReport,
                            Setting.coreAuthorsFile,
                            Setting.coreLogs,
                            Setting.daemonConfig,
                            Setting.daemonPidFile,
                            Setting.daemonClasspath,
                            Setting.daemonLogs);

    private final SvnGitRepository repository;
    /**
     * Both directories stay null until their setters are called, and update() refuses to run while
     * either is null.
     */
    private File sourceDir;
    private File targetDir;

    public ConfigFileMover(SvnGitRepository repository) {
        this.repository = repository;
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
            throw TranslatorException.of("Failed to update config file: source directory is not specified");
        }
        if (getTargetDir() == null) {
            throw TranslatorException.of("Failed to update config file: target directory is not specified");
        }
        // The lock is held across every file move and every setPath call, so no other user of this
        // config sees a half-updated set of paths.
        final GitSvnConfig config = GitSvnConfig.open(repository.getDirectory());
        config.lock();
        try {
            moveSettings(config.getTranslatorConfig(), MOVABLE_SETTINGS);

            // Runs only if moveSettings returned without throwing, and it still runs under the
            // lock.
            deleteSourceIfEmpty();
        } finally {
            config.unlock();
        }
    }

    private void moveSettings(TranslatorConfig svnGitConfig,
                              Collection settings) {
        Map settingPaths = groupByPath(svnGitConfig, settings);
        // No movable setting resolved under the source directory, so nothing is moved and no
        // setting is changed.
        if (settingPaths.isEmpty()) {
            return;
        }

        // This holds the settings whose path equals the source directory itself. For example, if
        // coreLogs points exactly at the source directory, the list is non-empty and the whole
        // directory is moved.
        List commonSettings = (List) settingPaths.get(getSourceDir());
        if (commonSettings == null || commonSettings.isEmpty()) {
            moveFiles(svnGitConfig, settingPaths);
        } else {
            moveDirectory(svnGitConfig, settingPaths);
        }
    }

    /**
     * Builds a map from each current File path to the list of settings that use it. Settings that
     * share a path share one list, so one move updates all of them. Settings that are unset, or
     * not resolvable under the source directory, are left out.
     */
    private Map groupByPath(TranslatorConfig svnGitConfig, Collection settings) {
        Map settingPaths = new HashMap();
        File srcDir = getSourceDir();
        for (Iterator iterator = settings.iterator(); iterator.hasNext();) {
            Setting setting = (Setting) iterator.next();
            if (setting == Setting.daemonClasspath) { // skipping unset values and legacy lists of several paths
                final String daemonClassPath = svnGitConfig.getString(setting);
                if (daemonClassPath == null || daemonClassPath.contains(File.pathSeparator))
                    continue;
            }

            File settingPath = svnGitConfig.getPath(setting);
            if (settingPath == null) {
                continue;
            }

            // The relative path is used only as a filter here; updateSettings and moveFiles
            // compute it again.
            final String relPath = FileUtil.getSubPath(srcDir, settingPath);
            if (relPath == null) {
                continue;
            }

            List settingsOfPath = (List) settingPaths.get(settingPath);
            if (settingsOfPath == null) {
                settingsOfPath = new ArrayList();
                settingPaths.put(settingPath, settingsOfPath);
            }

            settingsOfPath.add(setting);
        }
        return settingPaths;
    }

    private void moveDirectory(TranslatorConfig translatorConfig, Map settingPaths) {
        final boolean dirRenamed = FileUtil.moveDirectory(getSourceDir(), getTargetDir());
        Log.getInstance().logFormatted("Moved %s to %s", getSourceDir(), getTargetDir());

        // After a successful rename every file moved along with the directory, so only the
        // settings need rewriting.
        if (dirRenamed) {
            updateSettings(translatorConfig, settingPaths);
        } else {
            /*
             * Directory cannot be moved, let's move each file individually.
             */
            settingPaths.remove(getSourceDir());
            // With the source directory's own entry removed, settings that pointed at the
            // directory keep their old value, and the remaining paths are moved one at a time.
            moveFiles(translatorConfig, settingPaths);
        }
    }

    /**
     * Points each grouped setting at the target directory joined with the sub-path that
     * FileUtil.getSubPath gives for its old path. No file is touched here.
     */
    private void updateSettings(TranslatorConfig translatorConfig, Map settingPaths) {
        for (Iterator iterator = settingPaths.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry settingPath = (Map.Entry) iterator.next();

            final File oldPath = (File) settingPath.getKey();
            final List settingsList = (List) settingPath.getValue();

            final String name = FileUtil.getSubPath(getSourceDir(), oldPath);
            if (name == null) {
                continue;
            }

            final File newPath = new File(getTargetDir(), name);
            for (Iterator sIterator = settingsList.iterator(); sIterator.hasNext();) {
                Setting setting = (Setting) sIterator.next();
                translatorConfig.setPath(setting, newPath);
            }
        }
    }


    /**
     * Moves each grouped path separately. A setting is repointed only when its file was moved, or
     * when there was nothing at the old path to move.
     */
    private void moveFiles(TranslatorConfig translatorConfig, Map settingPaths) {
        for (Iterator iterator = settingPaths.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry settingPath = (Map.Entry) iterator.next();

            final File oldPath = (File) settingPath.getKey();
            final List settingsList = (List) settingPath.getValue();

            final String name = FileUtil.getSubPath(getSourceDir(), oldPath);
            if (name == null) {
                continue;
            }

            final File newPath = new File(getTargetDir(), name);
            // An existing file at the destination is never overwritten. The setting keeps its old
            // path in that case.
            if (newPath.exists()) {
                continue;
            }

            // Starts as true so that a setting whose old path no longer exists is still repointed
            // to the new location.
            boolean moved = true;
            if (oldPath.exists()) {
                moved = moveFile(oldPath, newPath);
            }

            if (moved) {
                for (Iterator sIterator = settingsList.iterator(); sIterator.hasNext();) {
                    Setting setting = (Setting) sIterator.next();
                    translatorConfig.setPath(setting, newPath);
                    Log.getInstance().logFormatted("%s moved from %s to %s", setting, oldPath, newPath);
                }
            }
        }
    }

    /**
     * Creates the destination's parent directories first. A plain file is renamed with
     * SVNFileUtil.rename, and anything else is moved with FileUtil.moveDirectory. Any Throwable is
     * logged and turned into false, so one failed move does not stop the loop in moveFiles.
     */
    private boolean moveFile(File oldPath, File newPath) {
        newPath.getParentFile().mkdirs();
        try {
            if (oldPath.isFile()) {
                SVNFileUtil.rename(oldPath, newPath);
                return true;
            } else {
                return FileUtil.moveDirectory(oldPath, newPath);
            }
        } catch (Throwable th) {
            Log.getInstance().logException(th);
            return false;
        }
    }

    /**
     * The whole source tree is removed only when FileUtil.isEffectivelyEmpty reports nothing left
     * in it.
     */
    private void deleteSourceIfEmpty() {
        if (FileUtil.isEffectivelyEmpty(getSourceDir())) {
            SVNFileUtil.deleteAll(getSourceDir(), true);
        }
    }
}
