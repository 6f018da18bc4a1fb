// Stands in for nothing of the org.tmatesoft.svn library: the glue that hands the stand-in's sessions on to Debian's JavaHL.
package org.tmatesoft.svn.core.internal.io.javahl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNConfig;
import org.apache.subversion.javahl.SVNRepos;
import org.apache.subversion.javahl.SubversionException;
import org.apache.subversion.javahl.callback.AuthnCallback;
import org.apache.subversion.javahl.callback.ConfigEvent;
import org.apache.subversion.javahl.remote.RemoteFactory;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.NodeKind;
import org.apache.subversion.javahl.types.Revision;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public final class JavaHL {

    private static final String LIBRARY_PROPERTY = "subversion.native.library";
    private static final String LIBRARY_NAME = "libsvnjavahl-1.so";

    private JavaHL() {
    }

    /**
     * Points JavaHL at its JNI library under /usr/lib/<multiarch>/jni (the machine's own
     * architecture first), unless the property is set already. JavaHL reads the property when it
     * loads the library, on first use.
     */
    public static synchronized void load() {
        if (System.getProperty(LIBRARY_PROPERTY) != null) {
            return;
        }
        String arch = System.getProperty("os.arch", "");
        String multiarch = "amd64".equals(arch) || "x86_64".equals(arch) ? "x86_64-linux-gnu"
                : "aarch64".equals(arch) || "arm64".equals(arch) ? "aarch64-linux-gnu" : arch + "-linux-gnu";
        File preferred = new File("/usr/lib/" + multiarch + "/jni/" + LIBRARY_NAME);
        if (preferred.isFile()) {
            System.setProperty(LIBRARY_PROPERTY, preferred.getAbsolutePath());
            return;
        }
        File[] dirs = new File("/usr/lib").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File library = new File(dir, "jni/" + LIBRARY_NAME);
                if (library.isFile()) {
                    System.setProperty(LIBRARY_PROPERTY, library.getAbsolutePath());
                    return;
                }
            }
        }
    }

    /** The SVNException for a JavaHL failure, with Subversion's error code and its chain of messages. */
    public static SVNException convert(ClientException e) {
        List<SVNErrorMessage> chain = new ArrayList<>();
        if (e.getAllMessages() != null) {
            for (ClientException.ErrorMessage message : e.getAllMessages()) {
                if (message.isGeneric() && !chain.isEmpty()) {
                    continue;
                }
                SVNErrorMessage current = SVNErrorMessage.create(SVNErrorCode.getErrorCode(message.getCode()), message.getMessage(), (Object[]) null);
                // an authentication failure leads the chain (its wrappers, such as "Unable to connect", follow)
                boolean auth = current.getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED || current.getErrorCode() == SVNErrorCode.AUTHN_CREDS_UNAVAILABLE;
                boolean authLeads = !chain.isEmpty() && (chain.get(0).getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED
                        || chain.get(0).getErrorCode() == SVNErrorCode.AUTHN_CREDS_UNAVAILABLE);
                chain.add(auth && !authLeads ? 0 : chain.size(), current);
            }
        }
        if (chain.isEmpty()) {
            chain.add(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e.getMessage(), e));
        }
        for (int i = 1; i < chain.size(); i++) {
            chain.get(i - 1).setChildErrorMessage(chain.get(i));
        }
        return exception(chain.get(0), e);
    }

    public static SVNException exception(SVNErrorMessage message, Throwable cause) {
        SVNErrorCode code = message.getErrorCode();
        if (code == SVNErrorCode.CANCELLED) {
            return new SVNCancelException(message);
        }
        if (code == SVNErrorCode.RA_NOT_AUTHORIZED || code == SVNErrorCode.AUTHN_CREDS_UNAVAILABLE) {
            return new SVNAuthenticationException(message);
        }
        return new SVNException(message, cause);
    }

    /** Throws the exception as it is from a method that declares no checked exception (as the interfaces the parts implement have them). */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** Sets (or, with a null value, deletes) a revision property of a local repository round its hook scripts. */
    public static void setRevProp(File repository, long revision, String name, String value) throws SVNException {
        load();
        try {
            new SVNRepos().setRevProp(repository, Revision.getInstance(revision), name, value, false, false);
        } catch (ClientException e) {
            throw convert(e);
        } catch (SubversionException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e.getMessage(), e), e);
        }
    }

    public static SVNException error(SVNErrorCode code, String message) {
        return exception(SVNErrorMessage.create(code, message, (Object[]) null), null);
    }

    public static SVNNodeKind kind(NodeKind kind) {
        if (kind == null) {
            return SVNNodeKind.UNKNOWN;
        }
        switch (kind) {
            case file:
            case symlink:
                return SVNNodeKind.FILE;
            case dir:
                return SVNNodeKind.DIR;
            case none:
                return SVNNodeKind.NONE;
            default:
                return SVNNodeKind.UNKNOWN;
        }
    }

    public static Depth depth(SVNDepth depth) {
        if (depth == null || depth == SVNDepth.UNKNOWN) {
            return Depth.unknown;
        } else if (depth == SVNDepth.INFINITY) {
            return Depth.infinity;
        } else if (depth == SVNDepth.IMMEDIATES) {
            return Depth.immediates;
        } else if (depth == SVNDepth.FILES) {
            return Depth.files;
        } else if (depth == SVNDepth.EMPTY) {
            return Depth.empty;
        }
        return Depth.exclude;
    }

    public static SVNPropertyValue value(String name, byte[] bytes) {
        return bytes == null ? null : SVNPropertyValue.create(name, bytes);
    }

    public static byte[] bytes(SVNPropertyValue value) {
        if (value == null) {
            return null;
        }
        return value.isString() ? value.getString().getBytes(StandardCharsets.UTF_8) : value.getBytes();
    }

    /** Puts JavaHL's properties into the given set (or a new one), as string or binary values. */
    public static SVNProperties properties(Map<String, byte[]> from, SVNProperties to) {
        SVNProperties result = to == null ? new SVNProperties() : to;
        if (from != null) {
            for (Map.Entry<String, byte[]> entry : from.entrySet()) {
                result.put(entry.getKey(), value(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    public static Map<String, byte[]> map(SVNProperties properties) {
        Map<String, byte[]> result = new HashMap<>();
        if (properties != null) {
            for (String name : properties.nameSet()) {
                byte[] bytes = bytes(properties.getSVNPropertyValue(name));
                if (bytes != null) {
                    result.put(name, bytes);
                }
            }
        }
        return result;
    }

    /** A path relative to the session's location: no leading or trailing slash. */
    public static String relative(String path) {
        if (path == null) {
            return "";
        }
        String result = path;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The path with its segments escaped for a URL. */
    public static String encode(String path) {
        return org.tmatesoft.svn.core.internal.util.SVNEncodingUtil.uriEncode(path);
    }

    public static String join(String parent, String child) {
        String p = relative(parent);
        String c = relative(child);
        if (p.isEmpty()) {
            return c;
        }
        return c.isEmpty() ? p : p + "/" + c;
    }

    /**
     * A JavaHL session factory whose credential prompts are answered by the authentication
     * manager. For file:// URLs the manager's user name (if it has one) becomes the author.
     * Subversion's configuration (its [tunnels], servers, credential cache) is read from the
     * directory of the tunnel provider's options when it has one, else from ~/.subversion; for
     * svn+ssh the ssh key and user name the manager gives are handed to the ssh tunnel.
     */
    public static RemoteFactory factory(SVNURL url, ISVNAuthenticationManager manager, ISVNTunnelProvider tunnelProvider) {
        load();
        RemoteFactory factory = new RemoteFactory();
        File configDirectory = configDirectory(tunnelProvider);
        if (configDirectory != null) {
            factory.setConfigDirectory(configDirectory.getAbsolutePath());
        }
        if (manager == null) {
            return factory;
        }
        Prompts prompts = new Prompts(manager, url);
        factory.setPrompt(prompts);
        factory.setConfigEventHandler(configHandler(url, manager));
        if ("file".equals(url.getProtocol())) {
            try {
                SVNAuthentication user = manager.getFirstAuthentication(ISVNAuthenticationManager.USERNAME, url.toString(), url);
                if (user != null && user.getUserName() != null) {
                    factory.setUsername(user.getUserName());
                    manager.acknowledgeAuthentication(true, ISVNAuthenticationManager.USERNAME, url.toString(), null, user);
                }
            } catch (SVNException e) {
                // no user name: Subversion takes the system's
            }
        }
        return factory;
    }

    /**
     * A JavaHL client (for what sessions lack, such as repository diffs) whose prompts the
     * authentication manager answers, with the configuration a session of factory() has.
     */
    public static org.apache.subversion.javahl.ISVNClient client(ISVNAuthenticationManager manager, SVNURL url, ISVNTunnelProvider tunnelProvider) {
        load();
        org.apache.subversion.javahl.SVNClient client = new org.apache.subversion.javahl.SVNClient();
        try {
            File configDirectory = configDirectory(tunnelProvider);
            if (configDirectory != null) {
                client.setConfigDirectory(configDirectory.getAbsolutePath());
            }
            if (manager != null) {
                client.setConfigEventHandler(configHandler(url, manager));
            }
        } catch (ClientException e) {
            throw sneaky(convert(e));
        }
        if (manager != null) {
            client.setPrompt(new Prompts(manager, url));
        }
        return client;
    }

    /** The Subversion configuration directory of the tunnel provider (the options of one), or null for the default one. */
    private static File configDirectory(ISVNTunnelProvider tunnelProvider) {
        return tunnelProvider instanceof DefaultSVNOptions ? ((DefaultSVNOptions) tunnelProvider).getConfigDirectory() : null;
    }

    /**
     * Adjusts the configuration JavaHL has read for a session: the credentials handed on are not
     * stored (the author of a local commit stays with that commit; the Subversion client's cache
     * stays as it is), the manager's read timeout becomes the http(s) timeout (in whole seconds;
     * Subversion has no connect timeout and none for svn://), and an svn+ssh tunnel gets the
     * manager's ssh key and user name.
     */
    private static ConfigEvent configHandler(SVNURL url, ISVNAuthenticationManager manager) {
        String sshOptions = "svn+ssh".equals(url.getProtocol()) ? sshOptions(url, manager) : null;
        int readTimeout = manager.getReadTimeout(null);
        return config -> {
            config.servers().set(ISVNConfig.SECTION_GLOBAL, ISVNConfig.STORE_AUTH_CREDS, false);
            if (readTimeout > 0) {
                config.servers().set(ISVNConfig.SECTION_GLOBAL, ISVNConfig.HTTP_TIMEOUT, (readTimeout + 999L) / 1000);
            }
            if (sshOptions != null) {
                String tunnel = sshTunnel(config.config().get(ISVNConfig.SECTION_TUNNELS, "ssh", null), sshOptions);
                if (tunnel != null) {
                    config.config().set(ISVNConfig.SECTION_TUNNELS, "ssh", tunnel);
                }
            }
        };
    }

    /**
     * The ssh options that log in as the manager's ssh credentials do: "-i KEY" for the first ssh
     * credential with a private key, and "-l USER" with its user name (else with the user name of
     * the first one by the ssh agent) when the URL names no user. Null when they give neither. ssh
     * takes no password or passphrase on its command line: ssh credentials by password are passed
     * over, and a key's passphrase is left to ssh (its agent or its own prompt).
     */
    private static String sshOptions(SVNURL url, ISVNAuthenticationManager manager) {
        String realm = "<" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + ">";
        String user = null;
        File key = null;
        try {
            SVNAuthentication auth = manager.getFirstAuthentication(ISVNAuthenticationManager.SSH, realm, url);
            // bounded: a manager that keeps answering is not asked for ever
            for (int i = 0; auth != null && i < 64; i++) {
                if (auth instanceof SVNSSHAuthentication) {
                    SVNSSHAuthentication ssh = (SVNSSHAuthentication) auth;
                    if (ssh.getPrivateKeyFile() != null) {
                        key = ssh.getPrivateKeyFile();
                        user = ssh.getUserName() != null ? ssh.getUserName() : user;
                        break;
                    }
                    if (ssh.getAgentProxy() != null && user == null) {
                        user = ssh.getUserName();
                    }
                }
                auth = manager.getNextAuthentication(ISVNAuthenticationManager.SSH, realm, url);
            }
        } catch (SVNException e) {
            // no more ssh credentials
        }
        StringBuilder options = new StringBuilder();
        if (key != null) {
            options.append(" -i ").append(tunnelArgument(key.getAbsolutePath()));
        }
        if (user != null && !user.isEmpty() && (url.getUserInfo() == null || url.getUserInfo().isEmpty())) {
            options.append(" -l ").append(tunnelArgument(user));
        }
        return options.length() == 0 ? null : options.toString();
    }

    /**
     * The ssh tunnel command of the configuration (Subversion's own "$SVN_SSH ssh -q --" when it
     * defines none; a leading $VAR is that variable when it is set, else the rest) with the options
     * put right after the program, as Subversion splits it (apr_tokenize_to_argv). Null when there
     * is no command to put them in.
     */
    private static String sshTunnel(String configured, String options) {
        String command = configured == null ? "$SVN_SSH ssh -q --" : configured.trim();
        if (command.startsWith("$")) {
            int end = command.indexOf(' ');
            String variable = command.substring(1, end < 0 ? command.length() : end);
            String value = System.getenv(variable);
            command = value != null ? value.trim() : end < 0 ? "" : command.substring(end).trim();
        }
        if (command.isEmpty()) {
            return null;
        }
        int programEnd = tokenEnd(command);
        return command.substring(0, programEnd) + options + command.substring(programEnd);
    }

    /** The end of the command's first argument, as apr_tokenize_to_argv reads one (quotes, backslash before blank or quote). */
    private static int tokenEnd(String command) {
        int i = 0;
        char quote = 0;
        if (i < command.length() && (command.charAt(i) == '"' || command.charAt(i) == '\'')) {
            quote = command.charAt(i++);
        }
        for (; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\\' && i + 1 < command.length() && " \t\"'".indexOf(command.charAt(i + 1)) >= 0) {
                i++;
            } else if (quote == 0 ? c == ' ' || c == '\t' : c == quote) {
                return quote == 0 ? i : i + 1;
            }
        }
        return i;
    }

    /** The text as one argument of a tunnel command (apr_tokenize_to_argv takes a backslash before a blank, quote or backslash). */
    private static String tunnelArgument(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == ' ' || c == '\t' || c == '"' || c == '\'' || c == '\\') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    /** Answers JavaHL's credential prompts from an authentication manager (first, then next credentials of a kind). */
    private static final class Prompts implements AuthnCallback {

        private final ISVNAuthenticationManager manager;
        private final SVNURL url;
        private final Map<String, SVNAuthentication> handedOut = new HashMap<>();

        Prompts(ISVNAuthenticationManager manager, SVNURL url) {
            this.manager = manager;
            this.url = url;
        }

        private SVNAuthentication ask(String kind, String realm) {
            String key = kind + "$" + realm;
            try {
                SVNAuthentication previous = handedOut.get(key);
                SVNAuthentication auth;
                if (previous == null) {
                    auth = manager.getFirstAuthentication(kind, realm, url);
                } else {
                    manager.acknowledgeAuthentication(false, kind, realm,
                            SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED, "Authentication failed for ''{0}''", realm), previous);
                    auth = manager.getNextAuthentication(kind, realm, url);
                }
                if (auth != null) {
                    handedOut.put(key, auth);
                }
                return auth;
            } catch (SVNException e) {
                return null;
            }
        }

        public UsernameResult usernamePrompt(String realm, boolean maySave) {
            SVNAuthentication auth = ask(ISVNAuthenticationManager.USERNAME, realm);
            return auth == null ? null : new UsernameResult(auth.getUserName(), false);
        }

        public UserPasswordResult userPasswordPrompt(String realm, String username, boolean maySave) {
            boolean ssh = url.getProtocol().startsWith("svn+");
            SVNAuthentication auth = ask(ssh ? ISVNAuthenticationManager.SSH : ISVNAuthenticationManager.PASSWORD, realm);
            if (auth == null) {
                return null;
            }
            String password = auth instanceof SVNPasswordAuthentication ? ((SVNPasswordAuthentication) auth).getPassword()
                    : auth instanceof SVNSSHAuthentication ? ((SVNSSHAuthentication) auth).getPassword() : null;
            return new UserPasswordResult(auth.getUserName(), password == null ? "" : password, false);
        }

        public SSLServerTrustResult sslServerTrustPrompt(String realm, SSLServerCertFailures failures, SSLServerCertInfo info, boolean maySave) {
            try {
                TrustManager trustManager = manager.getTrustManager(url);
                if (!(trustManager instanceof X509TrustManager) || info == null || info.getCert() == null) {
                    return SSLServerTrustResult.reject();
                }
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(info.getCert())));
                ((X509TrustManager) trustManager).checkServerTrusted(new X509Certificate[]{certificate}, certificate.getPublicKey().getAlgorithm());
                manager.acknowledgeTrustManager(trustManager);
                return SSLServerTrustResult.acceptTemporarily();
            } catch (Exception e) {
                return SSLServerTrustResult.reject();
            }
        }

        public SSLClientCertResult sslClientCertPrompt(String realm, boolean maySave) {
            SVNAuthentication auth = ask(ISVNAuthenticationManager.SSL, realm);
            if (!(auth instanceof SVNSSLAuthentication) || ((SVNSSLAuthentication) auth).getCertificateFile() == null) {
                return null;
            }
            return new SSLClientCertResult(((SVNSSLAuthentication) auth).getCertificateFile().getAbsolutePath(), false);
        }

        public SSLClientCertPassphraseResult sslClientCertPassphrasePrompt(String realm, boolean maySave) {
            SVNAuthentication auth = ask(ISVNAuthenticationManager.SSL, realm);
            if (!(auth instanceof SVNSSLAuthentication)) {
                return null;
            }
            String password = ((SVNSSLAuthentication) auth).getPassword();
            return new SSLClientCertPassphraseResult(password == null ? "" : password, false);
        }

        public boolean allowStorePlaintextPassword(String realm) {
            return false;
        }

        public boolean allowStorePlaintextPassphrase(String realm) {
            return false;
        }
    }
}
