/*
 * Unchecked config-load failure; TranslatorConfig.load reports one without a cause as a
 * MessageException2.
 */
package org.tmatesoft.translator.config;

class ConfigLoadException extends RuntimeException {
    private ConfigLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    ConfigLoadException(String message) {
        super(message);
    }
}
