/*
 * Unchecked kit error that takes only a message, with no cause.
 */
package com.miratra.svngitkit.core.error;

public class PlainException extends GitKitException2 {
	public PlainException(String message) {
		super(message);
	}
}
