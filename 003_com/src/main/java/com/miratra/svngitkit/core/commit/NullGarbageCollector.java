/*
 * Backs GarbageCollector.NONE: collect returns at once without touching the repository.
 */
package com.miratra.svngitkit.core.commit;

import java.io.File;

final class NullGarbageCollector implements GarbageCollector {
	@Override
	public void collect(String gitPath, File repoPath, long fileSizeLimit, long timeLimit, Counter counter) {

	}
}
