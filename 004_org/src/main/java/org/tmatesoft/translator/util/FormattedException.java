/*
 * A `TranslatorException` whose two constructors and factories hand the message and arguments to
 * the parent's formatting. `translate` puts a new context message in front of it rather than
 * wrapping it.
 */
package org.tmatesoft.translator.util;

public class FormattedException extends TranslatorException {
    public FormattedException(String message, Object... args) {
        super(message, args);
    }

    public FormattedException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

    public static FormattedException create(String message, Object... args) {
        return new FormattedException(message, args);
    }

    public static FormattedException wrap(Throwable cause, String message, Object... args) {
        return new FormattedException(cause, message, args);
    }
}
