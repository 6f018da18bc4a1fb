/*
 * Opens an SVNKit session for a URL; HistoryFetcher closes each session it opens.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface RepositoryProvider {

    SVNRepository openRepository(SVNURL svnUrl);

}
