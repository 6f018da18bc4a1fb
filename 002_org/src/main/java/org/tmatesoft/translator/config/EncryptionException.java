/*
 * Unchecked wrapper whose cause TranslatorConfig inspects to pick the reported error.
 */
package org.tmatesoft.translator.config;

class EncryptionException extends RuntimeException {
    EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
