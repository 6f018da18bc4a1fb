package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.undo.StackUndoLog;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.util.TranslatorException;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.process.CancellableContext;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.CancelledException;

/**
 * Adapts a DaemonConfig for configure commands. Config, messages and the operation scope all
 * delegate to the session, and hooks come from the factory.
 */
public class ConfigureContext implements ConflictPolicy, CancellableContext {

    private final ProcessEnvironment session;

    private final HelpCommandFactory factory;

    /**
     * Records what the running command changed, so that a failed command can be rolled back.
     */
    private final UndoLog undoLog = new StackUndoLog();

    public ConfigureContext(@NotNull ProcessEnvironment session, @NotNull HelpCommandFactory hooks) {
        this.session = session;
        this.factory = hooks;
    }

    @NotNull
    @Override
    public Config2 getConfig() {
        return session.getConfig();
    }

    @NotNull
    @Override
    public ReportMessages getMessages() {
        return session.getMessages();
    }

    @NotNull
    public ProcessEnvironment getSession() {
        return session;
    }

    @Nullable
    public HelpCommand findHook(@Nullable String hookName) {
        // May return null when the factory has no hook for the name. A null name is passed
        // straight through to the factory.
        return this.factory.createFromArgs(this, hookName);
    }

    @Override
    @SneakyThrows
    public void checkCancelled() {
        // No canceller means the operation cannot be cancelled. @SneakyThrows lets the checked
        // cancellation exception escape a method that declares no throws clause.
        CancelMonitor canceller = this.getSession().getCanceller();
        if (canceller != null && canceller.isCancelled()) {
            throw new CancelledException("Operation cancelled.");
        }

    }

    @Override
    public void beginOperation() {
        session.beginOperation();
    }

    @Override
    public void endOperation() {
        session.endOperation();
    }

    @NotNull
    public UndoLog getUndoLog() {
        return undoLog;
    }

    /**
     * True when the running command recorded changes that undo() can revert.
     */
    public boolean canUndo() {
        return undoLog.hasPending();
    }

    public void undo() throws TranslatorException {
        undoLog.undoAll();
    }

    /**
     * The console, under the name the shared daemon tasks ask for it.
     */
    @NotNull
    public ReportMessages getProcessName() {
        return getMessages();
    }

    /**
     * The platform, under the name the shared daemon tasks ask for it.
     */
    @NotNull
    public Config2 getDaemonConfig() {
        return getConfig();
    }
}
