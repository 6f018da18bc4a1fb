package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The "start &lt;directory&gt;" request a client sends after launching the daemon: the daemon opens
 * the sync queue of that repository, so it serves the repository from now on.
 */
public class StatusCommand extends ProcessCommand<CommandRequest, DaemonRequestArgs> {

    /**
     * The name must equal the request word the client sends after launching the daemon.
     */
    public static final CommandSpec START_COMMAND = new CommandSpecBuilder()
            .setName("start")
            .build();

    @NotNull
    public static CommandFactory<DaemonRequestArgs, CommandRequest, StatusCommand> createFactory() {
        return ReflectiveCommandFactory.of(START_COMMAND, DaemonRequestArgs.class, StatusCommand.class);
    }

    public StatusCommand(@NotNull CommandRequest request, @NotNull DaemonRequestArgs args) {
        super(request, args);
    }

    @Override
    public void execute() throws TranslatorException {
        Log2.getInstance().info("Running start command.");
        // A start request without a directory fails here, before any repository lookup.
        final File directory = getArguments().requireDirectory();
        final AbstractRepositoryConfigurator repository = RepositoryLocator.locateRepository(directory).createContext(getContext());
        // The returned queue is not used. The call is made for its side effect of opening the
        // repository's queue in the daemon.
        getEnvironment().getDaemon().getSyncQueue(repository.getRepositoryAccess());
    }
}
