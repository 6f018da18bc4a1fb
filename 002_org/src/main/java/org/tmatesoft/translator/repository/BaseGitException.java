/*
 * Abstract base for Git-related failures; both constructors pass a format message and its
 * arguments, and optionally a cause, straight to ContextException.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.util.ContextException;

public abstract class BaseGitException extends ContextException {
    public BaseGitException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

    public BaseGitException(String message, Object... args) {
        super(message, args);
    }
}
