package org.tmatesoft.translator.util;

import org.jetbrains.annotations.Nullable;

/**
 * Errors the user can act on (a missing file, a wrong option, failed authentication): reported
 * with their message alone, as FormattedException. The factories other than create (which hides
 * FormattedException.create) declare TranslatorException as their return type.
 */
public class AuthErrors extends FormattedException {
    /**
     * The message may be null; args are the arguments for that message.
     */
    public static TranslatorException createWithCause(Throwable cause, @Nullable String message, Object... args) {
        return new AuthErrors(cause, message, args);
    }

    public static AuthErrors create(@Nullable String message, Object... args) {
        return new AuthErrors(message, args);
    }

    protected AuthErrors(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

    protected AuthErrors(String message, Object... args) {
        super(message, args);
    }

    public static TranslatorException error(@Nullable String message, Object... args) {
        return create(message, args);
    }

    public static TranslatorException createException(@Nullable String message, Object... args) {
        return create(message, args);
    }

    /**
     * A configuration file whose settings cannot be used as they are.
     */
    public static TranslatorException invalidConfiguration(@Nullable String message, Object... args) {
        return create(message, args);
    }
}
