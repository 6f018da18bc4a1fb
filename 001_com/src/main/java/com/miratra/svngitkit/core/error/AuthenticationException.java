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

}
