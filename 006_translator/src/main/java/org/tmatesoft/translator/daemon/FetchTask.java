/*
 * Daemon-side handler for the fetch command. It declares a command named fetch that accepts the
 * ASYNC option and supplies a reflective factory that builds a FetchTask from CommandArgs and a
 * CommandRequest. The task runs the fetch against the repository at the given directory. Output
 * goes back to the request through an OutputForwarder, either as raw lines or as sync messages.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.message.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchTask extends Command<CommandArgs> {

    public static final CommandSpec FETCH_COMMAND_SPEC = new CommandSpecBuilder()
            .name("fetch")
            .option(CommandOption.ASYNC)
            .build();

    /**
     * The factory pairs the spec with the argument class and this task class.
     */
    @NotNull
    public static CommandFactory<CommandArgs, CommandRequest, FetchTask> createFactory() {
        return ReflectiveCommandFactory.of(FETCH_COMMAND_SPEC, CommandArgs.class, FetchTask.class);
    }

    public FetchTask(@NotNull CommandRequest output, @NotNull CommandArgs args) {
        super(output, args);
    }

    @Override
    @NotNull
    protected RepositoryInfo findRepository() {
        return RepositoryLocator.locateRepository(getArguments().getDirectory());
    }

    @Override
    public void execute() throws TranslatorException {
        Logger2.get().info("Running fetch command.");
        final RepositoryAccess repo = getConfigurator().getRepositoryAccess();
        final OutputForwarder out = new OutputForwarder(getOutput());
        // Raw mode hands the forwarder over directly; otherwise a DelegatingSyncListener wraps it,
        // so sync events reach the same request.
        if (getArguments().isRawOutput()) {
            createFetcher(repo).fetchRaw(out);
        } else {
            final DelegatingSyncListener listener = new DelegatingSyncListener(out);
            createFetcher(repo).fetch((SyncListener) listener);
        }
    }

}
