/*
 * Gives every HookOptions callback an empty body, so callers can report progress and events
 * without checking for null.
 */
package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;

final class NoOpHookOptions implements HookOptions {
	@Override
	public void onProgress(long processsed, long total) {
	}

	@Override
	public void onChange(@NotNull MappingEvent event) {
	}

	@Override
	public void onComplete(@NotNull SkippedCommit commitEvent) {
	}

	@Override
	public void onFinish() {
	}
}
