/*
 * Cleans a repository by running the given git executable twice inside repoPath, first gc and then
 * prune.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.File;
import java.util.Arrays;

final class GitGarbageCollector implements GarbageCollector {
	@Override
	public void collect(String gitPath, File repoPath, long fileSizeLimit, long timeLimit, Counter counter) {
		// Runs gc with reflog and rerere expiry set to zero, immediate pruning and aggressive
		// packing, in the foreground because autoDetach is off.
		CommandRunner.runIn(
			Arrays.asList(
				gitPath,
				"-c", "gc.autoDetach=0",
				"-c", "gc.reflogExpire=0",
				"-c", "gc.reflogExpireUnreachable=0",
				"-c", "gc.rerereresolved=0",
				"-c", "gc.rerereunresolved=0",
				"-c", "gc.pruneExpire=now",
				"-c", "gc.pruneExpire=now",
				"gc",
				"--prune",
				"--aggressive"
			),
			repoPath);

		// A second pass with the same settings prunes loose objects that are still unreachable
		// after gc.
		CommandRunner.runIn(
			Arrays.asList(
				gitPath,
				"-c", "gc.autoDetach=0",
				"-c", "gc.reflogExpire=0",
				"-c", "gc.reflogExpireUnreachable=0",
				"-c", "gc.rerereresolved=0",
				"-c", "gc.rerereunresolved=0",
				"-c", "gc.pruneExpire=now",
				"-c", "gc.pruneExpire=now",
				"prune"
			),
			repoPath);
	}
}
