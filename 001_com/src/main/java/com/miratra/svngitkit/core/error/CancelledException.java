/*
 * Signals a cancelled operation; GitKitException2.wrap creates one for any SVNCancelException it
 * is given.
 */
package com.miratra.svngitkit.core.error;

public class CancelledException extends GitKitException2 {
	public CancelledException() {
		super();
	}

	public CancelledException(String message) {
		super(message);
	}

	public CancelledException(Throwable cause) {
		super(cause);
	}
}
