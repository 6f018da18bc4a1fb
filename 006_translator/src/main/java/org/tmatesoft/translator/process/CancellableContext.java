package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.Config2;

/**
 * What a command sees of the program session: the platform settings, the console output and the
 * scope of a running operation, which a cancellation waits for.
 */
public interface CancellableContext {

    @NotNull
    Config2 getConfig();

    @NotNull
    ReportMessages getMessages();

    /**
     * Opens the scope that a cancellation waits for. endOperation closes it.
     */
    void beginOperation();

    void endOperation();
}
