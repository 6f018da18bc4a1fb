/*
 * Runs a plain `git gc` with the repository's own expiry settings and auto-detach off, so it
 * finishes before returning; a GitKitException2 is logged through GcRunner and swallowed.
 */
package org.tmatesoft.translator.hook2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.tmatesoft.translator.chook.GcCommand;

final class FullGcCommand implements GcCommand {
    @Override
    public void run(@NotNull GitExecutor cmd) {
        try {
            cmd.run(Arrays.asList("-c", "gc.autoDetach=0", "gc"), null, null);
        } catch (GitKitException2 e) {
            GcRunner.logGcError(e);
        }
    }
}
