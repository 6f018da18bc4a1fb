/*
 * Several lookups keyed by RepositoryLocation have a matching store call: user name, credentials,
 * SSH key, client certificate and proxy. The credential lookups also take a realm, and lookups
 * carry an interactive flag where one is declared. Host, port and protocol have lookups only.
 * replaceLocation passes an old and a new location, verifyCertificate returns a decision for a
 * certificate chain, and getTunnelProvider supplies an SVNKit ISVNTunnelProvider. NULL answers
 * every object lookup with null, the port with 0 and every certificate check with false, and
 * stores nothing.
 */
package com.miratra.svngitkit.core.fetch;


import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

/**
 * Callbacks that supply connection settings, credentials and certificate decisions for SVN access.
 */
public interface SvnSessionCallbacks {
  /**
   * Callers using this instance must cope with null from every object-returning method and with 0
   * from getPort.
   */
  SvnSessionCallbacks NULL = new SvnSessionCallbacks() {
    @Override
    public String getUserName(RepositoryLocation location) {
      return null;
    }

    @Override
    public int getPort(RepositoryLocation location) {
      return 0;
    }

    @Override
    public String getHost(RepositoryLocation location) {
      return null;
    }

    @Override
    public String getProtocol(RepositoryLocation location) {
      return null;
    }

    @Override
    public void storeUserName(RepositoryLocation location, String userName) {
    }

    @Override
    public BranchLayout getCredentials(RepositoryLocation location, String realm, boolean interactive) {
      return null;
    }

    @Override
    public void storeCredentials(RepositoryLocation location, String realm, BranchLayout credentials, String rawPassword) {
    }

    @Override
    public SshKeyCredentials getSshKey(RepositoryLocation location, String realm, boolean interactive) {
      return null;
    }

    @Override
    public void storeSshKey(RepositoryLocation location, String realm, SshKeyCredentials key, String passphrase) {
    }

    @Override
    public boolean verifyCertificate(RepositoryLocation location, String realm, X509Certificate[] certificates, String msg) {
      // Every certificate chain is refused.
      return false;
    }

    @Override
    public ClientCertificate getClientCertificate(RepositoryLocation location, String realm, boolean interactive) {
      return null;
    }

    @Override
    public void storeClientCertificate(RepositoryLocation location, String realm, ClientCertificate certificate, String password) {
    }

    @Override
    public void replaceLocation(RepositoryLocation location, String realm, RepositoryLocation newLocation) {
    }

    @Override
    public ProxyConfig getProxy(RepositoryLocation location, boolean interactive) {
      return null;
    }

    @Override
    public void storeProxy(RepositoryLocation location, ProxyConfig proxy, String realm) {
    }

    @Override
    public ISVNTunnelProvider getTunnelProvider() {
      return null;
    }
  };

  String getUserName(RepositoryLocation location);

  int getPort(RepositoryLocation location);

  String getHost(RepositoryLocation location);

  String getProtocol(RepositoryLocation location);

  void storeUserName(RepositoryLocation location, String userName);

  /**
   * Credentials are returned as a BranchLayout; storeCredentials takes the same type together with
   * the raw password.
   */
  BranchLayout getCredentials(RepositoryLocation location, String realm, boolean interactive);

  void storeCredentials(RepositoryLocation location, String realm, BranchLayout credentials, String rawPassword);

  SshKeyCredentials getSshKey(RepositoryLocation location, String realm, boolean interactive);

  void storeSshKey(RepositoryLocation location, String realm, SshKeyCredentials key, String passphrase);

  boolean verifyCertificate(RepositoryLocation location, String realm, X509Certificate[] certificates, String msg);

  ClientCertificate getClientCertificate(RepositoryLocation location, String realm, boolean interactive);

  void storeClientCertificate(RepositoryLocation location, String realm, ClientCertificate certificate, String password);

  void replaceLocation(RepositoryLocation location, String realm, RepositoryLocation newLocation);

  ProxyConfig getProxy(RepositoryLocation location, boolean interactive);

  void storeProxy(RepositoryLocation location, ProxyConfig proxy, String realm);

  /**
   * NULL returns null here, so no tunnel provider is available from it.
   */
  ISVNTunnelProvider getTunnelProvider();
}
