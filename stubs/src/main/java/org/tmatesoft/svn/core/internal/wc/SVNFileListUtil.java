// Stands in for the org.tmatesoft.svn library: lists a directory.
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

public final class SVNFileListUtil {

    private SVNFileListUtil() {
    }

    /** The entries of the directory; null when it is no directory or cannot be read. */
    public static File[] listFiles(File directory) {
        return directory == null ? null : directory.listFiles();
    }
}
