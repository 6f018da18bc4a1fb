package org.tmatesoft.translator.cli.install;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Keeps the previous content of an installation directory while a new one is written into it:
 * backup moves the children of the directory into a backup directory inside it, restore removes
 * what was written since and moves the previous children back.
 */
public class InstallBackup {

    @Nullable
    private File root;
    @Nullable
    private File backupDir;
    /**
     * Only these names are moved back by restore. The list is cleared at the start of each backup
     * and at the end of each restore.
     */
    private final List<String> movedNames = new ArrayList<String>();

    /**
     * Creates the directory when it does not exist yet.
     */
    public void prepare(@NotNull File root) throws TranslatorException {
        // prepare sets root but not backupDir, so a restore after prepare alone does nothing.
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) {
            throw TranslatorException.create("Cannot create directory '%s'.", root);
        }
    }

    /**
     * Moves every child of the root, except the backup directory itself, into the backup
     * directory.
     */
    public void backup(@NotNull File root, @NotNull File backupDir) throws TranslatorException {
        this.root = root;
        this.backupDir = backupDir;
        movedNames.clear();
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            throw TranslatorException.create("Cannot create directory '%s'.", backupDir);
        }
        File[] children = root.listFiles();
        // When the root cannot be listed, nothing is moved, yet restore still runs later because
        // root and backupDir are both set.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // The backup directory is skipped only when it is a direct child of the root with that
            // name; if it lies elsewhere, every child is moved.
            if (child.getName().equals(backupDir.getName()) && backupDir.getAbsoluteFile().getParentFile().equals(root.getAbsoluteFile())) {
                continue;
            }
            move(child, new File(backupDir, child.getName()));
            // A name is recorded only after its move succeeds. If a later move throws, restore
            // still brings back the names recorded so far.
            movedNames.add(child.getName());
        }
    }

    /**
     * Deletes what was written into the root after the backup and moves the backed up children
     * back. Does nothing when no backup was made.
     */
    public void restore() throws TranslatorException {
        if (root == null || backupDir == null) {
            return;
        }
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getAbsoluteFile().equals(backupDir.getAbsoluteFile())) {
                    delete(child);
                }
            }
        }
        for (String name : movedNames) {
            move(new File(backupDir, name), new File(root, name));
        }
        // root and backupDir stay set and the backup directory is kept. A second restore deletes
        // the root's content again but moves nothing back.
        movedNames.clear();
    }

    private static void move(@NotNull File from, @NotNull File to) throws TranslatorException {
        if (!from.renameTo(to)) {
            throw TranslatorException.create("Cannot move '%s' to '%s'.", from, to);
        }
    }

    private static void delete(@NotNull File file) throws TranslatorException {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw TranslatorException.create("Cannot delete '%s'.", file);
        }
    }
}
