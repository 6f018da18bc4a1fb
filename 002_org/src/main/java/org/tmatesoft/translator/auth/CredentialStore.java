package org.tmatesoft.translator.auth;

import java.io.File;

/**
 * Client certificate settings, looked up per repository entry (its uuid); a null key or an entry
 * without its own values falls back to the global ones.
 */
public interface CredentialStore {

    File getCertificateFile(String entryKey);

    /**
     * Same lookup and fallback as getCertificateFile.
     */
    String getPassword(String entryKey);
}
