/*
 * Storage options used when prompting is off: the manager is marked non-interactive and SSL
 * passphrase prompts are not supported. Neither a store handler nor a keyring provider is
 * supplied.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

final class NonInteractiveStorageOptions implements ISVNAuthenticationStorageOptions {

    public boolean isSSLPassphrasePromptSupported() {
        return false;
    }

    public boolean isNonInteractive() {
        return true;
    }
    
    public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
        return null;
    }

    public ISVNAuthStoreHandler getAuthStoreHandler() {
        return null;
    }

}
