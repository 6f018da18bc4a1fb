/*
 * Immutable holder of the authentication settings given to SvnAuthProvider: an optional explicit
 * username, password, private key file and passphrase, whether prompting is turned off, whether
 * plain-text storage may be offered, an optional runtime storage, and two maps of plain-text
 * storage answers keyed by kind. The scalar fields are fixed at construction. The two maps are
 * held by reference and filled later through CachingStoreHandler.
 */
package org.tmatesoft.translator.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

public class AuthConfig {
  /**
   * Shared default: no credentials, prompting turned off, plain text allowed and no storage. Its
   * two HashMaps are single instances, so every user of DEFAULT reads and writes the same cached
   * answers.
   */
  public static final AuthConfig DEFAULT = new AuthConfig(null, null, null, null, true, true, null, new HashMap<String, Boolean>(), new HashMap<String, Boolean>());

  @Nullable
  private final String username;
  @Nullable
  private final String password;
  @Nullable
  private final File privateKeyFile;
  @Nullable
  private final String passphrase;
  private final boolean nonInteractive;
  private final boolean plainTextAllowed;
  @Nullable
  private final ISVNAuthenticationStorage storage;
  /**
   * Keyed by the kind string passed to canStorePlainTextPasswords. The map is stored as given, not
   * copied, so answers written into it stay visible to every other holder.
   */
  private final Map<String, Boolean> passwordCache;
  private final Map<String, Boolean> passphraseCache;

  public AuthConfig(String username, String password,
                    File privateKeyFile, String passphrase, boolean nonInteractive,
                    boolean plainTextAllowed, ISVNAuthenticationStorage storage,
                    Map<String, Boolean> passwordCache, Map<String, Boolean> passphraseCache) {
    this.username = username;
    this.password = password;
    this.privateKeyFile = privateKeyFile;
    this.passphrase = passphrase;
    this.nonInteractive = nonInteractive;
    this.plainTextAllowed = plainTextAllowed;
    this.storage = storage;
    this.passwordCache = passwordCache;
    this.passphraseCache = passphraseCache;
  }

  @Nullable
  public String getUsername() {
    return username;
  }

  @Nullable
  public String getPassword() {
    return password;
  }

  @Nullable
  public File getPrivateKeyFile() {
    return privateKeyFile;
  }

  @Nullable
  public String getPassphrase() {
    return passphrase;
  }

  public boolean isNonInteractive() {
    return nonInteractive;
  }

  public boolean isPlainTextAllowed() {
    return plainTextAllowed;
  }

  @Nullable
  public ISVNAuthenticationStorage getStorage() {
    return storage;
  }

  /**
   * Returns the live map. SvnAuthProvider hands it to CachingStoreHandler, which writes into it.
   */
  public Map<String, Boolean> getPasswordCache() {
    return passwordCache;
  }

  public Map<String, Boolean> getPassphraseCache() {
    return passphraseCache;
  }
}
