/*
 * Execution environment for the translator commands, built from a Session and a command registry.
 * It exposes the session's platform context and console, looks up other commands by name, and
 * forwards setUp and tearDown to the session. checkCancelled turns a running signal thread into a
 * CancelledException.
 */
package org.tmatesoft.translator.applypatch;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ExecutionEnvironment;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.Session;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.Platform2;

public class TranslatorContext implements ConflictPolicy, ExecutionEnvironment {

    private final Session processState;
    private final CommandRegistry<TranslatorContext> registry;

    public TranslatorContext(@NotNull Session processState, @NotNull CommandRegistry<TranslatorContext> registry) {
        this.processState = processState;
        this.registry = registry;
    }

    @NotNull
    @Override
    public Platform2 getContext() {
        return processState.getContext();
    }

    @NotNull
    @Override
    public ConsolePrinter getOutput() {
        return processState.getOutput();
    }

    @NotNull
    public Session getProcessState() {
        return processState;
    }

    @Nullable
    public ProcessCommand<?, ?> lookupCommand(@Nullable String name) {
        // AbstractTranslatorCommand.runHandler uses this for detached runs and ignores a null
        // result.
        return registry.lookup(this, name);
    }

    @Override
    @SneakyThrows
    public void checkCancelled() {
        // A missing signal thread, or one that has not started running, means the operation
        // continues. Once it runs, every check throws, and @SneakyThrows lets the exception
        // propagate without a throws clause.
        final SignalThread context = getProcessState().getSignalThread();
        if (context != null && context.isStarted()) {
            throw new CancelledException("Operation cancelled.");
        }
    }

    @Override
    public void setUp() {
        processState.setUp();
    }

    @Override
    public void tearDown() {
        processState.tearDown();
    }
}
