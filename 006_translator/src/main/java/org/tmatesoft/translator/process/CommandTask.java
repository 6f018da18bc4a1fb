package org.tmatesoft.translator.process;

import org.jetbrains.annotations.Nullable;

/**
 * The parsed arguments of one command, as the program hands them from parsing to execution.
 */
public interface CommandTask {

    /**
     * The command name, or null when the command line starts with an option (for example
     * "--version").
     */
    @Nullable
    String getCommand();
}
