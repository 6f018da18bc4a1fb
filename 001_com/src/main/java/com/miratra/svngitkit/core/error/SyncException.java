/*
 * Unchecked kit error built from a message or from a GitCommandException cause, whose message it
 * takes.
 */
package com.miratra.svngitkit.core.error;

public class SyncException extends GitKitException2 {
	public SyncException(String message) {
		super(message);
	}

	public SyncException(GitCommandException cause) {
		super(cause);
	}
}
