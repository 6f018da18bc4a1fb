/*
 * Wraps another store handler and memoizes its yes/no answers about storing plain-text passwords
 * and passphrases, one answer per kind string, in maps supplied by the caller. Only the first
 * question for a kind reaches the delegate. Later questions, including ones whose stored answer is
 * false, are answered from the map, and the auth argument is then ignored.
 */
package org.tmatesoft.translator.auth;

import java.util.Map;

import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

class CachingStoreHandler implements ISVNAuthStoreHandler {

  private final ISVNAuthStoreHandler delegate;
  private final Map<String, Boolean> plainTextPasswordCache;
  private final Map<String, Boolean> plainTextPassphraseCache;

  public CachingStoreHandler(ISVNAuthStoreHandler delegate, Map<String, Boolean> plainTextPasswordCache, Map<String, Boolean> plainTextPassphraseCache) {
    this.delegate = delegate;
    this.plainTextPasswordCache = plainTextPasswordCache;
    this.plainTextPassphraseCache = plainTextPassphraseCache;
  }

  @Override
  public boolean canStorePlainTextPasswords(String kind, SVNAuthentication auth) {
    // Testing containsKey, rather than checking get for null, is what lets a stored false count as
    // an answer.
    if (plainTextPasswordCache.containsKey(kind)) {
      return plainTextPasswordCache.get(kind);
    }
    // The delegate may prompt. Its answer is recorded before it is returned, so the delegate is
    // not asked again for this kind through this map.
    final boolean canStorePlainTextPasswords = delegate.canStorePlainTextPasswords(kind, auth);
    plainTextPasswordCache.put(kind, canStorePlainTextPasswords);
    return canStorePlainTextPasswords;
  }

  @Override
  public boolean canStorePlainTextPassphrases(String kind, SVNAuthentication auth) {
    if (plainTextPassphraseCache.containsKey(kind)) {
      return plainTextPassphraseCache.get(kind);
    }
    final boolean canStorePlainTextPassphrases = delegate.canStorePlainTextPassphrases(kind, auth);
    plainTextPassphraseCache.put(kind, canStorePlainTextPassphrases);
    return canStorePlainTextPassphrases;
  }
}
