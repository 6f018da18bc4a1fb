package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.license.CipherAlgorithm;
import org.tmatesoft.translator.license.CipherKey;
import org.tmatesoft.translator.license.LicenseCipher;

/**
 * Stores the config text encrypted on disk: toText encrypts the normal text, and fromText decrypts
 * before parsing.
 */
class EncryptedFileConfig extends FileBasedConfig {
    private final CipherKey encryptionKey;

    public EncryptedFileConfig(File cfgLocation, FS fs, CipherKey encryptionKey) {
        super(cfgLocation, fs);

        this.encryptionKey = encryptionKey;
    }

    @Override
    public String toText() {
        final String text = super.toText();

        final LicenseCipher encryptionCoder = LicenseCipher.create(encryptionKey, CipherAlgorithm.DEFAULT);
        try {
            return encryptionCoder.encrypt(text);
        } catch (Throwable e) {
            // Every failure, including Errors, is wrapped so callers can look at the cause the
            // same way each time.
            throw new EncryptionException("Failed to encrypt registration data", e);
        }
    }

    @Override
    public void fromText(String text) {
        // Decryption uses the fixed decryption key, not the key passed to the constructor, which
        // is used only for encrypting.
        final LicenseCipher encryptionCoder = LicenseCipher.create();
        try {
            final String encryptedText = encryptionCoder.decrypt(text, CipherKey.DECRYPTION_KEY);
            super.fromText(encryptedText);
        } catch (Throwable e) {
            throw new EncryptionException("Failed to decrypt registration data", e);
        }
    }
}
