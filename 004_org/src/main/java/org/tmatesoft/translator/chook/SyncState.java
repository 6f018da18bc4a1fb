package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SyncState {

	public static final String RECOVERY_FAILED_PREFIX = "\n" +
			"Automatic recovery from the out of sync state has failed:\n" +
			"\n";
	public static final String RESOLVED_PREFIX = "" +
			"Conflict has been resolved:\n" +
			"\n";

	/**
	 * The empty state has neither flag, as of("") gives. equals compares only the text, so both are
	 * equal.
	 */
	public static final SyncState EMPTY = new SyncState("", false, false);

	@NotNull
	public static SyncState of(@Nullable String text) {
		if (text == null) {
			text = "";
		}

		// Flags are derived from the markers appearing anywhere in the text, not only at its
		// start; a stored text that begins with the recovery marker has lost its leading newline.
		final boolean recoveryFailed = text.contains(RECOVERY_FAILED_PREFIX) || text.startsWith(RECOVERY_FAILED_PREFIX.trim());
		final boolean resolved = text.contains(RESOLVED_PREFIX);
		return new SyncState(text, recoveryFailed, resolved);
	}

	@NotNull
	private final String text;
	private final boolean recoveryFailed;
	private final boolean resolved;

	public SyncState(@NotNull String text, boolean recoveryFailed, boolean resolved) {
		// The text is trimmed, so the leading newline of RECOVERY_FAILED_PREFIX is lost when it
		// starts the text; of() therefore also accepts the trimmed marker at the start.
		this.text = text.trim();
		this.recoveryFailed = recoveryFailed;
		this.resolved = resolved;
	}

	@NotNull
	public String getText() {
		return text;
	}

	public boolean isRecoveryFailed() {
		return recoveryFailed;
	}

	public boolean isResolved() {
		return resolved;
	}

	@NotNull
	public SyncState append(String message) {
		return SyncState.of(text + "\n" + message);
	}

	public boolean isEmpty() {
		return "".equals(text);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SyncState syncState = (SyncState) o;

		if (!text.equals(syncState.text)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}

}
