/*
 * Declares the per-URL credential store used when talking to a Subversion server: lookups of
 * username, password, passphrase and attempt count, load and save pairs for named entries, client
 * certificates, file records, text values and URLs, a yes-or-no decision on a server certificate
 * chain, and the tunnel provider. DEFAULT is an implementation that answers every lookup with
 * nothing and drops every save.
 */
package com.miratra.svngitkit.core.commit;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

import com.miratra.svngitkit.core.fetch.ClientCertificate;

public interface AuthInfo {
	AuthInfo DEFAULT = new NullRepositoryAuthDelegate();

	String getUsername(RefSpec url);
	int getAttemptCount(RefSpec url);
	String getPassword(RefSpec url);
	String getPassphrase(RefSpec url);
	void setUsername(RefSpec url, String username);
	NamedEntry loadEntry(RefSpec url, String kind, boolean readOnly);
	void saveEntry(RefSpec url, String kind, NamedEntry entry, String passphrase);
	ClientCertificate loadClientCertificate(RefSpec url, String certificatePath, boolean prompt);
	void saveClientCertificate(RefSpec url, String kind, ClientCertificate certificate, String passphrase);
	boolean acceptServerCertificate(RefSpec url, String kind, X509Certificate[] chain, String message);
	FileRecord loadFileRecord(RefSpec url, String kind, boolean readOnly);
	void saveFileRecord(RefSpec url, String kind, FileRecord newRecord, String oldRecord);
	void saveUrl(RefSpec url, String kind, RefSpec temporaryUrl);
	TextValue getTextValue(RefSpec url, boolean readOnly);
	void saveTextValue(RefSpec url, TextValue tunnelValue, String kind);
	ISVNTunnelProvider getTunnelProvider();
}
