/*
 * Unchecked message-and-cause exception; its message-only constructor is private, so callers must
 * supply a cause.
 */
package org.tmatesoft.translator.config;

class ConfigWrapperException extends RuntimeException {
    ConfigWrapperException(String message, Throwable cause) {
        super(message, cause);
    }

    private ConfigWrapperException(String message) {
        super(message);
    }
}
