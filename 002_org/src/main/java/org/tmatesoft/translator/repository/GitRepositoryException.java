/*
 * Concrete Git repository failure built from a format message and its arguments, optionally with a
 * cause.
 */
package org.tmatesoft.translator.repository;

/**
 * Failure of an operation on a Git repository.
 */
public class GitRepositoryException extends BaseGitException {

    public static GitRepositoryException fromCause(Throwable t) {
        // Uses the cause's own message as the message text, with no format arguments.
        return new GitRepositoryException(t, t.getMessage());
    }

    /**
     * Public route to the protected constructor that takes a cause.
     */
    public static GitRepositoryException create(Throwable cause, String message, Object... obj) {
        return new GitRepositoryException(cause, message, obj);
    }

    protected GitRepositoryException(Throwable cause, String message, Object... obj) {
        super(cause, message, obj);
    }

    public GitRepositoryException(String message, Object... obj) {
        super(message, obj);
    }
}
