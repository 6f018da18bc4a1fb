package com.miratra.svngitkit.core.error;

import org.jetbrains.annotations.NotNull;

/**
 * A kit exception tagged with a non-null ErrorCode, which callers can branch on through getReason.
 */
public class GitKitException extends GitKitException2 {

	/**
	 * Shorthand for the cause-only constructor. The message comes from the cause.
	 */
	public static GitKitException wrap(@NotNull ErrorCode reason, Throwable cause) {
		return new GitKitException(reason, cause);
	}

	private final ErrorCode reason;

	public GitKitException(@NotNull ErrorCode reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public GitKitException(@NotNull ErrorCode reason, Throwable cause) {
		// The message is the cause's own message.
		super(cause);
		this.reason = reason;
	}

	public GitKitException(@NotNull ErrorCode reason, String message) {
		super(message);
		this.reason = reason;
	}

	/**
	 * Without a reason the code is UNKNOWN.
	 */
	public GitKitException(String message) {
		this(ErrorCode.UNKNOWN, message);
	}

	public GitKitException(String message, Throwable cause) {
		this(ErrorCode.UNKNOWN, message, cause);
	}

	/**
	 * Gets error reason.
	 *
	 * @return the UNKNOWN if the error reason code is unknown or no special code has been assigned, other codes - otherwise.
	 */
	@NotNull
	public ErrorCode getReason() {
		return reason;
	}

	@NotNull
	public ErrorCode getCode() {
		return getReason();
	}
}
