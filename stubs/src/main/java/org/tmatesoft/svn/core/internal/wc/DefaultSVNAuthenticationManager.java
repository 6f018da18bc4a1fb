// Stands in for the org.tmatesoft.svn library: the authentication manager of a Subversion configuration directory
// (given credentials, then the run's memory, then the stored ones, then the provider).
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;

public class DefaultSVNAuthenticationManager implements ISVNAuthenticationManager, ISVNSSLPasspharsePromptSupport {

    private final File configDirectory;
    private final boolean storeAuth;
    private final List<SVNAuthentication> given = new ArrayList<>();
    private final DefaultSVNPersistentAuthenticationProvider persistentProvider;
    private ISVNAuthenticationProvider provider;
    private ISVNAuthenticationStorageOptions storageOptions = ISVNAuthenticationStorageOptions.DEFAULT;
    private ISVNAuthenticationStorage runtimeStorage = new ISVNAuthenticationStorage() {
        private final Map<String, Object> data = new HashMap<>();

        public synchronized void putData(String kind, String realm, Object value) {
            data.put(kind + "$" + realm, value);
        }

        public synchronized Object getData(String kind, String realm) {
            return data.get(kind + "$" + realm);
        }
    };
    /** Per kind and realm: the next source to ask (0 given, 1 memory, 2 stored, 3 provider) and the last answer. */
    private final Map<String, Integer> nextSource = new HashMap<>();
    private final Map<String, SVNAuthentication> lastAnswer = new HashMap<>();

    public DefaultSVNAuthenticationManager(File configDirectory, boolean storeAuth, String userName, String password) {
        this(configDirectory, storeAuth, userName, password == null ? null : password.toCharArray(), null, null);
    }

    public DefaultSVNAuthenticationManager(File configDirectory, boolean storeAuth, String userName, char[] password,
                                           File privateKey, char[] passphrase) {
        this.configDirectory = configDirectory == null ? new File(System.getProperty("user.home"), ".subversion") : configDirectory;
        this.storeAuth = storeAuth;
        if (userName != null) {
            String pass = password == null ? null : new String(password);
            if (pass != null) {
                given.add(new SVNPasswordAuthentication(userName, pass, storeAuth, null, false));
            }
            given.add(privateKey != null
                    ? new SVNSSHAuthentication(userName, privateKey, passphrase == null ? null : new String(passphrase), -1, storeAuth, null, false)
                    : new SVNSSHAuthentication(userName, pass, -1, storeAuth, null, false));
            given.add(new SVNUserNameAuthentication(userName, storeAuth, null, false));
        }
        this.persistentProvider = new DefaultSVNPersistentAuthenticationProvider(new File(this.configDirectory, "auth"), userName,
                new ISVNAuthenticationStorageOptions() {
                    public boolean isNonInteractive() {
                        return storageOptions.isNonInteractive();
                    }

                    public ISVNAuthStoreHandler getAuthStoreHandler() {
                        return storageOptions.getAuthStoreHandler();
                    }

                    public boolean isSSLPassphrasePromptSupported() {
                        return storageOptions.isSSLPassphrasePromptSupported();
                    }

                    public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
                        return storageOptions.getGnomeKeyringPasswordProvider();
                    }
                }, null, null);
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
        this.provider = provider;
    }

    public void setAuthenticationStorageOptions(ISVNAuthenticationStorageOptions storageOptions) {
        this.storageOptions = storageOptions == null ? ISVNAuthenticationStorageOptions.DEFAULT : storageOptions;
    }

    public ISVNAuthenticationStorageOptions getAuthenticationStorageOptions() {
        return storageOptions;
    }

    public void setRuntimeStorage(ISVNAuthenticationStorage runtimeStorage) {
        if (runtimeStorage != null) {
            this.runtimeStorage = runtimeStorage;
        }
    }

    public DefaultSVNOptions getDefaultOptions() {
        return new DefaultSVNOptions(configDirectory, true);
    }

    public ISVNHostOptionsProvider getHostOptionsProvider() {
        return getDefaultOptions();
    }

    public boolean isSSLPassphrasePromtSupported() {
        return storageOptions.isSSLPassphrasePromptSupported();
    }

    public ISVNProxyManager getProxyManager(SVNURL url) throws SVNException {
        // Always null here, so no proxy is used; SVNKit's manager reads the proxy settings from
        // the servers file of the configuration directory.
        return null;
    }

    /** The Java runtime's default trust (its CA certificates). */
    public TrustManager getTrustManager(SVNURL url) throws SVNException {
        try {
            // Only the runtime's CA certificates are trusted here; SVNKit's trust manager also
            // accepts server certificates stored under the configuration directory.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            return managers.length > 0 ? managers[0] : null;
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        synchronized (nextSource) {
            nextSource.put(kind + "$" + realm, 0);
            lastAnswer.remove(kind + "$" + realm);
        }
        return next(kind, realm, url, null);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        return next(kind, realm, url, SVNErrorMessage.create(SVNErrorCode.RA_NOT_AUTHORIZED, "Authentication failed for ''{0}''", realm));
    }

    private SVNAuthentication next(String kind, String realm, SVNURL url, SVNErrorMessage failure) throws SVNException {
        String key = kind + "$" + realm;
        while (true) {
            int source;
            SVNAuthentication previous;
            synchronized (nextSource) {
                Integer value = nextSource.get(key);
                source = value == null ? 0 : value;
                previous = lastAnswer.get(key);
            }
            SVNAuthentication answer = null;
            int following = source + 1;
            if (source == 0) {
                int index = previous == null ? 0 : given.indexOf(previous) + 1;
                for (int i = index; i < given.size(); i++) {
                    if (given.get(i).getKind().equals(kind)) {
                        answer = given.get(i);
                        following = 0;
                        break;
                    }
                }
            } else if (source == 1) {
                Object data = runtimeStorage.getData(kind, realm);
                answer = data instanceof SVNAuthentication ? (SVNAuthentication) data : null;
            } else if (source == 2) {
                answer = persistentProvider.requestClientAuthentication(kind, url, realm, null, previous, storeAuth);
            } else if (source == 3 && provider != null) {
                answer = provider.requestClientAuthentication(kind, url, realm, previous == null ? null : failure, previous, storeAuth);
                following = answer == null ? 4 : 3;
            } else if (source >= 3) {
                throw new SVNAuthenticationException(SVNErrorMessage.create(kind.equals(USERNAME) ? SVNErrorCode.AUTHN_CREDS_UNAVAILABLE : SVNErrorCode.RA_NOT_AUTHORIZED,
                        "Authentication required for ''{0}''", realm));
            }
            synchronized (nextSource) {
                nextSource.put(key, answer == null && source == 0 ? 1 : following);
                if (answer != null) {
                    lastAnswer.put(key, answer);
                }
            }
            if (answer != null) {
                return answer;
            }
        }
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) throws SVNException {
        if (!accepted || authentication == null || realm == null) {
            return;
        }
        runtimeStorage.putData(kind, realm, authentication);
        if (storeAuth && authentication.isStorageAllowed() && !(USERNAME.equals(kind) && configDirectory == null)) {
            persistentProvider.saveAuthentication(authentication, kind, realm);
        }
    }

    public void acknowledgeTrustManager(TrustManager manager) {
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        // Fixed here, while SVNKit takes the read timeout from the http-timeout setting of the
        // servers file.
        return 3600 * 1000;
    }

    public int getConnectTimeout(SVNRepository repository) {
        // Fixed at 60 seconds whatever the configuration says.
        return 60 * 1000;
    }
}
