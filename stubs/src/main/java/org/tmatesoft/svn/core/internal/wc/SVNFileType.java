// Stands in for the org.tmatesoft.svn library: what a path on disk is (nothing, file, directory, symlink).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class SVNFileType {

    public static final SVNFileType UNKNOWN = new SVNFileType("unknown");
    public static final SVNFileType NONE = new SVNFileType("none");
    public static final SVNFileType FILE = new SVNFileType("file");
    public static final SVNFileType SYMLINK = new SVNFileType("symlink");
    public static final SVNFileType DIRECTORY = new SVNFileType("directory");

    private final String name;

    private SVNFileType(String name) {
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

    @Override
    public String toString() {
        return name;
    }
}
