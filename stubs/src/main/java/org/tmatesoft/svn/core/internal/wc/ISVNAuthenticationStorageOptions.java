// Stands in for the org.tmatesoft.svn library: how stored credentials are kept (prompts, plain-text decisions).
package org.tmatesoft.svn.core.internal.wc;

public interface ISVNAuthenticationStorageOptions {

    ISVNAuthenticationStorageOptions DEFAULT = new ISVNAuthenticationStorageOptions() {
        public boolean isNonInteractive() {
            return true;
        }

        public ISVNAuthStoreHandler getAuthStoreHandler() {
            return null;
        }

        public boolean isSSLPassphrasePromptSupported() {
            return false;
        }

        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
            return null;
        }
    };

    boolean isNonInteractive();

    ISVNAuthStoreHandler getAuthStoreHandler();

    boolean isSSLPassphrasePromptSupported();

    ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider();
}
