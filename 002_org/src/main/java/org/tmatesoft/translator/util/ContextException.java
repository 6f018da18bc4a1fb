package org.tmatesoft.translator.util;

/**
 * General translation exception that takes an optional cause.
 */
public class ContextException extends TranslatorException {
    
    public ContextException(Throwable cause, String message, Object...params) {
        super(cause, message, params);
    }

    public ContextException(String message, Object...params) {
        super(message, params);
    }

    /**
     * create, of, fromMessage and withMessage all build the same exception without a cause. Only
     * wrap attaches one, and it takes the cause first.
     */
    public static ContextException create(String message, Object...params) {
        return new ContextException(message, params);
    }

    public static ContextException of(String message, Object...params) {
        return new ContextException(message, params);
    }

    public static ContextException wrap(Throwable cause, String message, Object...params) {
        return new ContextException(cause, message, params);
    }

    public static ContextException fromMessage(String message, Object...params) {
        return create(message, params);
    }

    public static ContextException withMessage(String message, Object...params) {
        return new ContextException(message, params);
    }

}
