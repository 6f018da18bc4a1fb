/*
 * Storage options for SVNKit that mark authentication as non-interactive and disable SSL
 * passphrase prompting. They supply neither a GNOME keyring password provider nor a store handler,
 * and buildAuthManager installs them when prompting is turned off.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

final class NonInteractiveStoreOptions implements ISVNAuthenticationStorageOptions {
  @Override
  public boolean isSSLPassphrasePromptSupported() {
    return false;
  }

  @Override
  public boolean isNonInteractive() {
    return true;
  }

  @Override
  public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
    return null;
  }

  @Override
  public ISVNAuthStoreHandler getAuthStoreHandler() {
    return null;
  }
}
