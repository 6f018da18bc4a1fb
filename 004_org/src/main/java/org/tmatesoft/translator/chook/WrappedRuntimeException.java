package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.exception.TranslatorRuntimeException;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Carries a TranslatorRuntimeException's message as a FormattedException and keeps the original as its cause.
 */
public class WrappedRuntimeException extends FormattedException {

    public static WrappedRuntimeException wrap(TranslatorRuntimeException cause) {
        WrappedRuntimeException throwable = new WrappedRuntimeException(cause);
        throwable.initCause(cause);

        return throwable;
    }

    private WrappedRuntimeException(TranslatorRuntimeException cause) {
        super(cause.getMessage());
    }

}
