package org.tmatesoft.translator.util;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A repository or its configuration is not in the state an operation needs (wrong path, non-empty
 * directory, invalid settings); optionally names the repository directory.
 */
public class ConfigurationException extends TranslatorException {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final File directory;

    /**
     * For errors not tied to a repository directory, so getDirectory then returns null.
     */
    public static ConfigurationException create(@Nullable String message, Object... params) {
        return new ConfigurationException(null, message, params);
    }

    /**
     * directory may be null; message and params are passed unchanged to TranslatorException.
     */
    public ConfigurationException(@Nullable File directory, @Nullable String message, Object... params) {
        super(message, params);
        this.directory = directory;
    }

    @Nullable
    public File getDirectory() {
        return directory;
    }
}
