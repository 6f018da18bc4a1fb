/*
 * Getter-only view of a parsed command line: an optional command name, the argument list, input
 * text and an optional property map.
 */
package org.tmatesoft.translator.process;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ParsedCommandLine {
    @Nullable
    String getCommandName();

    @NotNull
    List<String> getArguments();

    @NotNull
    String getInput();

    @Nullable
    Map<String, String> getSystemProperties();
}
