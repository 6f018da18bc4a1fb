package com.miratra.svngitkit.core.error;

/**
 * Reasons returned by GitKitException.getReason. UNKNOWN applies when no specific code fits.
 */
public enum ErrorCode {
	/**
	 * Denotes an unknown reason why an exception was thrown.
	 */
	UNKNOWN,
	MAYBE_ISSUE4129,
	ISSUE4129,
	DETACHED_JOIN_CONSISTENCY_CHECK
}
