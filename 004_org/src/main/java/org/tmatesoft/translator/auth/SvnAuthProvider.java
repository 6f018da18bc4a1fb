/*
 * Builds and caches an SVNKit authentication manager for one remote Subversion URL. The static
 * factory gathers credentials from launch configuration entries, optionally filtered by ref names,
 * picks a configuration directory and a credential helper, and derives timeouts; the constructor
 * then builds the manager. Each build merges stored authentications with answers from an external
 * credential helper process and moves the current user's entries first. When a configuration
 * directory exists, each build also pairs the result with an SVNKit runtime manager that either
 * prompts or stays non-interactive. The manager is rebuilt when the username changes or the
 * credential store reports a modification.
 */
package org.tmatesoft.translator.auth;

import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.TrileadAgentProxy;
import com.miratra.svngitkit.core.url.RemoteUrl;
import com.miratra.svngitkit.core.internal.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.AuthBundle;
import org.tmatesoft.translator.config.AuthEntry;
import org.tmatesoft.translator.config.AuthStore;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.config.ProcessCommand;
import org.tmatesoft.translator.config.RefName;
import org.tmatesoft.translator.log.Log2;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.ConsoleUtil;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnAuthProvider {

  /**
   * Username last accepted by updateUsername. It is reused when getAuthManager rebuilds after the
   * credential store changes.
   */
  @Nullable
  private String currentUsername;
  /**
   * Built in the constructor and replaced on a username change or a store modification. Callers
   * get the current instance from getAuthManager.
   */
  @Nullable
  private ISVNAuthenticationManager authManager;
  private final AuthStore credentials;
  private final File configDirectory;
  private final long connectTimeout;
  private final long readTimeout;
  @Nullable
  private RemoteUrl svnUrl;
  private final AuthConfig config;
  @Nullable
  private final ProcessCommand helper;
  @Nullable
  private final File configFile;
  /**
   * create passes in the DefaultSVNOptions built from the configuration directory, or null when
   * there is no directory.
   */
  @Nullable
  private final ISVNTunnelProvider tunnelProvider;

  /**
   * Collects one AuthBundle per accepted launch entry into a fresh AuthStore, taking the
   * configuration directory and credential helper from the first entries that supply them. It
   * fails with an invalid-configuration error in two cases: a remote URL exists but no
   * credentials, directory or helper were found, or a non-executable helper is the only source.
   * Errors from buildAuthentications, such as a missing SSH username, propagate.
   */
  @Nullable
  public static SvnAuthProvider create(@Nullable final File configFile, @NotNull final LaunchConfig launchConfig, @Nullable final RefName refName, @NotNull final AuthConfig config) {
    File configDirectory = null;
    ProcessCommand helper = null;
    final RemoteUrl svnUrl = launchConfig.getRemoteInfo();

    // An empty list, from no ref name or one with no names, accepts every entry; otherwise only
    // entries whose name is listed are used.
    final List<String> refNames = refName != null ? refName.getNames() : Collections.emptyList();

    final AuthStore serverCredentials = new AuthStore();
    // Without a remote URL no entries are read and the check below does not fire, so the provider
    // is built with empty credentials.
    if (svnUrl != null) {
      for (AuthEntry config_ : launchConfig.getEntries()) {
        final String h = config_.getName();
        if (!refNames.isEmpty() && !refNames.contains(h)) {
          continue;
        }
        serverCredentials.add(buildAuthentications(svnUrl, config_));

        // The first entry that yields a directory wins. Within an entry, an explicit directory
        // takes precedence over the default-directory flag.
        if (configDirectory == null) {
          if (config_.getConfigDirectory() != null) {
            configDirectory = config_.getConfigDirectory();
          } else if (config_.isUseDefaultConfigDirectory()) {
            configDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
          }
        }

        if (helper == null) {
          helper = config_.getCredentialHelper();
        }
      }
    }

    final boolean hasCredentials = !serverCredentials.getAuthentications().isEmpty();
    if (!hasCredentials && svnUrl != null && configDirectory == null && helper == null) {
      throw AuthErrors.invalidConfiguration("At least one Subversion credentials must be specified in configuration file.");
    }

    // A helper that cannot be executed is only logged when other sources exist;
    // queryCredentialHelper then returns null for every query.
    if (helper != null && !helper.isExecutable()) {
      if (!hasCredentials && configDirectory == null) {
        throw AuthErrors.invalidConfiguration("auth.credentialHelper value must be an executable file.");
      }
      Log2.getLogger().debug("auth.credentialHelper '%s' is not an exectuable file", helper);
    }

    if (configDirectory != null) {
      Log2.getLogger().info("Using Subversion configuration and credentials cache at: " + configDirectory);
    }

    final long readTimeout;
    // For SSH URLs the read timeout is kept at least 20 above a non-negative custom timeout. A
    // timeout of 30 with a read timeout of 40 gives 30 + 20 = 50, while a read timeout of 60 stays
    // 60. A negative custom timeout leaves the read timeout unchanged.
    if (isSshUrl(svnUrl)) {
      long customSvnTimeout = launchConfig.getTimeout();
      if (customSvnTimeout >= 0 && launchConfig.getReadTimeout() - customSvnTimeout < 20L) {
        readTimeout = customSvnTimeout + 20L;
      } else {
        readTimeout = launchConfig.getReadTimeout();
      }
    } else {
      readTimeout = launchConfig.getReadTimeout();
    }

    DefaultSVNOptions options = null;
    if (configDirectory != null) {
      options = new DefaultSVNOptions(configDirectory, true);
    }

    return new SvnAuthProvider(configFile, serverCredentials, configDirectory, helper, launchConfig.getConnectTimeout(), readTimeout, svnUrl, config, options);
  }

  /**
   * Matches protocols ending in "+ssh", such as "svn+ssh". A null URL is not treated as SSH.
   */
  private static boolean isSshUrl(final RemoteUrl url) {
    return url != null && url.getProtocol().endsWith("+ssh");
  }

  /**
   * Turns one launch entry into an AuthBundle, with the entry's username overriding the URL's. A
   * password yields both a password authentication and an SSH password authentication. An SSL
   * client certificate goes into the second list, and so, for SSH URLs, do a private key and an
   * SSH agent authentication. For SSH URLs a username is required when a private key is set, and
   * otherwise unless the entry uses the default configuration directory.
   */
  private static AuthBundle buildAuthentications(@NotNull final RemoteUrl svnUrl, final AuthEntry config) {
    final List<SVNAuthentication> auth = new ArrayList<SVNAuthentication>();
    final List<SVNAuthentication> sshAuth = new ArrayList<SVNAuthentication>();
    final SVNURL svnkitUrl = svnUrl.toSvnUrl();

    String username = config.getUsername() == null ? svnUrl.getUserName() : config.getUsername();
    if (config.getPassword() != null && username != null) {
      auth.add(new SVNPasswordAuthentication(username, new String(config.getPassword()), false, svnkitUrl, false));
      auth.add(new SVNSSHAuthentication(username, new String(config.getPassword()), -1, false, svnkitUrl, false));
    }

    if (config.getSslClientCertificate() != null) {
      String passphrase = config.getSslClientCertificatePassword() == null ? null : new String(config.getSslClientCertificatePassword());
      sshAuth.add(new SVNSSLAuthentication(config.getSslClientCertificate(), passphrase, false, svnkitUrl, false));
    }

    if (isSshUrl(svnUrl)) {
      if (config.getPrivateKey() != null) {
        if (username == null) {
          throw AuthErrors.invalidConfiguration("Username must be specified in configuration file when using SSH private key for authentication.");
        }
        final String passphrase = config.getPassphrase() == null ? null : new String(config.getPassphrase());
        sshAuth.add(new SVNSSHAuthentication(username, config.getPrivateKey(), passphrase, -1, false, svnkitUrl, false));
      }

      if (username == null && !config.isUseDefaultConfigDirectory()) {
        throw AuthErrors.invalidConfiguration("Username must be specified in configuration file for '" + svnUrl.getProtocol() + "' connection.");
      }

      // Agent setup failures are only logged, including Errors since Throwable is caught, so the
      // bundle then simply lacks the agent authentication.
      if (username != null) {
        try {
          final Connector connector = ConnectorFactory.getDefault().createConnector();
          final TrileadAgentProxy agentProxy = new TrileadAgentProxy(connector);
          sshAuth.add(new SVNSSHAuthentication(username, agentProxy, svnUrl.getPort(), svnUrl.toSvnUrl(), false));
        } catch (AgentProxyException e) {
          Log2.getLogger().warn(e, "Failed to create SSH agent connector '" + e.getMessage() + "'");
        } catch (Throwable e) {
          Log2.getLogger().warn(e, "Failed to initialize SSH agent connector '" + e.getMessage() + "'");
        }
      }
    }

    return new AuthBundle(auth, config.getPasswordsFile(), sshAuth, svnUrl);
  }

  /**
   * Builds the first manager right away with no username. That build can already run the
   * credential helper up to three times: for the URL's user, the configured user and no user.
   */
  public SvnAuthProvider(@Nullable final File configFile, @NotNull final AuthStore credentials, @Nullable final File configDirectory,
                         @Nullable final ProcessCommand helper,
                         final long connectTimeout, final long readTimeout,
                         @Nullable final RemoteUrl svnUrl, @NotNull final AuthConfig config, @Nullable final ISVNTunnelProvider tunnelProvider) {
    this.credentials = credentials;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.svnUrl = svnUrl;
    this.config = config;
    this.currentUsername = null;
    this.configDirectory = configDirectory;
    this.helper = helper;
    this.configFile = configFile;
    this.authManager = buildAuthManager(null);
    this.tunnelProvider = tunnelProvider;
  }

  /**
   * When org.eclipse.jgit.util.a.a holds for the new and current names, returns false and keeps
   * the current manager. Otherwise it stores the name and rebuilds, which queries the credential
   * helper again.
   */
  public boolean updateUsername(@Nullable final String newUsername) {
    if (org.eclipse.jgit.util.a.a(newUsername, currentUsername)) {
      return false;
    }
    this.currentUsername = newUsername;
    this.authManager = buildAuthManager(newUsername);
    return true;
  }

  public boolean isReadOnly() {
    return false;
  }

  @Nullable
  public ISVNAuthenticationManager getAuthManager() {
    // A modified store forces a rebuild with the current username so that new authentications
    // appear in the manager.
    if (this.credentials.isModified()) {
      this.authManager = buildAuthManager(currentUsername);
    }
    return this.authManager;
  }

  private long getConnectTimeout() {
    return this.connectTimeout;
  }

  private long getReadTimeout() {
    return this.readTimeout;
  }

  /**
   * Assembles candidates in this order: store authentications, then credential helper results. For
   * a given username, that user's entries are then moved to the front behind a username-only
   * authentication. Last comes an SSL authentication from the configured private key file. All of
   * these feed a BasicAuthenticationManager. With a configuration directory, an SVNKit runtime
   * manager is placed beside it inside a FallbackAuthenticationManager, together with both
   * timeouts.
   */
  @Nullable
  private ISVNAuthenticationManager buildAuthManager(@Nullable final String configUsername) {
    final SVNUserNameAuthentication configUsernameAuth = configUsername != null ? new SVNUserNameAuthentication(configUsername, false, null, false) : null;
    final List<SVNAuthentication> auth = new ArrayList<SVNAuthentication>(credentials.getAuthentications());
    auth.addAll(collectAuthentications(configUsername));

    if (configUsername != null) {
      prioritizeUsername(configUsername, auth);
      // Inserted after prioritizeUsername so that it sits at index 0, ahead of that user's other
      // entries.
      auth.add(0, configUsernameAuth);
    }

    if (getConfig().getPrivateKeyFile() != null && svnUrl != null) {
      auth.add(new SVNSSLAuthentication(getConfig().getPrivateKeyFile(), getConfig().getPassphrase(), false, svnUrl.toSvnUrl(), false));
    }

    final BasicAuthenticationManager configAuthManager = new BasicAuthenticationManager(auth.toArray(new SVNAuthentication[auth.size()]));

    if (configDirectory != null) {
      // The final false is SVNKit's storeAuth flag; the configured username, password, key and
      // passphrase are passed on as well.
      final DefaultSVNAuthenticationManager runtimeAuthManager = (DefaultSVNAuthenticationManager) SVNWCUtil.createDefaultAuthenticationManager(configDirectory,
          getConfig().getUsername(), getConfig().getPassword(), getConfig().getPrivateKeyFile(), getConfig().getPassphrase(), false);
      if (!getConfig().isNonInteractive()) {
        final PromptAuthProvider provider = new PromptAuthProvider(config.isPlainTextAllowed());
        // The caches come from AuthConfig, so plain-text storage answers survive rebuilds and
        // username changes.
        final CachingStoreHandler cache = new CachingStoreHandler(provider, getConfig().getPasswordCache(), getConfig().getPassphraseCache());
        runtimeAuthManager.setAuthenticationStorageOptions(new StoreOptions(cache));
        runtimeAuthManager.setAuthenticationProvider(provider);
      } else {
        runtimeAuthManager.setAuthenticationStorageOptions(new NonInteractiveStoreOptions());
      }

      if (getConfig().getStorage() != null) {
        runtimeAuthManager.setRuntimeStorage(getConfig().getStorage());
      }

      return new FallbackAuthenticationManager(configAuthManager, runtimeAuthManager, getConnectTimeout(), getReadTimeout());
    } else {
      return new FallbackAuthenticationManager(configAuthManager, null, getConnectTimeout(), getReadTimeout());
    }
  }

  /**
   * Queries the helper with up to four usernames in this order: the given one, the URL's, the
   * configured one, and none. The same name may be queried more than once, and each query starts
   * the helper process again.
   */
  private List<SVNAuthentication> collectAuthentications(String configUsername) {
    final List<SVNAuthentication> auth = new ArrayList<SVNAuthentication>();

    if (configUsername != null) {
      final SVNAuthentication helperAuth = this.queryCredentialHelper(svnUrl, configUsername);
      if (helperAuth != null) {
        auth.add(helperAuth);
      }
    }

    if (svnUrl != null && svnUrl.getUserName() != null) {
      final SVNAuthentication helperAuth = this.queryCredentialHelper(svnUrl, svnUrl.getUserName());
      if (helperAuth != null) {
        auth.add(helperAuth);
      }
    }

    if (config.getUsername() != null) {
      final SVNAuthentication helperAuth = this.queryCredentialHelper(svnUrl, config.getUsername());
      if (helperAuth != null) {
        auth.add(helperAuth);
      }
    }

    if (svnUrl != null) {
      SVNAuthentication helperAuth = queryCredentialHelper(svnUrl, (String) null);
      if (helperAuth != null) {
        auth.add(helperAuth);
      }
    }

    return auth;
  }

  /**
   * Writes url, protocol and path lines (when a URL is given) and a username line (when a name is
   * given) as key=value text to the helper's input. Each line ends with the platform line
   * separator. Returns null when there is no executable helper or the process output is null.
   */
  private SVNAuthentication queryCredentialHelper(@Nullable final RemoteUrl url, @Nullable final String username) {
    if (helper == null || !helper.isExecutable()) {
      return null;
    }
    final StringBuilder input = new StringBuilder();
    if (url != null) {
      input.append("url=");
      input.append(url.toString());
      input.append(Platform2.getLineSeparator());
      input.append("protocol=");
      input.append(url.getProtocol());
      input.append(Platform2.getLineSeparator());
      input.append("path=");
      input.append(url.getPath());
      input.append(Platform2.getLineSeparator());
    }
    if (username != null) {
      input.append("username=");
      input.append(username);
      input.append(Platform2.getLineSeparator());
    }

    Log2.getLogger().debug("Calling '%s' '%s' for credentials.", helper.getExecutable(), helper.getArguments());
    Log2.getLogger().debug("username=%s; url=%s", username, url);

    final String output = ConsoleUtil.readProcessOutput(helper.getExecutable(), helper.getArguments(), input.toString(), "UTF-8", Collections.<String, String>emptyMap(), configFile);
    if (output == null) {
      Log2.getLogger().info("Credential helper failed.");
      return null;
    }

    // Output is split at each CR or LF, and each line at its first '=', so the line password=a=b
    // gives a=b. The last username line and the last password line win. Empty lines from CRLF
    // pairs fail the length check and are ignored.
    final String[] lines = output.split("[\r\n]");
    String u = null;
    String p = null;
    for (final String l : lines) {
      final String[] split = l.split("=", 2);
      if (split.length == 2 && "username".equals(split[0])) {
        u = split[1];
      } else if (split.length == 2 && "password".equals(split[0])) {
        p = split[1];
      }
    }

    SVNURL svnkitUrl = null;
    if (url != null) {
      // A URL that SVNKit cannot parse is logged, and the authentication is then built with a null
      // URL instead of failing.
      try {
        svnkitUrl = SVNURL.parseURIEncoded(url.toString());
      } catch (SVNException e) {
        Log2.getLogger().error(e);
        svnkitUrl = null;
      }
    }

    // Both values are required; a username alone gives null.
    if (u == null || p == null) {
      Log2.getLogger().info("Credential helper did not provide username and password.");
      return null;
    } else {
      Log2.getLogger().info("Credential helper did provide username and password.");
      return new SVNPasswordAuthentication(u, p, false, svnkitUrl, false);
    }
  }

  // Moves the authentications of the given user name to the front of the list.
  private static void prioritizeUsername(@NotNull final String username, @NotNull final List<SVNAuthentication> authList) {
    SVNAuthentication a;

    // Two-pointer swap: i walks forward, while j walks back from the end and stops only on
    // matching entries. With target u and users [x, u, x, u], i=0 swaps with j=3 to give [u, u, x,
    // x], i=1 already matches, and at i=2 j slides down to 2 and the loop stops. Matching entries
    // end up first, but not necessarily in their original order.
    int j = authList.size() - 1;
    for (int i = 0; i < authList.size(); i++) {
      a = authList.get(i);

      if (org.eclipse.jgit.util.a.a(a.getUserName(), username)) {
        continue;
      }

      while (j > i && !org.eclipse.jgit.util.a.a(authList.get(j).getUserName(), username)) {
        j--;
      }

      // j only moves past non-matching entries, so meeting i means none remain beyond i.
      if (j == i) {
        // no further entries with this user name
        break;
      }

      a = authList.get(i);
      authList.set(i, authList.get(j));
      authList.set(j, a);
    }
  }

  // Reads lines of whitespace separated keys and values; '#' and ';' start comment lines.
  @NotNull
  public static Map<String, char[]> parseConfigFile(@NotNull final File configFile) {
    InputStreamReader in = null;
    BufferedReader r = null;
    final Map<String, char[]> properties = new HashMap<String, char[]>();

    // The whole file is read into memory as UTF-8 before parsing starts.
    try {
      in = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
      r = new BufferedReader(in);

      final StringBuffer sb = new StringBuffer();
      final char[] cbuf = new char[1024];
      while (true) {
        int readLength = r.read(cbuf);
        if (readLength < 0) {
          break;
        }
        sb.append(cbuf, 0, readLength);
      }

      int beginPosition = 0;
      // Each pass handles one line: skip leading blanks, skip comment or empty lines, find the end
      // of the key, then take the rest of the line as the value.
      while (beginPosition >= 0) {
        beginPosition = skipSpaces(sb, beginPosition);
        if (beginPosition < 0) {
          break;
        }

        final char ch = sb.charAt(beginPosition);
        // skipNewlines returns only after it has seen a newline, so from here it passes the rest
        // of the line and any blank lines after it.
        if (ch == '#' || ch == ';' || ch == '\r' || ch == '\n') {
          beginPosition = skipNewlines(sb, beginPosition);
          continue;
        }

        final int separatorPosition = findKeyEnd(sb, beginPosition);
        // Reaching the end of the text while looking for a value ends parsing, so a final key with
        // no value and no trailing newline is dropped.
        if (separatorPosition < 0) {
          break;
        }

        final char lookahead = sb.charAt(separatorPosition);
        // A key with no value before the line break is ignored.
        if (lookahead == '\r' || lookahead == '\n') {
          beginPosition = skipNewlines(sb, separatorPosition);
          continue;
        }

        // separatorPosition is the first character of the value, so one character before it is cut
        // and trim removes any further blanks. For "user  bob", findKeyEnd returns 6, substring(0,
        // 5) is "user ", and the key becomes "user".
        final String key = sb.substring(beginPosition, separatorPosition - 1);

        final StringBuilder sbValue = new StringBuilder();
        int valuePosition = separatorPosition;
        for (; valuePosition < sb.length(); valuePosition++) {
          final char valueCh = sb.charAt(valuePosition);
          if (valueCh == '\r' || valueCh == '\n') {
            break;
          }
          sbValue.append(valueCh);
        }
        // Trailing whitespace is stripped from the value; leading blanks were already passed by
        // findKeyEnd.
        while (Character.isWhitespace(sbValue.charAt(sbValue.length() - 1))) {
          sbValue.delete(sbValue.length() - 1, sbValue.length());
        }

        final char[] value = new char[sbValue.length()];
        sbValue.getChars(0, sbValue.length(), value, 0);

        properties.put(key.trim(), value);

        // Returns -1 when no content follows a newline, which ends the loop at the end of the
        // file.
        beginPosition = skipNewlines(sb, valuePosition);
      }

      return properties;
    } catch (FileNotFoundException e) {
      // a missing file yields no entries
    } catch (IOException e) {
      // Other read errors surface as a TranslatorException; both readers are closed in every case.
      throw TranslatorException.wrap(e);
    } finally {
      IoUtil.closeQuietly(r);
      IoUtil.closeQuietly(in);
    }

    return properties;
  }

  /**
   * Returns the index of the first character after one or more CR or LF characters, passing over
   * any other characters before them. From 0 in the text ab, CR, LF, cd it returns 4. Returns -1
   * if the text ends first.
   */
  private static int skipNewlines(final StringBuffer sb, final int beginPosition) {
    final int length = sb.length();

    boolean newlineCharFound = false;

    for (int i = beginPosition; i < length; i++) {
      final char ch = sb.charAt(i);
      if (ch == '\r' || ch == '\n') {
        newlineCharFound = true;
        continue;
      }
      if (newlineCharFound) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the first non-blank character after a run of spaces or tabs, or of the
   * first CR or LF met before that, or -1 at the end of the text.
   */
  private static int findKeyEnd(final StringBuffer sb, final int beginPosition) {
    final int length = sb.length();

    boolean whitespaceFound = false;

    for (int i = beginPosition; i < length; i++) {
      final char ch = sb.charAt(i);
      if (ch == '\r' || ch == '\n') {
        return i;
      }
      if (ch == ' ' || ch == '\t') {
        whitespaceFound = true;
        continue;
      }
      if (whitespaceFound) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns the first index at or after beginPosition that is not a space or tab, or -1 if only
   * blanks remain.
   */
  private static int skipSpaces(final StringBuffer sb, final int beginPosition) {
    final int length = sb.length();

    for (int i = beginPosition; i < length; i++) {
      final char ch = sb.charAt(i);
      if (ch == ' ' || ch == '\t') {
        continue;
      }
      return i;
    }
    return -1;
  }

  private AuthConfig getConfig() {
    return config;
  }

  /**
   * Returns the options object that create passed in, typed as a tunnel provider; it is null
   * without a configuration directory.
   */
  @Nullable
  public ISVNTunnelProvider getTunnelProvider() {
    return tunnelProvider;
  }
}
