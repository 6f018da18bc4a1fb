// Stands in for the org.tmatesoft.svn library: sets up sessions for http:// and https:// URLs.
package org.tmatesoft.svn.core.internal.io.dav;

import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class DAVRepositoryFactory extends SVNRepositoryFactory {

    public static void setup() {
        registerRepositoryFactory("https?", DAVRepository::new);
    }
}
