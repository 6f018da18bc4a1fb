/*
 * Runs the shutdown command: it opens the repository at the given path and asks it to stop its
 * process, with an interactive ShutdownListener printing each stage. The force flag goes both to
 * the listener, which then announces forcing on timeout, and to the repository's shutdown call.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.util.TranslatorException;

public class ShutdownTask extends CommandBase {

    /**
     * 30 * 1000 = 30,000 ms, the wait handed to repository.shutdown.
     */
    private static final long TIMEOUT_MS = 30*1000;    // in ms

    public static final Command SHUTDOWN_GOAL = new CommandDefinitionBuilder()
            .setName("shutdown")
            .addOption(ShutdownOptions.FORCE_OPTION)
            .build();

    /**
     * Binds the goal definition to its options class and this task class.
     */
    public static ProcessFactory createGoal() {
        return ProcessFactory.create(SHUTDOWN_GOAL, ShutdownOptions.class, ShutdownTask.class);
    }

    public ShutdownTask(TaskContext context, ShutdownOptions options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        final AbstractRepository repository = RepositoryOpener.open(((ShutdownOptions) getOptions()).getFile()).open(getContext());
        final ShutdownListener listener = new ShutdownListener(getPrinter(), ((ShutdownOptions) getOptions()).isForce(), true);
        // The task callback is passed on as the RepositoryCleaner for the shutdown.
        repository.shutdown(((ShutdownOptions) getOptions()).isForce(), TIMEOUT_MS, listener, (RepositoryCleaner) getCallback());
    }
}
