package org.tmatesoft.translator.applypatch;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ConsoleOutput;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.process.ProcessState;
import org.tmatesoft.translator.repository.Cancellable;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.Platform;

public class TranslatorContext implements Cancellable, ProcessEnvironment {

    private final ProcessState processState;
    private final CommandRegistry registry;

    public TranslatorContext(@NotNull ProcessState processState, @NotNull CommandRegistry registry) {
        this.processState = processState;
        this.registry = registry;
    }

    @NotNull
    @Override
    public Platform getContext() {
        return processState.getPlatform();
    }

    @NotNull
    @Override
    public ConsoleOutput getOutput() {
        return processState.getOutput();
    }

    @NotNull
    public ProcessState getProcessState() {
        return processState;
    }

    @Nullable
    public TranslatorCommand lookupCommand(@Nullable String name) {
        return registry.lookup(this, name);
    }

    @Override
    @SneakyThrows
    public void checkCancelled() {
        // Cancellation is signalled by the signal thread having started; once it starts, every
        // later check throws.
        final SignalThread context = getProcessState().getSignal();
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
