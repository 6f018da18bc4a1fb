// Stands in for the org.tmatesoft.svn library: what a path on disk is (nothing, file, directory, symlink).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class SVNFileType {

    public static final SVNFileType UNKNOWN = new SVNFileType(0, "unknown");
    public static final SVNFileType NONE = new SVNFileType(1, "none");
    public static final SVNFileType FILE = new SVNFileType(2, "file");
    public static final SVNFileType SYMLINK = new SVNFileType(3, "symlink");
    public static final SVNFileType DIRECTORY = new SVNFileType(4, "directory");

    private final int id;
    private final String name;

    private SVNFileType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The type of the path itself (a symlink is SYMLINK, whatever it points to). */
    public static SVNFileType getType(File file) {
        if (file == null) {
            return NONE;
        }
        Path path = file.toPath();
        if (Files.isSymbolicLink(path)) {
            return SYMLINK;
        }
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            return DIRECTORY;
        }
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return FILE;
        }
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS) ? UNKNOWN : NONE;
    }

    public boolean isFile() {
        return this == FILE || this == SYMLINK;
    }

    public int getID() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
