/*
 * Supplies Subversion session callbacks that provide nothing except a tunnel provider. Each lookup
 * of user name, host, protocol, credentials, SSH key or client certificate returns null, getPort
 * returns 0, and each store method ignores its input, so nothing is kept between calls.
 * verifyCertificate declines every certificate chain it is given. getProxy returns a ProxyConfig
 * holding null, and getTunnelProvider hands back the provider given to the constructor.
 */
package org.tmatesoft.translator.repository;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import com.miratra.svngitkit.core.fetch.BranchLayout;
import com.miratra.svngitkit.core.fetch.ClientCertificate;
import com.miratra.svngitkit.core.fetch.ProxyConfig;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SshKeyCredentials;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;

public class TunnelAuthHandler implements SvnSessionCallbacks {

	/**
	 * The only state; it is never replaced, and getTunnelProvider returns this same object on
	 * every call.
	 */
	private final ISVNTunnelProvider tunnelProvider;

	public TunnelAuthHandler(ISVNTunnelProvider tunnelProvider) {
		this.tunnelProvider = tunnelProvider;
	}

	@Override
	public String getUserName(RepositoryLocation cipherId) {
		return null;
	}

	@Override
	public int getPort(RepositoryLocation cipherId) {
		return 0;
	}

	@Override
	public String getHost(RepositoryLocation cipherId) {
		return null;
	}

	@Override
	public String getProtocol(RepositoryLocation cipherId) {
		return null;
	}

	@Override
	public void storeUserName(RepositoryLocation cipherId, String uri) {
	}

	@Override
	public BranchLayout getCredentials(RepositoryLocation cipherId, String kind, boolean realmMayBeStored) {
		return null;
	}

	@Override
	public void storeCredentials(RepositoryLocation cipherId, String kind, BranchLayout credentials, String uri) {
	}

	@Override
	public SshKeyCredentials getSshKey(RepositoryLocation cipherId, String kind, boolean realmMayBeStored) {
		return null;
	}

	@Override
	public void storeSshKey(RepositoryLocation cipherId, String name, SshKeyCredentials credentials, String uri) {
	}

	/**
	 * Returning false refuses every certificate chain passed in, whatever the host or message.
	 */
	@Override
	public boolean verifyCertificate(RepositoryLocation cipherId, String host, X509Certificate[] chain, String message) {
		return false;
	}

	@Override
	public ClientCertificate getClientCertificate(RepositoryLocation cipherId, String type, boolean realmMayBeStored) {
		return null;
	}

	@Override
	public void storeClientCertificate(RepositoryLocation cipherId, String type, ClientCertificate credentials, String uri) {
	}

    @Override
    public void replaceLocation(RepositoryLocation cipherId, String kind, RepositoryLocation username) {
    }

	@Override
	public ProxyConfig getProxy(RepositoryLocation cipherId, boolean previousCredentialsRejected) {
		// Returns an object wrapping null, not null itself, so callers always receive a
		// ProxyConfig instance.
		return new ProxyConfig(null);
	}

	@Override
	public void storeProxy(RepositoryLocation cipherId, ProxyConfig credentials, String uri) {
	}

	@Override
	public ISVNTunnelProvider getTunnelProvider() {
		return tunnelProvider;
	}
}
