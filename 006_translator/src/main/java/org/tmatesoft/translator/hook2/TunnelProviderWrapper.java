package org.tmatesoft.translator.hook2;

import java.security.cert.X509Certificate;

import com.miratra.svngitkit.core.fetch.BranchLayout;
import com.miratra.svngitkit.core.fetch.ClientCertificate;
import com.miratra.svngitkit.core.fetch.ProxyConfig;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SshKeyCredentials;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

/**
 * Session callbacks of a translation location: the credentials come from the authentication
 * manager set on the session pool, so only the tunnel provider (svn+ssh and other svn+xxx
 * schemes) is supplied here; every other callback answers as {@link SvnSessionCallbacks#NULL}.
 */
public class TunnelProviderWrapper implements SvnSessionCallbacks {

    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    /**
     * A null provider is accepted and returned unchanged by getTunnelProvider. The session pool
     * then has no tunnel provider for svn+xxx locations.
     */
    public TunnelProviderWrapper(@Nullable ISVNTunnelProvider tunnelProvider) {
        this.tunnelProvider = tunnelProvider;
    }

    @Override
    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }

    @Override
    public String getUserName(RepositoryLocation location) {
        // Every callback below only delegates to SvnSessionCallbacks.NULL. Nothing passed to a
        // store method is kept in this object, and every answer is the one NULL gives. Changing
        // any of them changes how this location answers beside the authentication manager.
        return NULL.getUserName(location);
    }

    @Override
    public int getPort(RepositoryLocation location) {
        return NULL.getPort(location);
    }

    @Override
    public String getHost(RepositoryLocation location) {
        return NULL.getHost(location);
    }

    @Override
    public String getProtocol(RepositoryLocation location) {
        return NULL.getProtocol(location);
    }

    @Override
    public void storeUserName(RepositoryLocation location, String userName) {
        NULL.storeUserName(location, userName);
    }

    @Override
    public BranchLayout getCredentials(RepositoryLocation location, String realm, boolean interactive) {
        // Credentials are whatever NULL returns. The interactive flag is passed through unchanged,
        // and no prompting happens here.
        return NULL.getCredentials(location, realm, interactive);
    }

    @Override
    public void storeCredentials(RepositoryLocation location, String realm, BranchLayout credentials, String rawPassword) {
        NULL.storeCredentials(location, realm, credentials, rawPassword);
    }

    @Override
    public SshKeyCredentials getSshKey(RepositoryLocation location, String realm, boolean interactive) {
        return NULL.getSshKey(location, realm, interactive);
    }

    @Override
    public void storeSshKey(RepositoryLocation location, String realm, SshKeyCredentials key, String passphrase) {
        NULL.storeSshKey(location, realm, key, passphrase);
    }

    @Override
    public boolean verifyCertificate(RepositoryLocation location, String realm, X509Certificate[] certificates, String msg) {
        // Whether a server certificate is accepted is decided by NULL alone. This class adds no
        // check of its own.
        return NULL.verifyCertificate(location, realm, certificates, msg);
    }

    @Override
    public ClientCertificate getClientCertificate(RepositoryLocation location, String realm, boolean interactive) {
        return NULL.getClientCertificate(location, realm, interactive);
    }

    @Override
    public void storeClientCertificate(RepositoryLocation location, String realm, ClientCertificate certificate, String password) {
        NULL.storeClientCertificate(location, realm, certificate, password);
    }

    @Override
    public void replaceLocation(RepositoryLocation location, String realm, RepositoryLocation newLocation) {
        NULL.replaceLocation(location, realm, newLocation);
    }

    @Override
    public ProxyConfig getProxy(RepositoryLocation location, boolean interactive) {
        return NULL.getProxy(location, interactive);
    }

    @Override
    public void storeProxy(RepositoryLocation location, ProxyConfig proxy, String realm) {
        NULL.storeProxy(location, proxy, realm);
    }
}
