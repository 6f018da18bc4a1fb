package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * A command line that cannot be run as given: an unknown command or option, a missing or invalid
 * argument. Its message is meant for the user.
 */
public class UsageException extends TranslatorException {

    private static final long serialVersionUID = 1L;

    /**
     * create and of build the same exception.
     */
    public static UsageException create(@Nullable String message, Object... params) {
        return new UsageException(message, params);
    }

    public static UsageException of(@Nullable String message, Object... params) {
        return new UsageException(message, params);
    }

    /**
     * Keeps the cause's message as the usage error's message.
     */
    public static UsageException wrap(@Nullable Throwable cause) {
        // With a null cause the exception has neither a cause nor a message.
        return new UsageException(cause, cause != null ? cause.getMessage() : null);
    }

    public static UsageException wrap(@Nullable Throwable cause, @Nullable String message, Object... params) {
        return new UsageException(cause, message, params);
    }

    /**
     * Protected, so callers go through the static factories or a subclass.
     */
    protected UsageException(@Nullable String message, Object... params) {
        super(message, params);
    }

    protected UsageException(@Nullable Throwable cause, @Nullable String message, Object... params) {
        super(cause, message, params);
    }
}
