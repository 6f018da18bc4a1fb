package org.tmatesoft.translator.hook2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.a.o;
import com.miratra.svngitkit.core.b.i;

final class GcStrategy$1 implements GcStrategy {
    @Override
    public void run(@NotNull o cmd) {
        try {
            // gc.autoDetach=0 keeps "gc --auto" in the foreground, so the call returns only when
            // it is done.
            cmd.a(Arrays.asList("-c", "gc.autoDetach=0", "gc", "--auto"), null, null);
        } catch (i e) {
            GcRunner.logGcError(e);
        }
    }
}
