/*
 * Wraps another store handler and remembers its answer per realm, in one map for plain-text
 * passwords and in another for passphrases. The delegate is therefore asked at most once per realm
 * for each kind. In SvnAuthProvider the delegate is a PromptingAuthProvider, and the maps come
 * from AuthConfiguration.
 */
package org.tmatesoft.translator.auth;

import java.util.Map;

import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

class CachingAuthStoreHandler implements ISVNAuthStoreHandler {

  private final ISVNAuthStoreHandler delegate;
  private final Map passwordCache;
  private final Map passphraseCache;
  
  public CachingAuthStoreHandler(ISVNAuthStoreHandler delegate, Map passwordCache, Map passphraseCache) {
    this.delegate = delegate;
    this.passwordCache = passwordCache;
    this.passphraseCache = passphraseCache;
  }

  public boolean canStorePlainTextPasswords(String realm, SVNAuthentication authentication) {
    // A cached entry short-circuits the delegate. Values must be Boolean or the cast fails, and
    // the maps may be shared with other managers built from the same AuthConfiguration.
    if (passwordCache.containsKey(realm)) {
      return ((Boolean)passwordCache.get(realm)).booleanValue();
    }
    boolean canStore = delegate.canStorePlainTextPasswords(realm, authentication);
    passwordCache.put(realm, Boolean.valueOf(canStore));
    return canStore;
  }

  public boolean canStorePlainTextPassphrases(String realm, SVNAuthentication authentication) {
    if (passphraseCache.containsKey(realm)) {
      return ((Boolean)passphraseCache.get(realm)).booleanValue();
    }
    boolean canStore = delegate.canStorePlainTextPassphrases(realm, authentication);
    passphraseCache.put(realm, Boolean.valueOf(canStore));
    return canStore;
  }

}
