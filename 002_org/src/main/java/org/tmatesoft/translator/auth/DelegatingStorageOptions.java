/*
 * Forwards each storage-option query to the owning PersistentAuthenticationManager's current
 * storage options. These are read afresh on every call, so later changes to the owner's options
 * show through.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

// Storage options that delegate to the owning manager's storage options.
class DelegatingStorageOptions implements ISVNAuthenticationStorageOptions {

    /**
     * The owner whose options are read; set once by the constructor.
     */
    final PersistentAuthenticationManager owner;

    DelegatingStorageOptions(PersistentAuthenticationManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean isNonInteractive() {
        return owner.getAuthenticationStorageOptions().isNonInteractive();
    }

    @Override
    public ISVNAuthStoreHandler getAuthStoreHandler() {
        return owner.getAuthenticationStorageOptions().getAuthStoreHandler();
    }

    @Override
    public boolean isSSLPassphrasePromptSupported() {
        // When the owner still has the DEFAULT options, the answer comes from the owner's own
        // isSSLPassphrasePromtSupported instead of from those defaults.
        if (owner.getAuthenticationStorageOptions() == ISVNAuthenticationStorageOptions.DEFAULT) {
            return owner.isSSLPassphrasePromtSupported();
        }
        return owner.getAuthenticationStorageOptions().isSSLPassphrasePromptSupported();
    }

    @Override
    public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
        return owner.getAuthenticationStorageOptions().getGnomeKeyringPasswordProvider();
    }
}
