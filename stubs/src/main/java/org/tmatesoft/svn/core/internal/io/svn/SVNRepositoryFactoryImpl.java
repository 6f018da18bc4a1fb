// Stands in for the org.tmatesoft.svn library: sets up sessions for svn:// and svn+NAME:// URLs.
package org.tmatesoft.svn.core.internal.io.svn;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class SVNRepositoryFactoryImpl extends SVNRepositoryFactory {

    public static void setup() {
        registerRepositoryFactory("svn(\\+.+)?", SVNRepositoryImpl::new);
    }

    /** The same; connections are made by JavaHL's ra_svn, so the connector factory is not used. */
    public static void setup(Object connectorFactory) {
        setup();
    }

    /** A session to an svn server (JavaHL's ra_svn). */
    static final class SVNRepositoryImpl extends SVNRepository {
        SVNRepositoryImpl(SVNURL location) {
            super(location);
        }
    }
}
