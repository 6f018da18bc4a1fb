/*
 * Interactive counterpart of NonInteractiveStoreOptions: it reports prompting as allowed,
 * including SSL passphrase prompts. It hands SVNKit the store handler it was built with, which
 * buildAuthManager sets to a CachingStoreHandler over the prompt provider. No GNOME keyring
 * provider is offered.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

class StoreOptions implements ISVNAuthenticationStorageOptions {

  private final ISVNAuthStoreHandler storeHandler;

  StoreOptions(ISVNAuthStoreHandler storeHandler) {
    this.storeHandler = storeHandler;
  }

  @Override
  public boolean isNonInteractive() {
    return false;
  }

  @Override
  public ISVNAuthStoreHandler getAuthStoreHandler() {
    return storeHandler;
  }

  @Override
  public boolean isSSLPassphrasePromptSupported() {
    return true;
  }

  @Override
  public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
    return null;
  }
}
