/*
 * Turns a parsed command line into a runnable command: getDescriptor describes it, acceptsOption
 * filters option names, parseArguments builds the typed Args, and createCommand pairs those Args
 * with an environment.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public interface CommandFactory<Args extends CommandArguments, Env extends ExecutionEnvironment, Cmd extends ProcessCommand<Env, Args>> {
    @NotNull
    CommandSpec getDescriptor();

    boolean acceptsOption(@Nullable String option);

    @NotNull
    Args parseArguments(@NotNull ParsedCommandLine input) throws TranslatorException;

    @NotNull
    Cmd createCommand(@NotNull Env environment, @NotNull Args arguments) throws TranslatorException;
}
