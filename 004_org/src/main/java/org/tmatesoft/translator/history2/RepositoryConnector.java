/*
 * Creates an SVNRepository session for a URL; GitSvnHistory closes each session it gets.
 */
package org.tmatesoft.translator.history2;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface RepositoryConnector {

    SVNRepository createConnection(SVNURL location);

}
