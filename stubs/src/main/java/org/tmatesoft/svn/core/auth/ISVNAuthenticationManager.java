// Stands in for the org.tmatesoft.svn library: hands out credentials for a realm, by kind, and hears whether they were accepted.
package org.tmatesoft.svn.core.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface ISVNAuthenticationManager {

    String PASSWORD = "svn.simple";
    String SSH = "svn.ssh";
    String SSL = "svn.ssl.client-passphrase";
    String USERNAME = "svn.username";

    void setAuthenticationProvider(ISVNAuthenticationProvider provider);

    ISVNProxyManager getProxyManager(SVNURL url) throws SVNException;

    TrustManager getTrustManager(SVNURL url) throws SVNException;

    SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException;

    SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException;

    void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException;

    void acknowledgeTrustManager(TrustManager manager);

    boolean isAuthenticationForced();

    int getReadTimeout(SVNRepository repository);

    int getConnectTimeout(SVNRepository repository);
}
