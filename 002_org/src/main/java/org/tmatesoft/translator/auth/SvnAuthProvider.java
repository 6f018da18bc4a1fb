/*
 * Builds and keeps the Subversion authentication manager for one repository location. It draws on
 * configured credential entries, an optional Subversion configuration directory and an optional
 * external credential helper process. A static create gathers the entries a location allows and
 * turns each into password, SSL, SSH key and SSH agent authentications; it also settles the read
 * timeout and tunnel provider, and then the constructor builds the first manager. buildAuthManager
 * merges these static credentials with whatever the helper returns, orders them for the chosen
 * username, and adds a configuration-directory manager when a directory is set. changeUsername,
 * refresh and getAuthManager rebuild the manager when the username or the credential list changes,
 * while parseConfigFile is an independent static reader of blank-separated key/value files.
 */
package org.tmatesoft.translator.auth;

import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.TrileadAgentProxy;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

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

import lombok.SneakyThrows;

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
import org.tmatesoft.translator.config.CredentialEntry;
import org.tmatesoft.translator.config.CredentialHelper;
import org.tmatesoft.translator.config.AuthenticationList;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.PasswordFileCache;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnAuthProvider {

    /**
     * Set only through changeUsername and null until then. Every rebuild receives it, so helper
     * queries and credential ordering follow it.
     */
    private String username;
    /**
     * Replaced on each rebuild; callers reach the current instance through getAuthManager.
     */
    private ISVNAuthenticationManager authManager;
    private final AuthenticationList credentials;
    private final File svnConfigDir;
    private final long connectTimeout;
    private final long readTimeout;
    private RepositoryLocation repoUrl;
    private final AuthConfiguration authConfig;
    private final CredentialHelper credentialHelper;
    private final File workingDir;
    private final ISVNTunnelProvider tunnelProvider;

    /**
     * Entry point for RepositoryConfig settings. Unlike the SvnGitSettings variant, it passes the
     * configured minimum read timeout, which can raise the read timeout for SSH URLs.
     */
    public static SvnAuthProvider create(File workingDir, RepositoryConfig config, LocationOptions repoConfig, AuthConfiguration authConfig) {
        return create(workingDir, config.getRepoUrl(), config.getCredentials(), config.getConnectTimeout(), config.getReadTimeout(),
                config.getMinReadTimeout(), repoConfig, authConfig);
    }

    /**
     * The credentials, configuration directory and credential helper that the [auth] entries of a
     * location give, for the 002 (RepositoryConfig) and 006 (SvnGitSettings) settings alike.
     */
    @SneakyThrows
    private static SvnAuthProvider create(File workingDir, RepositoryLocation svnRepo, List<CredentialEntry> entries,
                                          long connectTimeout, long configuredReadTimeout, long minReadTimeout,
                                          LocationOptions repoConfig, AuthConfiguration authConfig) {
        File svnConfigDir = null;
        CredentialHelper credentialHelper = null;

        // An empty name list means no filter, so every entry is used; otherwise only entries whose
        // id is listed are used.
        List<String> usernamesList = repoConfig != null ? repoConfig.getAuthNames() : Collections.<String>emptyList();

        AuthenticationList credentials = new AuthenticationList();

        // With no repository location nothing is collected and the helper stays null, so none of
        // the checks below throws.
        if (svnRepo != null) {
            for (CredentialEntry credential : entries) {
                String username = credential.getId();

                if (!usernamesList.isEmpty() && !usernamesList.contains(username)) {
                    continue;
                }

                credentials.add(toAuthentication(svnRepo, credential));

                // The first entry that names a directory, or asks for the default one, decides the
                // configuration directory; later entries cannot change it.
                if (svnConfigDir == null) {
                    if (credential.getConfigDir() != null) {
                        svnConfigDir = credential.getConfigDir();
                    } else if (credential.isUseDefaultConfigDir()) {
                        svnConfigDir = SVNWCUtil.getDefaultConfigurationDirectory();
                    }
                }

                // Likewise, the first entry that has a helper decides which helper is used.
                if (credentialHelper == null) {
                    credentialHelper = credential.getCredentialHelper();
                }
            }
        }

        boolean hasCredentials = !credentials.getAuthentications().isEmpty();
        // Fails only when a location is set and nothing at all could supply credentials: no entry
        // survived the filter, and there is no configuration directory and no helper.
        if (!hasCredentials && svnRepo != null && svnConfigDir == null && credentialHelper == null) {
            throw ContextException.create("At least one Subversion credentials must be specified in configuration file.");
        }
        // A helper that cannot be executed is fatal only when it would be the sole source.
        // Otherwise it is logged, and requestCredentialsFromHelper later returns null for it
        // without running anything.
        if (credentialHelper != null && !credentialHelper.isExecutable()) {
            if (!hasCredentials && svnConfigDir == null) {
                throw ContextException.create("auth.credentialHelper value must be an executable file.");
            }
            Log.getInstance().log("auth.credentialHelper '%s' is not an exectuable file", credentialHelper);
        }

        if (svnConfigDir != null) {
            Log.getInstance().info("Using Subversion configuration and credentials cache at: " + svnConfigDir);
        }

        long readTimeout;

        if (isSshUrl(svnRepo)) {
            // Example: a configured 30 with a minimum of 15 differs by 15, so the read timeout
            // becomes 35, while a configured 40 is kept. A negative minimum, as the SvnGitSettings
            // variant passes, skips the adjustment.
            if (minReadTimeout >= 0 && configuredReadTimeout - minReadTimeout < 20) {
                // over SSH the read timeout is kept at least 20 above the minimum read timeout
                readTimeout = minReadTimeout + 20;
            } else {
                readTimeout = configuredReadTimeout;
            }
        } else {
            readTimeout = configuredReadTimeout;
        }

        ISVNTunnelProvider tp = null;
        // A tunnel provider exists only with a configuration directory, so getTunnelProvider
        // returns null otherwise.
        if (svnConfigDir != null) {
            tp = new DefaultSVNOptions(svnConfigDir, true);
        }

        return new SvnAuthProvider(workingDir, credentials, svnConfigDir, credentialHelper, connectTimeout, readTimeout,
                svnRepo, authConfig, tp);
    }

    private static boolean isSshUrl(RepositoryLocation svnRepo) {
        // Matches protocols ending in "+ssh", such as svn+ssh; a null location never counts as
        // SSH.
        return svnRepo != null && svnRepo.getProtocol().endsWith("+ssh");
    }

    @SneakyThrows
    private static PasswordFileCache toAuthentication(RepositoryLocation svnUrl, CredentialEntry credentialEntry) {
        // Password-based authentications are handed to PasswordFileCache apart from the rest,
        // together with the entry's passwords file.
        List<SVNAuthentication> passwordAuths = new ArrayList<SVNAuthentication>();
        List<SVNAuthentication> otherAuths = new ArrayList<SVNAuthentication>();

        SVNURL url = svnUrl.getSvnUrl();
        // The entry's own username takes precedence over one embedded in the URL.
        String username = credentialEntry.getUsername() == null ? svnUrl.getUsername() : credentialEntry.getUsername();

        // A password with a known username yields both a plain password and an SSH password
        // authentication, so the same secret is offered for both kinds of login.
        if (credentialEntry.getPassword() != null && username != null) {
            passwordAuths.add(
                    new SVNPasswordAuthentication(username, new String(credentialEntry.getPassword()), false, url, false)

            );

            passwordAuths.add(
                    new SVNSSHAuthentication(username, new String(credentialEntry.getPassword()), -1, false, url, false)
            );
        }

        // The SSL passphrase is optional; the certificate is added even without one.
        if (credentialEntry.getSslCertFile() != null) {
            String sslPassphrase = credentialEntry.getSslPassphrase() != null ? new String(credentialEntry.getSslPassphrase()) : null;
            otherAuths.add(
                    new SVNSSLAuthentication(credentialEntry.getSslCertFile(), sslPassphrase, false, url, false)
            );
        }

        // SSH-only rules: a private key needs a username, and a username is required in any case
        // unless the entry relies on the default configuration directory.
        if (isSshUrl(svnUrl)) {
            if (credentialEntry.getPrivateKey() != null) {
                if (username == null) {
                    throw ContextException.create("Username must be specified in configuration file when using SSH private key for authentication.");
                }

                String passphrase = credentialEntry.getPassphrase() != null ? new String(credentialEntry.getPassphrase()) : null;

                otherAuths.add(
                        new SVNSSHAuthentication(username, credentialEntry.getPrivateKey(), passphrase, -1, false, url, false)
                );
            }

            if (username == null && !credentialEntry.isUseDefaultConfigDir()) {
                throw ContextException.create("Username must be specified in configuration file for '" + svnUrl.getProtocol() + "' connection.");
            }

            // An SSH agent authentication is added whenever a username is known. Any failure to
            // reach the agent is only logged, so the entry still yields its other authentications.
            if (username != null) {
                try {
                    Connector connector = ConnectorFactory.getDefault().createConnector();
                    TrileadAgentProxy proxy = new TrileadAgentProxy(connector);
                    otherAuths.add(
                            new SVNSSHAuthentication(username, proxy, svnUrl.getPort(), svnUrl.getSvnUrl(), false)
                    );
                } catch (AgentProxyException e) {
                    Log.getInstance().log(e, "Failed to create SSH agent connector '" + e.getMessage() + "'");
                } catch (Throwable e) {
                    Log.getInstance().log(e, "Failed to initialize SSH agent connector '" + e.getMessage() + "'");
                }
            }
        }

        return new PasswordFileCache(passwordAuths, credentialEntry.getPasswordsFile(), otherAuths, svnUrl);
    }

    public SvnAuthProvider(File workingDir, AuthenticationList credentials, File svnConfigDir, CredentialHelper credentialHelper,
                           long connectTimeout, long readTimeout, RepositoryLocation repoUrl,
                           AuthConfiguration authConfig, ISVNTunnelProvider tunnelProvider) {
        this.credentials = credentials;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.repoUrl = repoUrl;
        this.authConfig = authConfig;
        this.username = null;
        this.svnConfigDir = svnConfigDir;
        this.credentialHelper = credentialHelper;
        this.workingDir = workingDir;
        // Runs after every field it reads has been set, and builds the initial manager with no
        // username override. tunnelProvider is assigned afterwards because buildAuthManager does
        // not read it.
        this.authManager = buildAuthManager(null);
        this.tunnelProvider = tunnelProvider;
    }

    public boolean changeUsername(String changeUsername) {
        // Objects.equals treats two nulls as equal, so resetting to null when no username was set
        // is a no-op that returns false. A true result tells the caller the manager was rebuilt.
        if (java.util.Objects.equals(changeUsername, username)) {
            return false;
        }

        username = changeUsername;
        authManager = buildAuthManager(changeUsername);

        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public ISVNAuthenticationManager getAuthManager() {
        // Rebuilds lazily when the credential list reports a change, keeping the current username.
        if (credentials.isChanged()) {
            authManager = buildAuthManager(username);
        }

        return authManager;
    }

    private long getConnectTimeout() {
        return connectTimeout;
    }

    private long getReadTimeout() {
        return readTimeout;
    }

    /**
     * The final list is ordered as follows: the username-only authentication (when a username is
     * set), then the static credentials and helper results with matching names moved ahead, then
     * the client certificate from AuthConfiguration.
     */
    private ISVNAuthenticationManager buildAuthManager(String changeUsername) {
        SVNUserNameAuthentication user = changeUsername != null ?
                new SVNUserNameAuthentication(changeUsername, false, null, false) :
                null;

        List<SVNAuthentication> auths = new ArrayList<SVNAuthentication>(credentials.getAuthentications());
        // Helper results come after the configured credentials. Each rebuild may run the helper
        // process up to four times.
        auths.addAll(collectAuthentications(changeUsername));

        if (changeUsername != null) {
            // Example: with username u1 and list [u2, u1, u3, u1], sortByUsername gives [u1, u1,
            // u3, u2], and then the username-only entry is inserted at index 0.
            sortByUsername(changeUsername, auths);
            auths.add(0, user);
        }

        // The certificate is added to this list only when a repository location exists to supply
        // its URL. It is still passed to the configuration-directory manager below.
        if (getAuthConfig().getClientCertFile() != null && repoUrl != null) {
            auths.add(new SVNSSLAuthentication(getAuthConfig().getClientCertFile(), getAuthConfig().getClientCertPassword(), false, repoUrl.getSvnUrl(), false));
        }

        BasicAuthenticationManager bam = new BasicAuthenticationManager(auths.toArray(new SVNAuthentication[0]));

        // Only with a configuration directory is a second, default manager built from
        // AuthConfiguration's explicit username, password and certificate. Without one, the
        // composite gets null in its place.
        if (svnConfigDir != null) {
            boolean readonly = false;
            DefaultSVNAuthenticationManager dsam = (DefaultSVNAuthenticationManager) SVNWCUtil.createDefaultAuthenticationManager(
                    svnConfigDir, getAuthConfig().getUsername(), getAuthConfig().getPassword(), getAuthConfig().getClientCertFile(), getAuthConfig().getClientCertPassword(), readonly

            );

            // Without the non-interactive flag, prompting is used with cached plain-text storage
            // decisions.
            if (!getAuthConfig().isNonInteractive()) {

                // One PromptingAuthProvider serves both as the store handler (behind the cache)
                // and as the authentication provider. The cache maps come from AuthConfiguration,
                // so storage answers outlive this rebuild.
                PromptingAuthProvider provider = new PromptingAuthProvider(authConfig.isTrustServerCert());

                CachingAuthStoreHandler authStoreHandler = new CachingAuthStoreHandler(provider, getAuthConfig().getPlainTextPasswords(), getAuthConfig().getPlainTextPassphrases());
                dsam.setAuthenticationStorageOptions(new AuthStorageOptions(authStoreHandler));
                dsam.setAuthenticationProvider(provider);

            } else {
                dsam.setAuthenticationStorageOptions(new NonInteractiveStorageOptions());
            }
            // The runtime storage is installed only when AuthConfiguration supplies one.
            if (getAuthConfig().getRuntimeStorage() != null) {
                dsam.setRuntimeStorage(getAuthConfig().getRuntimeStorage());
            }

            return new CompositeAuthenticationManager(bam, dsam, getConnectTimeout(), getReadTimeout());
        }

        return new CompositeAuthenticationManager(bam, null, getConnectTimeout(), getReadTimeout());
    }

    /**
     * Asks the helper in this order: the override username, the URL's username,
     * AuthConfiguration's username, then no username at all (the last only with a location). Names
     * are not deduplicated, so one name may be queried twice and yield two entries.
     */
    private List<SVNAuthentication> collectAuthentications(String username) {
        List<SVNAuthentication> auths = new ArrayList<SVNAuthentication>();
        SVNAuthentication auth;

        if (username != null) {
            auth = requestCredentialsFromHelper(repoUrl, username);
            if (auth != null) {
                auths.add(auth);
            }
        }
        
        if (repoUrl != null && repoUrl.getUsername() != null) {
            auth = requestCredentialsFromHelper(repoUrl, repoUrl.getUsername());
            if (auth != null) {
                auths.add(auth);
            }
        }
        
        if (authConfig.getUsername() != null) {
            auth = requestCredentialsFromHelper(repoUrl, authConfig.getUsername());
            if (auth != null) {
                auths.add(auth);
            }
        }
        if (repoUrl != null) {
            auth = requestCredentialsFromHelper(repoUrl, (String) null);
            if (auth != null) {
                auths.add(auth);
            }
        }

        return auths;
    }

    /**
     * Returns null without running anything when there is no helper or it cannot be executed.
     */
    private SVNAuthentication requestCredentialsFromHelper(RepositoryLocation repoUrl, String username) {
        if (credentialHelper != null && credentialHelper.isExecutable()) {

            // The input is key=value lines: url, protocol and path when a location is known, then
            // username when one is given, each ended by the platform line separator.
            StringBuilder data = new StringBuilder();

            if (repoUrl != null) {
                data.append("url=");
                data.append(repoUrl.toString());
                data.append(FileUtil.lineSeparator());
                data.append("protocol=");
                data.append(repoUrl.getProtocol());
                data.append(FileUtil.lineSeparator());
                data.append("path=");
                data.append(repoUrl.getPath());
                data.append(FileUtil.lineSeparator());
            }
            if (username != null) {
                data.append("username=");
                data.append(username);
                data.append(FileUtil.lineSeparator());
            }

            Log.getInstance().log("Calling '%s' '%s' for credentials.", credentialHelper.getPath(), credentialHelper.getArguments());
            Log.getInstance().log("username=%s; url=%s", username, repoUrl);

            // Runs with UTF-8 input, an empty environment map and workingDir as the working
            // directory. A null output is treated as failure.
            String output = PlatformSupport.runProcess(credentialHelper.getPath(), credentialHelper.getArguments(), data.toString(), "UTF-8", Collections.<String, String>emptyMap(), workingDir);

            if (output == null) {
                Log.getInstance().info("Credential helper failed.");
                return null;
            }

            String userLine = null;
            String passLine = null;

            // Splitting on either CR or LF leaves empty pieces for CRLF endings, which match
            // nothing. Only the first '=' splits a line, and a later line overrides an earlier
            // one. Example: 'username=u1' and 'password=a=b' give user u1 and password 'a=b'.
            for (String line : output.split("[\r\n]")) {
                String[] part = line.split("=", 2);

                if (part.length == 2 && "username".equals(part[0])) {
                    userLine = part[1];
                } else if (part.length == 2 && "password".equals(part[0])) {
                    passLine = part[1];
                }
            }

            SVNURL svnurl = null;
            // A location that fails to parse is logged, and the credential is still returned, just
            // without a URL.
            if (repoUrl != null) {
                try {
                    svnurl = SVNURL.parseURIEncoded(repoUrl.toString());
                } catch (SVNException e) {
                    Log.getInstance().log(e);
                    svnurl = null;
                }
            }

            // Both a username line and a password line are required; either one alone yields null.
            if (userLine != null && passLine != null) {
                Log.getInstance().info("Credential helper did provide username and password.");

                return new SVNPasswordAuthentication(userLine, passLine, false, svnurl, false);
            } else {
                Log.getInstance().info("Credential helper did not provide username and password.");
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Moves entries whose user name equals username to the front by swapping each non-matching
     * entry with the last matching entry behind it. Because last only moves down, the loop stops
     * once no match remains after i. Order within each group is not kept.
     */
    private static void sortByUsername(String username, List list) {
        int last = list.size() - 1;
        for (int i = 0; i < list.size(); i++) {
            if (!java.util.Objects.equals(((SVNAuthentication) list.get(i)).getUserName(), username)) {
                // find last matched
                while (last > i && !java.util.Objects.equals(((SVNAuthentication) list.get(last)).getUserName(), username)) {
                    last--;
                }
                if (last == i) {
                    break;
                }
                // swap i and last (i < last)
                SVNAuthentication tmp = (SVNAuthentication) list.get(i);
                list.set(i, list.get(last));
                list.set(last, tmp);
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses lines made of a key, blanks, then a value. It
     * returns trimmed keys mapped to char arrays. A missing file gives an empty map; other read
     * errors are wrapped.
     */
    @SneakyThrows
    public static Map parseConfigFile(File configFile) {
        InputStreamReader in = null;
        BufferedReader reader = null;
        StringBuffer properties = new StringBuffer();
        char[] chars = new char[1024];
        Map result = new HashMap();

        try {
            int length = 0;
            try {
                in = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
                reader = new BufferedReader(in);

                for (; (length = reader.read(chars)) >= 0; ) {
                    properties.append(chars, 0, length);
                }
            } catch (FileNotFoundException e) {
                return result;
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }

            int offset = 0;
            int keyEnd = -1;
            while (offset >= 0) {
                offset = skipBlanks(properties, offset);
                if (offset >= 0) {
                    char c = properties.charAt(offset);
                    // A line whose first non-blank character is '#' or ';' is a comment, and a
                    // line break here marks an empty line. skipLineBreaks moves past the rest of
                    // such a line and returns -1 at end of text, which ends the loop.
                    if (c == '#' || c == ';' || c == '\r' || c == '\n') {
                        offset = skipLineBreaks(properties, offset);
                        continue;
                    }

                    // keyEnd is the first non-blank character after a run of blanks, that is, the
                    // start of the value. A line break reached first means a key with no value,
                    // which is skipped. A result of -1 means the text ended before either, so a
                    // final line without a value is dropped.
                    keyEnd = findKeyEnd(properties, offset);
                    if (keyEnd < 0) {
                        break;
                    }

                    c = properties.charAt(keyEnd);
                    if (c == '\r' || c == '\n') {
                        offset = skipLineBreaks(properties, keyEnd);
                        continue;
                    }

                    // Example: for 'user  secret', keyEnd is 6 and this substring is 'user '
                    // before trimming. The value runs from 's' to the line break and loses
                    // trailing whitespace, giving 'secret'.
                    String key = properties.substring(offset,
                            keyEnd - 1);

                    StringBuilder value = new StringBuilder();
                    for (; keyEnd < properties.length(); keyEnd++) {
                        c = properties.charAt(keyEnd);
                        if (c != '\r' && c != '\n') {
                            value.append(c);
                        } else {
                            break;
                        }
                    }

                    while (Character.isWhitespace(value.charAt(value.length() - 1))) {
                        value.delete(value.length() - 1, value.length());
                    }

                    char[] text = new char[value.length()];
                    value.getChars(0, value.length(), text, 0);

                    result.put(key.trim(), text);

                    // Moves past the line end; -1 at end of text stops the outer loop.
                    offset = skipLineBreaks(properties, keyEnd);
                }
            }

            return result;

        } finally {
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(reader);
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(in);
        }
    }

    /**
     * Returns the first character after at least one line break, or -1 if the text ends first.
     * Non-break characters before the break are passed over, which is how comment lines are
     * dropped.
     */
    private static int skipLineBreaks(StringBuffer properties, int offset) {
        boolean hadOne = false;

        for (; offset < properties.length(); offset++) {
            char c = properties.charAt(offset);
            if (c == '\r' || c == '\n') {
                hadOne = true;
            } else if (hadOne) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * Returns the index of a line break, or of the first non-blank character after some blanks; -1
     * when the text ends first. Callers start at a non-blank character, so the first blank run
     * found is the one after the key.
     */
    private static int findKeyEnd(StringBuffer properties, int offset) {
        boolean hadOne = false;
        for (; offset < properties.length(); offset++) {
            char c = properties.charAt(offset);
            if (c == '\r' || c == '\n') {
                return offset;
            } else if (c == ' ' || c == '\t') {
                hadOne = true;
            } else if (hadOne) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * Returns the first index that is neither a space nor a tab, or -1 at end of text.
     */
    private static int skipBlanks(StringBuffer properties, int offset) {
        for (; offset < properties.length(); offset++) {
            char c = properties.charAt(offset);
            if (c != ' ' && c != '\t') {
                return offset;
            }
        }
        return -1;
    }

    private AuthConfiguration getAuthConfig() {
        return authConfig;
    }

    /**
     * Null when create found no configuration directory.
     */
    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }

    /**
     * Rebuilds the authentication manager when a passwords file changed since it was read: true
     * when it did, so the caller drops the connections opened with the old credentials (the name
     * 006 TranslationLocation calls before getAuthManager()).
     */
    public boolean refresh() {
        if (!credentials.isChanged()) {
            return false;
        }
        authManager = buildAuthManager(username);
        return true;
    }

    /**
     * create for the 006 settings of a repository (006 TranslationLocation): the same choice of
     * credentials, configuration directory and credential helper from the [auth] entries the
     * location names; 006 has no minimal read timeout, so the configured read timeout is used as
     * it is.
     */
    public static SvnAuthProvider create(File workingDir, org.tmatesoft.translator.config.SvnGitSettings config, LocationOptions repoConfig, AuthConfiguration authConfig) {
        return create(workingDir, config.getSvnUrl(), config.getCredentials(), config.getConnectTimeout(), config.getReadTimeout(),
                -1, repoConfig, authConfig);
    }

    /**
     * The name 006 sync.LinkConfig calls getAuthManager() under.
     */
    public ISVNAuthenticationManager getAuthenticationManager() {
        return getAuthManager();
    }
}
