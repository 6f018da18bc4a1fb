package org.tmatesoft.translator.repository;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import com.miratra.svngitkit.core.api.AuthKey;
import com.miratra.svngitkit.core.api.AuthenticationHandler;
import com.miratra.svngitkit.core.api.ClientCertCredentials;
import com.miratra.svngitkit.core.api.PasswordCredentials;
import com.miratra.svngitkit.core.api.SessionCredentials;
import com.miratra.svngitkit.core.internal.KeyCredentials;

/**
 * Supplies no credentials: every getter returns null, zero or false, and every save, acknowledge
 * and redirect call does nothing. Only the tunnel provider given to the constructor carries data
 * out of this handler.
 */
public class TunnelAuthHandler implements AuthenticationHandler {

	private final ISVNTunnelProvider tunnelProvider;

	public TunnelAuthHandler(ISVNTunnelProvider tunnelProvider) {
		this.tunnelProvider = tunnelProvider;
	}

	@Override
	public String getUserName(AuthKey cipherId) {
		return null;
	}

	@Override
	public int getPort(AuthKey cipherId) {
		return 0;
	}

	@Override
	public String getPassword(AuthKey cipherId) {
		return null;
	}

	@Override
	public String getPrivateKey(AuthKey cipherId) {
		return null;
	}

	@Override
	public void acknowledge(AuthKey cipherId, String uri) {
	}

	@Override
	public PasswordCredentials getPasswordCredentials(AuthKey cipherId, String kind, boolean realmMayBeStored) {
		return null;
	}

	@Override
	public void savePasswordCredentials(AuthKey cipherId, String kind, PasswordCredentials credentials, String uri) {
	}

	@Override
	public KeyCredentials getKeyCredentials(AuthKey cipherId, String kind, boolean realmMayBeStored) {
		return null;
	}

	@Override
	public void saveKeyCredentials(AuthKey cipherId, String name, KeyCredentials credentials, String uri) {
	}

	@Override
	public boolean acceptServerCertificate(AuthKey cipherId, String host, X509Certificate[] chain, String message) {
		// Every server certificate chain is rejected, whatever the host or message.
		return false;
	}

	@Override
	public ClientCertCredentials getClientCertCredentials(AuthKey cipherId, String type, boolean realmMayBeStored) {
		return null;
	}

	@Override
	public void saveClientCertCredentials(AuthKey cipherId, String type, ClientCertCredentials credentials, String uri) {
	}

    @Override
    public void redirect(AuthKey cipherId, String kind, AuthKey username) {
    }

	@Override
	public SessionCredentials getSessionCredentials(AuthKey cipherId, boolean previousCredentialsRejected) {
		// Returns an object wrapping null, not null itself, so callers always receive a
		// SessionCredentials instance.
		return new SessionCredentials(null);
	}

	@Override
	public void saveSessionCredentials(AuthKey cipherId, SessionCredentials credentials, String uri) {
	}

	public ISVNTunnelProvider getTunnelProvider() {
		return tunnelProvider;
	}
}
