/*
 * Holds the per-task state that a command shares with its repository tasks. It passes platform,
 * log, start and stop on to the daemon config, and creates help steps through the step factory.
 * Its cleanup method serves as the cancellation check, and it owns one rollback stack for the
 * task's changes.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.CommandContext;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.rollback.RollbackStack;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class TaskContext implements RepositoryCleaner, CommandContext {

    private final DaemonConfig processContext;
    private final StepFactory factory;
    /**
     * Each context gets its own stack, so changes from different tasks are kept apart.
     */
    private final Rollback rollback = new RollbackStack();

    public TaskContext(DaemonConfig processContext, StepFactory factory) {
        this.processContext = processContext;
        this.factory = factory;
    }

    @Override
    public PlatformSupport getContext() {
        return processContext.getContext();
    }

    @Override
    public ConsolePrinter getLog() {
        return processContext.getLog();
    }

    public DaemonConfig getProcessContext() {
        return processContext;
    }

    public Step createStep(String key) {
        return factory.createStep(this, key);
    }

    @Override
    public void cleanup() {
        // Throws "Operation cancelled." once the cancel hook reports finished; with a null hook
        // nothing is thrown. Runtime exceptions pass unchanged, and any other Throwable is
        // rethrown unchecked, because cleanup declares no exceptions.
        try {
            WaitingThread cancelHook = getProcessContext().getCancelHook();
            if (cancelHook != null && cancelHook.isFinished()) {
                throw new FormattedException("Operation cancelled.");
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void start() {
        processContext.start();
    }

    @Override
    public void stop() {
        processContext.stop();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The changes made by the task, undone on failure.
     */
    public Rollback getRollback() {
        return rollback;
    }

    public boolean isUndoable() {
        // Reports whether the rollback stack has pending changes, which undo then rolls back.
        return rollback.hasPending();
    }

    public void undo() throws TranslatorException {
        rollback.rollback();
    }
}
