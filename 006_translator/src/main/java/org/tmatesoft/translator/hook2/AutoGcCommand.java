/*
 * Asks git to collect garbage only when its own `gc --auto` thresholds are exceeded, with
 * auto-detach off so the call waits for completion; failures are logged through GcRunner and not
 * rethrown.
 */
package org.tmatesoft.translator.hook2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.tmatesoft.translator.chook.GcCommand;

final class AutoGcCommand implements GcCommand {
    @Override
    public void run(@NotNull GitExecutor cmd) {
        try {
            cmd.run(Arrays.asList("-c", "gc.autoDetach=0", "gc", "--auto"), null, null);
        } catch (GitKitException2 e) {
            GcRunner.logGcError(e);
        }
    }
}
