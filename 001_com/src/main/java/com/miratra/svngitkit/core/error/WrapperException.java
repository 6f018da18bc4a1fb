/*
 * Unchecked kit error built around a cause, with or without its own message; the cause-only form
 * takes the cause's message.
 */
package com.miratra.svngitkit.core.error;

public class WrapperException extends GitKitException2 {
	public WrapperException(Throwable cause) {
		super(cause);
	}

	public WrapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
