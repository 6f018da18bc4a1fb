/*
 * Git-style file config whose stored text passes through RegistrationCipher: toText signs the
 * serialized settings with the key given at construction, and fromText verifies incoming text
 * against the fixed decryption key before parsing what verify returns. Every failure in either
 * direction, checked or not, becomes an EncryptionException. TranslatorConfig.load and save
 * inspect that exception's cause to choose the error they report.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.license.CipherSettings;
import org.tmatesoft.translator.license.KeyHolder;
import org.tmatesoft.translator.license.RegistrationCipher;

class EncryptedFileConfig extends FileBasedConfig {
    private final KeyHolder encryptionKey;

    public EncryptedFileConfig(File cfgLocation, FS fs, KeyHolder encryptionKey) {
        super(cfgLocation, fs);

        this.encryptionKey = encryptionKey;
    }

    @Override
    public String toText() {
        final String text = super.toText();

        final RegistrationCipher encryptionCoder = RegistrationCipher.create(encryptionKey, CipherSettings.DEFAULT);
        try {
            return encryptionCoder.sign(text);
        } catch (Throwable e) {
            throw new EncryptionException("Failed to encrypt registration data", e);
        }
    }

    @Override
    public void fromText(String text) {
        final RegistrationCipher encryptionCoder = RegistrationCipher.createEmpty();
        try {
            // Parsing happens only when verify returns without throwing.
            final String encryptedText = encryptionCoder.verify(text, KeyHolder.DECRYPTION_KEY);
            super.fromText(encryptedText);
        } catch (Throwable e) {
            throw new EncryptionException("Failed to decrypt registration data", e);
        }
    }
}
