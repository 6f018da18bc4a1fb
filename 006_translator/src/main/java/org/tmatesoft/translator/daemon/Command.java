package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.ProcessCommand;

/**
 * Base of the daemon's repository requests (fetch, push): the request names a repository, whose
 * context is opened on the daemon's platform and whose sync queue runs the work. Lines written to
 * the output reach the client while the request runs.
 */
public abstract class Command<A extends CommandArguments> extends ProcessCommand<CommandRequest, A> {

    /**
     * Null until getConfigurator first runs; then kept for the rest of the request.
     */
    private AbstractRepositoryConfigurator configurator;

    protected Command(@NotNull CommandRequest request, @NotNull A arguments) {
        super(request, arguments);
    }

    /**
     * The layout of the repository the request names.
     */
    @NotNull
    protected abstract RepositoryInfo findRepository();

    /**
     * The repository's context on the daemon's platform; opened once per request.
     */
    @NotNull
    protected AbstractRepositoryConfigurator getConfigurator() {
        // Opened lazily and kept, so findRepository and createContext run at most once per command
        // object, on the first call.
        if (configurator == null) {
            configurator = findRepository().createContext(getContext());
        }
        return configurator;
    }

    @NotNull
    public CommandRequest getOutput() {
        // The request is both the command's environment and the channel its output goes to.
        return getEnvironment();
    }

    @NotNull
    public A getRequest() {
        return getArguments();
    }

    /**
     * The daemon's sync queue of the repository, created on first use.
     */
    @NotNull
    protected DaemonSession createFetcher(@NotNull RepositoryAccess repository) {
        // Fetch and sync of one repository get the same daemon queue, so their tasks run one after
        // the other.
        return getEnvironment().getDaemon().getSyncQueue(repository);
    }

    @NotNull
    protected DaemonSession createSync(@NotNull RepositoryAccess repository) {
        return createFetcher(repository);
    }

    /**
     * The repository the request is bound to (the in-process daemon jobs of daemon.job; a job that
     * runs outside any repository answers null).
     */
    @Nullable
    public RepositoryInfo getTarget() {
        // Never null here, since findRepository never answers null; the nullable return leaves
        // room for commands that answer null.
        return findRepository();
    }
}
