// Stands in for the org.tmatesoft.svn library: sets up sessions for file:// URLs.
package org.tmatesoft.svn.core.internal.io.fs;

import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class FSRepositoryFactory extends SVNRepositoryFactory {

    public static void setup() {
        registerRepositoryFactory("file", FSRepository::new);
    }
}
