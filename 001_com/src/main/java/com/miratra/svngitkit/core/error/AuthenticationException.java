package com.miratra.svngitkit.core.error;

public class AuthenticationException extends GitKitException2 {

	/**
	 * Carries an explicit message alongside the underlying authentication failure.
	 */
	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Used by GitKitException2.wrap; the message is taken from the cause.
	 */
	protected AuthenticationException(Throwable cause) {
		super(cause);
	}

	/**
	 * True when the given throwable or any of its causes is an AuthenticationException.
	 */
	public static boolean isCausedBy(Throwable error) {
		java.util.Set<Throwable> seen = new java.util.HashSet<Throwable>();
		for (Throwable cause = error; cause != null && seen.add(cause); cause = cause.getCause()) {
			if (cause instanceof AuthenticationException) {
				return true;
			}
		}
		return false;
	}
}
