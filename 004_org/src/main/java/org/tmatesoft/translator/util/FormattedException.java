package org.tmatesoft.translator.util;

/**
 * Its message is merged with an outer message by TranslatorException.translate, not wrapped.
 */
public class FormattedException extends TranslatorException {
    public FormattedException(String message, Object... args) {
        super(message, args);
    }
}
