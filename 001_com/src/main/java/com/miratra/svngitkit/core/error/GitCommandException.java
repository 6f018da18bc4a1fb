/*
 * Unchecked kit error carrying an int code with its message; SyncException accepts one as its
 * cause.
 */
package com.miratra.svngitkit.core.error;

public class GitCommandException extends GitKitException2 {

	/**
	 * Set once by a constructor with no range check, so any int is stored as given.
	 */
	private final int code;

	public GitCommandException(int code, String message) {
		super(message);
		this.code = code;
	}

	public GitCommandException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
