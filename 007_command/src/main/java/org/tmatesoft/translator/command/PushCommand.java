/*
 * Runs the "push" command: it prints the version, opens the repository named by the target file,
 * and queues a push through a DaemonClient built for the repository and its root directory. With
 * the async option a MessageHandler listens, and "Done." is printed only when its execute returns
 * true. Without it, progress is reported through a SyncProgressReporter that wraps a
 * MessageHandler. The context must also be a RepositoryCleaner, or the cast throws
 * ClassCastException.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.daemon.SyncProgressReporter;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.sync.SyncListener;

public class PushCommand extends CommandBase {

    public static final org.tmatesoft.translator.process.Command COMMAND = new org.tmatesoft.translator.process.CommandDefinitionBuilder().name("push").setEnabled(false).option(org.tmatesoft.translator.process.CommandOption.ASYNC).build();

    public static org.tmatesoft.translator.process.ProcessFactory createDescriptor() {
        return org.tmatesoft.translator.process.ProcessFactory.create(COMMAND, PushOptions.class, PushCommand.class);
    }

    public PushCommand(TaskContext context, PushOptions options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws org.tmatesoft.translator.util.TranslatorException {
        getLog().printVersion();
        getLog().newLine();
        org.tmatesoft.translator.repository.RepositoryLocation repository = RepositoryOpener.open(((PushOptions) getCommand()).getTargetFile());
        org.tmatesoft.translator.config.RepositoryConfig config = repository.openRepository(getEnvironment()).getRepositoryModel();
        DaemonClient commandQueue = new DaemonClient(
                config.getRepoDir(), repository.getRootDir(), getEnvironment(), (RepositoryCleaner) getContext(), "push command");
        if (((PushOptions) getCommand()).isAsync()) {
            MessageHandler listener = new MessageHandler(this, true);
            getLog().print("Scheduling sync... ");
            commandQueue.push(listener);
            if (listener.execute()) {
                getLog().println("Done.", new Object[0]);
                return;
            }
            // When execute returns false nothing more is printed after "Scheduling sync... ".
            return;
        }
        commandQueue.push((SyncListener) new SyncProgressReporter(new MessageHandler(this, false), config));
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
