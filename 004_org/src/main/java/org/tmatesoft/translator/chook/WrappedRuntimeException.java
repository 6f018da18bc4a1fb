package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.push.PushException;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Carries a PushException's message as a FormattedException and keeps the original as its cause.
 */
public class WrappedRuntimeException extends FormattedException {

    public static WrappedRuntimeException wrap(PushException cause) {
        WrappedRuntimeException throwable = new WrappedRuntimeException(cause);
        throwable.initCause(cause);

        return throwable;
    }

    private WrappedRuntimeException(PushException cause) {
        super(cause.getMessage());
    }

}
