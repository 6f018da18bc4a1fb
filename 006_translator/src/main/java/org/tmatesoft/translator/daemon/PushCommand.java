package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.CommandCategory;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandDescriptorBuilder;
import org.tmatesoft.translator.process.CommandFactories;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The "push" command, which hands work to the repository's sync service as a background push.
 */
public class PushCommand extends Command<PushRequest> {

    public static final CommandDescriptor PUSH_COMMAND = new CommandDescriptorBuilder()
        .name("push")
        .category(CommandCategory.REPOSITORY)
        .build();

    @NotNull
    public static CommandFactory<PushRequest, CommandRequest, PushCommand> createFactory() {
        return CommandFactories.create(PUSH_COMMAND, PushRequest.class, PushCommand.class);
    }

    public PushCommand(@NotNull CommandRequest command, @NotNull PushRequest request) {
        super(command, request);
    }

    @Override
    @NotNull
    protected RepositoryInfo getRepositoryInfo() {
        return RepositoryLocator.locateRepository(getRequest().getDirectory());
    }

    @Override
    public void execute() throws TranslatorException {
        final Logger2 logger = Logger2.getInstance();
        logger.debug("Running push command.");

        final RepositoryAccess access = getContext().getRepositoryAccess();
        final OutputForwarder forwarder = new OutputForwarder(getOutput());

        // Background mode returns at once after queueing the push; otherwise the call waits for
        // the push and streams progress back through the forwarder.
        if (getRequest().isBackground()) {
            createSync(access).syncBackgroundAndNotify(forwarder);
        } else {
            final DelegatingSyncListener listener = new DelegatingSyncListener(forwarder);
            createSync(access).syncBackground((SyncListener) listener);
        }
    }

}
