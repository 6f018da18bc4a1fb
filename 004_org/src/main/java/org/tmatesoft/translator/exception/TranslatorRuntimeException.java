package org.tmatesoft.translator.exception;

/**
 * An unchecked translator failure, for code paths that cannot declare TranslatorException.
 * TranslatorException.translate turns it back into a checked exception with the same message.
 */
public class TranslatorRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TranslatorRuntimeException(String message) {
        super(message);
    }

    /**
     * The cause-only constructor takes the cause's toString as its message, as RuntimeException
     * does, so the translated checked exception carries that text.
     */
    public TranslatorRuntimeException(Throwable cause) {
        super(cause);
    }

    public TranslatorRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
