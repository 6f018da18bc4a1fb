package org.tmatesoft.translator.bootstrap;

import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

/**
 * One-time setup a tool needs before it opens any repository: the Subversion access factories for
 * file, svn and http(s) URLs. Later calls do nothing.
 */
public final class Bootstrap {

    /**
     * Read and written only inside init, under the class lock.
     */
    private static boolean initialized;

    private Bootstrap() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();
        // Set only after all three setups return, so if one throws, the flag stays false and the
        // next call runs them again.
        initialized = true;
    }
}
