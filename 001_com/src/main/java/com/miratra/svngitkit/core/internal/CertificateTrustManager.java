/*
 * Decides whether an SSL server's certificate chain is accepted by handing the chain, the auth
 * type and a readable server label to a session callback, and throwing when the callback refuses.
 * Client certificates and accepted issuers are neither checked nor supplied here.
 */
package com.miratra.svngitkit.core.internal;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.tmatesoft.svn.core.internal.util.SVNSSLUtil.CertificateNotTrustedException;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;

class CertificateTrustManager implements X509TrustManager {
  private final RepositoryLocation location;
  private final SvnSessionCallbacks verifier;

  public CertificateTrustManager(final RepositoryLocation location, final SvnSessionCallbacks verifier) {
    this.location = location;
    this.verifier = verifier;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
    if (certs.length == 0) {
      throw new CertificateNotTrustedException("Can't trust empty certificate list.", null);
    }

    String serverDetails = "<" + location.getProtocol() + "://" + location.getHost() + ":" + location.getPort() + ">";
    if (!verifier.verifyCertificate(location, serverDetails, certs, authType)) {
      throw new CertificateNotTrustedException("Server is not trusted", null);
    }
  }
}
