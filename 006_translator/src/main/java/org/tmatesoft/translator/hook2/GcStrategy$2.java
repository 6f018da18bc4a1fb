package org.tmatesoft.translator.hook2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.a.o;
import com.miratra.svngitkit.core.b.i;

final class GcStrategy$2 implements GcStrategy {
    @Override
    public void run(@NotNull o cmd) {
        try {
            // A full gc run in the foreground; failures are only logged.
            cmd.a(Arrays.asList("-c", "gc.autoDetach=0", "gc"), null, null);
        } catch (i e) {
            GcRunner.logGcError(e);
        }
    }
}
