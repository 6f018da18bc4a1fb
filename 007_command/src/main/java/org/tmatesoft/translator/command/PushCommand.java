package org.tmatesoft.translator.command;

import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.task.Task;

/**
 * Hidden command that pushes a repository's pending changes, either scheduling the work or running
 * it in place.
 */
public class PushCommand extends AbstractCommand {

    public static final org.tmatesoft.translator.process.CommandSpec COMMAND = new org.tmatesoft.translator.process.CommandSpecBuilder().name("push").visible(false).option(org.tmatesoft.translator.process.Option.TARGET).build();

    public static org.tmatesoft.translator.process.CommandDescriptor createDescriptor() {
        return org.tmatesoft.translator.process.CommandDescriptors.create(COMMAND, PushOptions.class, PushCommand.class);
    }

    public PushCommand(CommandContext context, PushOptions options) {
        super(context, options);
    }

    @Override
    protected void execute() throws org.tmatesoft.translator.util.TranslatorException {
        String sessionName;
        getOutput().reset();
        getOutput().newLine();
        org.tmatesoft.translator.repository.RepositoryLocation repository = RepositoryLocator.locate(((PushOptions) getOptions()).getTargetFile());
        org.tmatesoft.translator.settings.Settings config = repository.open(getEnvironment()).getSettings();
        org.tmatesoft.translator.queue.CommandQueue commandQueue = new org.tmatesoft.translator.queue.CommandQueue(
                config.getDirectory(), repository.getRoot(), getEnvironment(), (org.tmatesoft.translator.repository.RepositoryCallback) getCallback(), "push command");
        // Async mode only schedules through the queue and prints "Done." if the listener reports
        // completion. Otherwise it returns without further output.
        if (((PushOptions) getOptions()).isAsync()) {
            SyncProgress listener = new SyncProgress(this, true);
            sessionName = "Scheduling sync... ";
            getOutput().print(sessionName);
            commandQueue.run(listener);
            if (listener.isDone()) {
                getOutput().println("Done.", new Object[0]);
                return;
            }
            return;
        }
        // The synchronous path runs the push task itself on the queue, with non-async progress
        // reporting.
        commandQueue.run((Task) new org.tmatesoft.translator.queue.PushTask(new SyncProgress(this, false), config));
    }

    @Override
    public boolean isSilent() {
        return false;
    }
}
