/*
 * Typed arguments of one command, exposing a command name that may be null.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.Nullable;

public interface CommandArguments {
    @Nullable
    String getCommandName();
}
