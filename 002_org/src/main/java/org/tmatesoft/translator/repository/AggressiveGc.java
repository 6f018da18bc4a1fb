/*
 * Runs two Git commands in the given repository: an aggressive gc with prune, then a standalone
 * prune. Both get the same per-command settings, which keep gc from detaching to the background
 * and make reflog, rerere and prune expiry immediate, so no grace period protects old entries or
 * loose objects.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Runs aggressive Git garbage collection with immediate expiry of reflogs,
 * rerere records and unreachable objects, followed by a prune.
 */
final class AggressiveGc implements GcCommand {
    @Override
    public void run(String gitPath, File gitDir) {
        CommandRunner.runIn(
                Arrays.asList(gitPath, "-c", "gc.autoDetach=0", "-c", "gc.reflogExpire=0",
                        "-c", "gc.reflogExpireUnreachable=0", "-c", "gc.rerereresolved=0", "-c",
                        "gc.rerereunresolved=0", "-c", "gc.pruneExpire=now", "gc", "--prune",
                        "--aggressive"), gitDir);

        CommandRunner.runIn(
                Arrays.asList(gitPath, "-c", "gc.autoDetach=0", "-c", "gc.reflogExpire=0",
                        "-c", "gc.reflogExpireUnreachable=0", "-c", "gc.rerereresolved=0", "-c",
                        "gc.rerereunresolved=0", "-c", "gc.pruneExpire=now", "prune"), gitDir);

    }
}
