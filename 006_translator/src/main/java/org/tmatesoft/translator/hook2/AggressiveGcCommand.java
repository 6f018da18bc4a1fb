/*
 * Runs the most thorough collection pass: first `git gc --prune --aggressive`, then a separate
 * `git prune`, both with the same `-c` config overrides.
 */
package org.tmatesoft.translator.hook2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.tmatesoft.translator.chook.GcCommand;

final class AggressiveGcCommand implements GcCommand {
    @Override
    public void run(@NotNull GitExecutor cmd) {
        try {
            // gc.autoDetach=0 keeps git in the foreground, so the call returns only after
            // collection finishes. Reflog and rerere expiry are set to 0 and prune expiry to now,
            // so unreachable objects are pruned regardless of age.
            cmd.run(
                Arrays.asList(
                    "-c", "gc.autoDetach=0",
                    "-c", "gc.reflogExpire=0",
                    "-c", "gc.reflogExpireUnreachable=0",
                    "-c", "gc.rerereresolved=0",
                    "-c", "gc.rerereunresolved=0",
                    "-c", "gc.pruneExpire=now",
                    "gc", "--prune", "--aggressive"
                ),
                null,
                null
            );
            // Both runs share one try block, so a failure in gc skips this prune and is only
            // logged.
            cmd.run(
                Arrays.asList(
                    "-c", "gc.autoDetach=0",
                    "-c", "gc.reflogExpire=0",
                    "-c", "gc.reflogExpireUnreachable=0",
                    "-c", "gc.rerereresolved=0",
                    "-c", "gc.rerereunresolved=0",
                    "-c", "gc.pruneExpire=now",
                    "prune"
                ),
                null,
                null
            );
        } catch (GitKitException2 e) {
            GcRunner.logGcError(e);
        }
    }
}
