/*
 * Unchecked kit error built from a message, a cause or both; ConfigHandle.load throws it for any
 * failure while reading settings.
 */
package com.miratra.svngitkit.core.error;

public class PatternException extends GitKitException2 {
	public PatternException(String message) {
		super(message);
	}

	public PatternException(Throwable cause) {
		super(cause);
	}

	public PatternException(String message, Throwable cause) {
		super(message, cause);
	}
}
