/*
 * No-op AuthInfo used as AuthInfo.DEFAULT: every lookup returns null, the attempt count is 0,
 * every server certificate is declined, and every save or set call does nothing, so a caller sees
 * no stored credentials at all.
 */
package com.miratra.svngitkit.core.commit;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import com.miratra.svngitkit.core.fetch.ClientCertificate;

final class NullRepositoryAuthDelegate implements AuthInfo {

	@Override
	public String getUsername(RefSpec url) {
		return null;
	}

	@Override
	public int getAttemptCount(RefSpec url) {
		return 0;
	}

	@Override
	public String getPassword(RefSpec url) {
		return null;
	}

	@Override
	public String getPassphrase(RefSpec url) {
		return null;
	}

	@Override
	public void setUsername(RefSpec url, String username) {
	}

	@Override
	public NamedEntry loadEntry(RefSpec url, String kind, boolean readOnly) {
		return null;
	}

	@Override
	public void saveEntry(RefSpec url, String kind, NamedEntry entry, String passphrase) {
	}

	@Override
	public ClientCertificate loadClientCertificate(RefSpec url, String certificatePath, boolean prompt) {
		return null;
	}

	@Override
	public void saveClientCertificate(RefSpec url, String kind, ClientCertificate certificate, String passphrase) {
	}

	/**
	 * Returning false for every chain means no server certificate is ever reported as accepted
	 * through this delegate.
	 */
	@Override
	public boolean acceptServerCertificate(RefSpec url, String kind, X509Certificate[] chain, String message) {
		return false;
	}

	@Override
	public FileRecord loadFileRecord(RefSpec url, String kind, boolean readOnly) {
		return null;
	}

	@Override
	public void saveFileRecord(RefSpec url, String kind, FileRecord newRecord, String oldRecord) {
	}

	@Override
	public void saveUrl(RefSpec url, String kind, RefSpec temporaryUrl) {

	}

	@Override
	public TextValue getTextValue(RefSpec url, boolean readOnly) {
		return null;
	}

	@Override
	public void saveTextValue(RefSpec url, TextValue tunnelValue, String kind) {
	}

	@Override
	public ISVNTunnelProvider getTunnelProvider() {
		// Returns null rather than a provider; the method takes no URL, so this holds for every
		// connection.
		return null;
	}

}
