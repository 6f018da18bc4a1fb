// Stands in for the org.tmatesoft.svn library: an authentication manager with a fixed list of credentials, tried in order.
package org.tmatesoft.svn.core.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public class BasicAuthenticationManager implements ISVNAuthenticationManager {

    private final List<SVNAuthentication> authentications;
    private final Map<String, Integer> nextIndex = new HashMap<>();

    public BasicAuthenticationManager(String userName, String password) {
        this(new SVNAuthentication[]{
                new SVNPasswordAuthentication(userName, password, false, null, false),
                new SVNSSHAuthentication(userName, password, -1, false, null, false),
                new SVNUserNameAuthentication(userName, false, null, false)});
    }

    public BasicAuthenticationManager(SVNAuthentication[] authentications) {
        this.authentications = new ArrayList<>();
        if (authentications != null) {
            for (SVNAuthentication authentication : Arrays.asList(authentications)) {
                if (authentication != null) {
                    this.authentications.add(authentication);
                }
            }
        }
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
    }

    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        return null;
    }

    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        return null;
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        synchronized (nextIndex) {
            nextIndex.put(kind, 0);
        }
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        synchronized (nextIndex) {
            Integer start = nextIndex.get(kind);
            for (int i = start == null ? 0 : start; i < authentications.size(); i++) {
                if (kind.equals(authentications.get(i).getKind())) {
                    nextIndex.put(kind, i + 1);
                    return authentications.get(i);
                }
            }
            nextIndex.put(kind, authentications.size());
        }
        // out of credentials of the kind: an authentication failure, as the library's managers report it
        // (a composite manager moves on to its next manager on it)
        throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED, "Authentication required for ''{0}''", realm));
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
    }

    public void acknowledgeTrustManager(TrustManager manager) {
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        return 3600 * 1000;
    }

    public int getConnectTimeout(SVNRepository repository) {
        return 60 * 1000;
    }
}
