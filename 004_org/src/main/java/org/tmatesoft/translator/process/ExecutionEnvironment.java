/*
 * Supplies a command's platform context and console printer, with setUp and tearDown hooks.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.Platform2;

public interface ExecutionEnvironment {
    @NotNull
    Platform2 getContext();

    @NotNull
    ConsolePrinter getOutput();

    void setUp();

    void tearDown();
}
