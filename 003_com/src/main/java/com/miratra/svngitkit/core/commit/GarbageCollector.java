/*
 * Pluggable repository cleanup step; NONE does nothing and GIT_GC runs the external git gc and
 * prune commands.
 */
package com.miratra.svngitkit.core.commit;

import java.io.File;

public interface GarbageCollector {
	GarbageCollector NONE = new NullGarbageCollector();
	GarbageCollector GIT_GC = new GitGarbageCollector();

	void collect(
		String gitPath,
		File repoPath,
		long fileSizeLimit,
		long timeLimit,
		Counter counter);
}
