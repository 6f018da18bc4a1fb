package com.miratra.svngitkit.core.error;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;

/**
 * Base of the kit's exceptions. It is unchecked, as the many callers that throw it without
 * declaring it expect. wrap maps foreign throwables onto the subclass that fits best.
 */
public class GitKitException2 extends RuntimeException {

	/**
	 * Order matters. An existing kit exception is returned unchanged. An authentication failure
	 * wins over network detection, and a cancel counts only if neither matched.
	 */
	public static GitKitException2 wrap(Throwable exception) {
		if (exception instanceof GitKitException2) {
			return (GitKitException2) exception;
		} else if (isAuthenticationError(exception)) {
			return new AuthenticationException(exception);
		} else if (NetworkException.isNetworkError(exception)) {
			return new NetworkException(exception);
		} else if (exception instanceof SVNCancelException) {
			return new CancelledException(exception);
		} else {
			return new GitKitException2(exception);
		}
	}

	/**
	 * wrap under the names its callers use for an I/O or an SVN failure.
	 */
	public static GitKitException2 fromIOException(Throwable exception) {
		return wrap(exception);
	}

	public static GitKitException2 fromIO(Throwable exception) {
		return wrap(exception);
	}

	public static GitKitException2 fromSvn(Throwable exception) {
		return wrap(exception);
	}

	public static GitKitException2 fromSvnException(Throwable exception) {
		return wrap(exception);
	}

	public GitKitException2() {
		super();
	}

	public GitKitException2(String message) {
		super(message);
	}

	public GitKitException2(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Reuses the cause's message, which may be null, so a wrapped exception reads like the
	 * original.
	 */
	protected GitKitException2(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/**
	 * True for an SVNAuthenticationException, or for any SVNException whose SVNKit error code is
	 * flagged as authentication.
	 */
	private static boolean isAuthenticationError(Throwable exception) {
		if (exception instanceof SVNAuthenticationException) {
			return true;
		} else if (!(exception instanceof SVNException)) {
			return false;
		}
		final SVNException svnException = (SVNException) exception;

		return svnException.getErrorMessage().getErrorCode().isAuthentication();
	}

}
