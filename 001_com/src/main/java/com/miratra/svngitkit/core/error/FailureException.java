package com.miratra.svngitkit.core.error;

public class FailureException extends GitKitException2 {
	public FailureException(String message) {
		super(message);
	}

	/**
	 * The message is the cause's own message, which may be null.
	 */
	public FailureException(Throwable cause) {
		super(cause);
	}
}
