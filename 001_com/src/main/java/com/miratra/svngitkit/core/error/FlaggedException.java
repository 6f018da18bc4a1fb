/*
 * Unchecked kit error that carries one boolean flag next to the usual message or cause; each
 * constructor without a flag argument passes false.
 */
package com.miratra.svngitkit.core.error;

public class FlaggedException extends GitKitException2 {

	/**
	 * Fixed at construction and read through isFlag; it is true only when a constructor was given
	 * true.
	 */
	private final boolean flag;

	public FlaggedException() { this(false); }

	public FlaggedException(boolean flag) {
		super();
		this.flag = flag;
	}

	public FlaggedException(String message) { this(message, false); }

	public FlaggedException(String message, boolean flag) {
		super(message);
		this.flag = flag;
	}

	public FlaggedException(Throwable cause) { this(cause, false); }

	public FlaggedException(Throwable cause, boolean flag) {
		super(cause);
		this.flag = flag;
	}

	public boolean isFlag() {
		return flag;
	}
}
