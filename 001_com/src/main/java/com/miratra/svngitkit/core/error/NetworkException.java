/*
 * Classifies SVNKit failures as network errors, and GitKitException2.wrap turns a match into this
 * type. isNetworkError looks only at an SVNException. It first matches the exception's message
 * against known transport-failure phrases. Failing that, it walks the cause chain for a socket
 * timeout or an earlier NetworkException.
 */
package com.miratra.svngitkit.core.error;

import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;

public class NetworkException extends GitKitException2 {

	public static boolean isNetworkError(Throwable exception) {
		if (!(exception instanceof SVNException)) {
			return false;
		}
		final SVNException svnException = (SVNException) exception;
		final String message = svnException.getMessage();
		// Substring match on the top-level message only; a null message skips straight to the
		// cause walk.
		if (message != null && (
			   message.contains("Malformed network data") ||
			   message.contains("Connection reset") ||
			   message.contains("chunked stream ended unexpectedly") ||
			   message.contains("Compression of svndiff data failed") ||
			   message.contains("Premature end of file") ||
			   message.contains("CRLF expected at end of chunk: -1/-1"))
		   ) {
			return true;
		}

		// Records visited causes so that a cyclic cause chain ends the loop instead of spinning;
		// the starting exception is not recorded, so a chain looping back to it tests it once
		// more.
		final Set<Throwable> checked = new HashSet<Throwable>();
		Throwable cause = exception;
		do {
			if (cause instanceof SocketTimeoutException) {
				return true;
			} else if (cause instanceof NetworkException) {
				return true;
			}
			cause = cause.getCause();
			if (checked.contains(cause)) {
				cause = null;
			} else {
				checked.add(cause);
			}
		} while (cause != null);

		return false;
	}

	/**
	 * Used by wrap; the message is taken from the cause.
	 */
	protected NetworkException(Throwable cause) {
		super(cause);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
