// Stands in for the org.tmatesoft.svn library: a session to a repository over HTTP (JavaHL's ra_serf).
package org.tmatesoft.svn.core.internal.io.dav;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public class DAVRepository extends SVNRepository {

    private static volatile boolean redirectsEnabled = true;

    private File spoolLocation;

    protected DAVRepository(SVNURL location) {
        super(location);
    }

    /** Whether sessions follow a server's redirect to another URL when they open. */
    public static void setRedirectsEnabled(boolean enabled) {
        redirectsEnabled = enabled;
    }

    /** Where responses are spooled; Subversion's HTTP layer streams them itself, so it is only kept. */
    public void setSpoolLocation(File spoolLocation) {
        this.spoolLocation = spoolLocation;
    }

    @Override
    protected int getRedirectAttempts() {
        return redirectsEnabled ? 5 : 1;
    }
}
