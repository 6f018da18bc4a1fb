/*
 * Session callbacks for SVN access that supply no credentials or connection details. Every lookup
 * returns null, 0 or false, and every store method discards its arguments. The only values
 * actually supplied are the tunnel provider given at construction and a new ProxyConfig from each
 * getProxy call. The tunnel provider is the only state, and it is fixed when the object is built.
 */
package org.tmatesoft.translator.chook;

import java.security.cert.X509Certificate;

import com.miratra.svngitkit.core.fetch.BranchLayout;
import com.miratra.svngitkit.core.fetch.ClientCertificate;
import com.miratra.svngitkit.core.fetch.ProxyConfig;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SshKeyCredentials;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public class SvnAuthAdapter implements SvnSessionCallbacks {

    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    /**
     * The provider may be null. It is returned unchanged by getTunnelProvider().
     */
    public SvnAuthAdapter(@Nullable ISVNTunnelProvider tunnelProvider) {
        this.tunnelProvider = tunnelProvider;
    }

    /**
     * No user name is supplied for any server.
     */
    public String getUserName(RepositoryLocation server) {
        return null;
    }

    /**
     * 0 is returned for every server, so no port is supplied.
     */
    public int getPort(RepositoryLocation server) {
        return 0;
    }

    public String getHost(RepositoryLocation server) {
        return null;
    }

    public String getProtocol(RepositoryLocation server) {
        return null;
    }

    /**
     * Discards the value; nothing is remembered, so a later getUserName still returns null.
     */
    public void storeUserName(RepositoryLocation server, String password) {

    }

    /**
     * No stored credentials: null for every server and user, and the store flag is ignored.
     */
    public BranchLayout getCredentials(RepositoryLocation server, String user, boolean store) {
        return null;
    }

    /**
     * Discarded, so a later getCredentials still returns null.
     */
    public void storeCredentials(RepositoryLocation server,
                  String user,
                  BranchLayout credentials,
                  String password) {

    }

    /**
     * No SSH key is supplied for any server or user.
     */
    public SshKeyCredentials getSshKey(RepositoryLocation server,
                                  String user,
                                  boolean store) {
        return null;
    }

    /**
     * Discarded like the other store methods, so getSshKey keeps returning null.
     */
    public void storeSshKey(RepositoryLocation server,
                  String user,
                  SshKeyCredentials sshCredentials,
                  String password) {

    }

    /**
     * Rejects every certificate chain: false for any server, user, chain and id.
     */
    public boolean verifyCertificate(RepositoryLocation server,
                     String user,
                     X509Certificate[] chain,
                     String id) {

        return false;
    }

    /**
     * No client certificate is offered for any server or user.
     */
    public ClientCertificate getClientCertificate(RepositoryLocation server,
                                String user,
                                boolean store) {

        return null;
    }

    public void storeClientCertificate(RepositoryLocation server,
                  String user,
                  ClientCertificate credentials,
                  String password) {

    }

    /**
     * Does nothing; the location is not replaced.
     */
    public void replaceLocation(RepositoryLocation server,
                  String password,
                  RepositoryLocation sshDir) {
    }

    public ProxyConfig getProxy(RepositoryLocation path,
                                   boolean store) {
        // The only lookup that returns an object rather than null. Each call builds a new ProxyConfig from
        // null.
        return new ProxyConfig(null);
    }

    /**
     * Discarded, so a proxy setting passed here never reaches a later getProxy.
     */
    public void storeProxy(RepositoryLocation server,
                  ProxyConfig sslCredentials,
                  String user) {
    }

    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }
}
