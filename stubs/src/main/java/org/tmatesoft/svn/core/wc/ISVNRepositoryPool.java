// Stands in for the org.tmatesoft.svn library: hands out repository sessions, keeping them for reuse.
package org.tmatesoft.svn.core.wc;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface ISVNRepositoryPool {

    SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException;

    void setAuthenticationManager(ISVNAuthenticationManager authManager);

    void dispose();
}
