// Stands in for the org.tmatesoft.svn library: commits to local repositories; here only whether locks are released after them.
package org.tmatesoft.svn.core.internal.io.fs;

public class FSCommitter {

    private static volatile boolean autoUnlock;

    /** Whether the locks a commit names are released by it even when it asks to keep them. */
    public static void setAutoUnlock(boolean autoUnlock) {
        FSCommitter.autoUnlock = autoUnlock;
    }

    static boolean isAutoUnlock() {
        return autoUnlock;
    }
}
