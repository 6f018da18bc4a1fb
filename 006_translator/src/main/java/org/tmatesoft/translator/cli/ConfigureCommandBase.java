/*
 * Base class for configure-style commands: execute() is final and either runs the help hook for
 * the command or, after turning off console logging, calls the subclass's run(). All remaining
 * members are accessors that return the same context-held objects under several names: messages,
 * platform config, the context as ConflictPolicy, and the context's undo log.
 */
package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.undo.UndoLog;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.AbstractProcess;
import org.tmatesoft.translator.process.ReportMessages;

public abstract class ConfigureCommandBase<Args extends CommandParser> extends AbstractProcess<ConfigureContext, Args> {

    protected ConfigureCommandBase(@NotNull ConfigureContext ownerContext, @NotNull Args args) {
        super(ownerContext, args);
    }

    /**
     * When the help flag is set, run() is never called; otherwise console output from Logger2 is
     * disabled first, so that run() reports only through ReportMessages.
     */
    @Override
    public final void execute() throws TranslatorException {
        final CommandParser args = getArgs();

        if (args.hasHelp()) {
            // only invoke the hook
            runHooks();
        } else {
            Logger2.getInstance().disableConsoleOutput();
            run();
        }
    }

    protected abstract void run() throws TranslatorException;

    /**
     * Looks up a help hook by the command name. A missing hook does nothing, and any Throwable
     * from it is logged rather than propagated, so asking for help never fails the command.
     */
    private void runHooks() {
        final ConfigureContext context = getContext();

        HelpCommand hook = context.findHook(getArgs().getCommandName());
        if (hook != null) {
            try {
                hook.execute();
            } catch (Throwable error) {
                Logger2.getInstance().error(error);
            }
        }
    }

    /**
     * False exactly when the help flag is present, which is also the case in which execute() skips
     * run().
     */
    public boolean isEnabled() {
        final CommandParser args = getArgs();
        return !args.hasHelp();
    }

    /**
     * The console output of the program session.
     */
    @NotNull
    protected ReportMessages getConsole() {
        return getContext().getMessages();
    }

    @NotNull
    protected ReportMessages getOutput() {
        return getConsole();
    }

    protected ReportMessages getMessages() {
        return getConsole();
    }

    @NotNull
    protected ReportMessages getReporter() {
        return getConsole();
    }

    @NotNull
    protected ReportMessages output() {
        return getConsole();
    }

    /**
     * The platform settings of the program session.
     */
    @NotNull
    protected Config2 getEnvironment() {
        return getContext().getConfig();
    }

    @NotNull
    protected Config2 getConfig() {
        return getEnvironment();
    }

    @NotNull
    protected Config2 session() {
        return getEnvironment();
    }

    @NotNull
    protected Config2 getRegistry() {
        return getEnvironment();
    }

    /**
     * The cancellation check of the program session.
     */
    @NotNull
    protected ConflictPolicy getMonitor() {
        // The context itself serves as the ConflictPolicy, so the monitor and task() return the
        // same object as getContext().
        return getContext();
    }

    @NotNull
    protected ConflictPolicy task() {
        return getMonitor();
    }

    /**
     * The undo log of the running command (held by the context).
     */
    @NotNull
    protected UndoLog getUndoLog() {
        return getContext().getUndoLog();
    }

    @NotNull
    protected UndoLog undoLog() {
        return getUndoLog();
    }

    @NotNull
    protected UndoLog getUndoStack() {
        return getUndoLog();
    }

    @NotNull
    protected UndoLog undoTask() {
        return getUndoLog();
    }
}
