package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;

public interface HookOptions {
	/**
	 * One shared instance whose callbacks do nothing, for callers that need no progress reports.
	 */
	HookOptions NO_OP = new NoOpHookOptions();

	/**
	 * The options used where a caller passes none (TranslationLocation, NoteMappingStore,
	 * RepositorySync): the shared no-op instance.
	 */
	HookOptions DEFAULT = NO_OP;

	void onProgress(long processsed, long total);
	void onChange(@NotNull MappingEvent event);
	void onComplete(@NotNull SkippedCommit commitEvent);
	void onFinish();
}
