package org.eclipse.jgit.lib;

/**
 * Stands in for the config-value exception of the patched JGit build the program was made with
 * (the JGit release used here has no such class): an unchecked error about a configuration value
 * that cannot be read.
 */
public class ConfigIllegalValueException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public ConfigIllegalValueException(String message) {
        super(message);
    }

    public ConfigIllegalValueException(Throwable cause) {
        super(cause);
    }

    public ConfigIllegalValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
