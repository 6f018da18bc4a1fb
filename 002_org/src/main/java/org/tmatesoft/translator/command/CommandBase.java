/*
 * Base for command runners: execute runs either the command's own work or, when the parsed options
 * ask for help, a step looked up by the command name. Typed getters expose the one shared task
 * context under several names.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandExecution;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class CommandBase<C extends AbstractCommand> extends CommandExecution {

    protected CommandBase(TaskContext context, AbstractCommand command) {
        super(context, command);
    }

    @Override
    public final void execute() throws TranslatorException {
        if (((AbstractCommand) getCommand()).hasHelp()) {
            runHook();
        } else {
            doExecute();
        }
    }

    protected abstract void doExecute() throws TranslatorException;

    /**
     * The step comes from the context's step factory, keyed by command name. A missing step does
     * nothing, and any failure of the step is logged and not rethrown, so the help path never
     * fails the command.
     */
    private void runHook() {
        Step step = ((TaskContext) getContext()).createStep(((AbstractCommand) getCommand()).commandName());
        if (step != null) {
            try {
                step.execute();
            } catch (Throwable t) {
                Log.getInstance().logException(t);
            }
        }
    }

    /**
     * False exactly when execute takes the help path instead of doExecute.
     */
    public boolean isActive() {
        return !((AbstractCommand) getCommand()).hasHelp();
    }

    /**
     * The parsed options of this command.
     */
    @SuppressWarnings("unchecked")
    @Override
    public C getCommand() {
        return (C) super.getCommand();
    }

    // The names under which the commands ask for the same collaborators.

    public C getOptions() {
        return getCommand();
    }

    public ConsolePrinter getPrinter() {
        return getLog();
    }

    public PlatformSupport getSettings() {
        return getEnvironment();
    }

    /**
     * Casts the context passed to the constructor, so subclasses must be built with a TaskContext,
     * as ConfigureCommand and VersionCommand are.
     */
    public TaskContext getTaskContext() {
        return (TaskContext) getContext();
    }

    /**
     * The cancellation check of the running task.
     */
    public RepositoryCleaner getCleaner() {
        return getTaskContext();
    }

    /**
     * Returns the same object as getCleaner and getTaskContext.
     */
    public RepositoryCleaner getCallback() {
        return getTaskContext();
    }
}
