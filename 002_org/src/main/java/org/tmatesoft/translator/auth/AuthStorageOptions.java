/*
 * Storage options for interactive use: prompting stays on, SSL passphrase prompts are allowed and
 * no keyring provider is given. Plain-text storage decisions go to the handler passed in, which
 * SvnAuthProvider builds as a CachingAuthStoreHandler.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

class AuthStorageOptions implements ISVNAuthenticationStorageOptions {
  
  private final ISVNAuthStoreHandler handler;
  
  AuthStorageOptions(ISVNAuthStoreHandler handler) {
    this.handler = handler;
  }

  public boolean isNonInteractive() {
    return false;
  }

  public ISVNAuthStoreHandler getAuthStoreHandler() {
    return handler;
  }

  public boolean isSSLPassphrasePromptSupported() {
    return true;
  }

  public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
    return null;
  }
}
