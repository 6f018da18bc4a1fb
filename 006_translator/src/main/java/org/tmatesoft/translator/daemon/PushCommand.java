/*
 * Handles the daemon's "push" command, declared with the async option and built reflectively from
 * PushRequest and this class. It locates the repository from the request's directory and starts a
 * background sync through the object returned by createSync. Sync output is sent to the command's
 * output through an OutputForwarder.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class PushCommand extends Command<PushRequest> {

    /**
     * The spec names the command and allows the async option; createFactory pairs it with the
     * request and command classes.
     */
    public static final CommandSpec PUSH_COMMAND = new CommandSpecBuilder()
        .name("push")
        .option(CommandOption.ASYNC)
        .build();

    @NotNull
    public static CommandFactory<PushRequest, CommandRequest, PushCommand> createFactory() {
        return ReflectiveCommandFactory.of(PUSH_COMMAND, PushRequest.class, PushCommand.class);
    }

    public PushCommand(@NotNull CommandRequest command, @NotNull PushRequest request) {
        super(command, request);
    }

    @Override
    @NotNull
    protected RepositoryInfo findRepository() {
        // The repository is found from the directory in the request, not from the daemon's current
        // one.
        return RepositoryLocator.locateRepository(getRequest().getDirectory());
    }

    @Override
    public void execute() throws TranslatorException {
        final Logger2 logger = Logger2.getInstance();
        logger.debug("Running push command.");

        final RepositoryAccess access = getConfigurator().getRepositoryAccess();
        final OutputForwarder forwarder = new OutputForwarder(getOutput());

        // A background request uses the notify variant, which takes the forwarder as an output
        // handler. Otherwise the forwarder is wrapped in a DelegatingSyncListener and passed to
        // syncBackground.
        if (getRequest().isBackground()) {
            createSync(access).syncBackgroundAndNotify(forwarder);
        } else {
            final DelegatingSyncListener listener = new DelegatingSyncListener(forwarder);
            createSync(access).syncBackground((SyncListener) listener);
        }
    }

}
