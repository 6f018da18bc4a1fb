/*
 * A GitKitException2 subclass built from a message or from a cause; the cause-only form takes the
 * cause's message as its own.
 */
package com.miratra.svngitkit.core.error;

public class ChecksumException extends GitKitException2 {
	public ChecksumException(String message) {
		super(message);
	}

	public ChecksumException(Throwable cause) {
		super(cause);
	}
}
