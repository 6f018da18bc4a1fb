/*
 * Plain RuntimeException with the four standard constructors; it does not extend GitKitException2,
 * so GitKitException2.wrap wraps it in a generic GitKitException2.
 */
package com.miratra.svngitkit.core.error;

public class UncheckedKitException extends RuntimeException {

	public UncheckedKitException() {
		super();
	}

	public UncheckedKitException(String message) {
		super(message);
	}

	public UncheckedKitException(String message, Throwable cause) {
		super(message, cause);
	}

	public UncheckedKitException(Throwable cause) {
		super(cause);
	}

}
