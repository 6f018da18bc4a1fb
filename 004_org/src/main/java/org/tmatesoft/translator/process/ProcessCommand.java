package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.undo.StackUndoLog;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base of all commands; each one starts with an empty StackUndoLog, which flush later unwinds.
 */
public abstract class ProcessCommand<Env extends ExecutionEnvironment, Args extends CommandArguments> {
    private final Env environment;
    private final Args arguments;
    /**
     * Replaceable through setUndoLog, so several commands can share one undo log.
     */
    protected UndoLog output;

    /**
     * Each command starts with its own empty StackUndoLog; commands share one only after
     * setUndoLog.
     */
    protected ProcessCommand(@NotNull Env environment, @NotNull Args arguments) {
        this.environment = environment;
        this.arguments = arguments;
        this.output = new StackUndoLog();
    }

    @NotNull
    public Env getEnvironment() {
        return environment;
    }

    @NotNull
    public Args getArguments() {
        return arguments;
    }

    @NotNull
    public Platform2 getContext() {
        return getEnvironment().getContext();
    }

    @NotNull
    protected GitRepositoryAccess getGitAccess() {
        return getContext().getGitAccess();
    }

    @NotNull
    public ConsolePrinter getLog() {
        return getEnvironment().getOutput();
    }

    public abstract void execute() throws TranslatorException;

    @NotNull
    public UndoLog getUndoLog() {
        return output;
    }

    /**
     * Pass a non-null log: getUndoLog returns it as is and flush calls undoAll on it.
     */
    public void setUndoLog(UndoLog output) {
        this.output = output;
    }

    /**
     * Runs every recorded undo step, so anything a command logged is reverted when this is called.
     */
    public void flush() throws TranslatorException {
        getUndoLog().undoAll();
    }
}
