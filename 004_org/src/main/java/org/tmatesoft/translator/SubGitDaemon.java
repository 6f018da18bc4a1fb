/*
 * Long-running daemon that serves translator requests for one Subversion repository. main parses
 * the command line into a DaemonContext, and execute passes it to runDaemon. runDaemon loads the
 * repository settings, sets up console and file logging, registers the daemon pid file and starts
 * a DaemonServer with the handlers registered in initialize. The static option definitions are
 * shared with DaemonContext, which looks options up in the options list.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.SyncHelper;
import org.tmatesoft.translator.license.TranslatorLogger;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.daemon.DaemonServer;
import org.tmatesoft.translator.daemon.FetchTask;
import org.tmatesoft.translator.daemon.ImportCommand;
import org.tmatesoft.translator.daemon.PingCommand;
import org.tmatesoft.translator.daemon.PostReceiveVersionCheck;
import org.tmatesoft.translator.daemon.PreCommitHook;
import org.tmatesoft.translator.daemon.PreReceiveHook;
import org.tmatesoft.translator.daemon.PushCommand;
import org.tmatesoft.translator.daemon.StatusCommand;
import org.tmatesoft.translator.daemon.StopCommand;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.process.CommandLineTool;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitDaemon extends CommandLineTool {

    static {
        // SVNKit access for file, svn and http/https repository URLs is set up, then the
        // repository cache, once when the class loads.
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();

        SyncHelper.configureRepositoryCache();
        SyncHelper.resetCaches();
        // The licence classes log and build their errors through the installed LicenseLogger.
        TranslatorLogger.install();
    }

    /**
     * The only options DaemonContext accepts. Each one is also the key passed to hasOption and
     * getOptionValue.
     */
    public static final CommandOption svnOption = CommandOption.create("svn", null, true);
    public static final CommandOption limitOption = CommandOption.create("limit", null, true);
    public static final CommandOption sharedDaemonOption = CommandOption.create("shared-daemon", null, true);

    /**
     * A fixed-size list from Arrays.asList, which DaemonContext.lookupOption searches.
     */
    static final List<CommandOption> options = Arrays.asList(svnOption, limitOption, sharedDaemonOption);


    public static void main(String[] args) {
        // Only a non-zero code from runSafely ends the process here.
        exitOnFailure(new SubGitDaemon().runSafely(args));
    }

    /**
     * Only a failed start closes the log and exits with its code: on success the server thread
     * keeps the process alive.
     */
    static void exitOnFailure(int rc) {
        if (rc != 0) {
            Log2.get().close();
            exit(rc);
        }
    }

    private CommandRegistry<CommandRequest> commandHandlers;

    @Override
    protected void initialize() {

        // Every request type the daemon can serve must be registered here, or DaemonServer
        // receives no handler for it. The names are those the clients send: start, shutdown,
        // fetch, post-receive, test, pre-receive, start-shared-daemon, push and pre-commit.
        commandHandlers = new CommandRegistry<CommandRequest>();
        commandHandlers.register(StatusCommand.createFactory());
        commandHandlers.register(StopCommand.createFactory());
        commandHandlers.register(FetchTask.createFactory());
        commandHandlers.register(PostReceiveVersionCheck.create());
        commandHandlers.register(PingCommand.createFactory());
        commandHandlers.register(PreReceiveHook.createHookConfig());
        commandHandlers.register(ImportCommand.createFactory());
        commandHandlers.register(PushCommand.createFactory());
        commandHandlers.register(PreCommitHook.descriptor());
    }

    @NotNull
    protected DaemonContext applySystemProperties(@NotNull CommandLineParser cmdLine) throws TranslatorException {
        return new DaemonContext(cmdLine);
    }

    /**
     * Loads the repository settings, sets up logging, records the pid file, then starts serving
     * requests in the daemon thread; the pid file must be written before the deadline.
     */
    protected int runDaemon(@NotNull DaemonContext args) throws TranslatorException {
        // Command-line system properties are applied before the repository is located and its
        // settings are loaded.
        getContext().configure(args.getArguments().getSystemProperties());

        final File repositoryDir = args.getRepositoryDir();
        // The absolute --svn directory is resolved to the repository and its settings. A failure
        // here throws out of runDaemon before any logging or pid file is set up.
        final RepositoryInfo locator = RepositoryLocator.locateRepository(repositoryDir);
        final SvnGitSettings launchConfig = SettingsLoader.loadFromSource(locator);

        final String prefix = "daemon";
        final Level level = launchConfig.getLogLevel();

        // Console logging is on only in debug mode. The file log, under the configured logs
        // directory, always uses the level from the settings.
        Log2.setupConsole(prefix, args.isDebug() ? level : null);
        Log2.setupFile(prefix, launchConfig.getLogsDirectory(), level, true, true);
        Log2.get().logStartup();

        // The pid file is registered, with the daemon options bound to this repository directory,
        // before serving starts.
        getContext().register(locator.getDaemonPidFile(), launchConfig.getDaemon().forRepository(repositoryDir));

        // The deadline is computed at this point. Without --limit it is ten minutes from this
        // call, not from parsing.
        serveRequests(launchConfig.getDaemon(), args.getDeadline());

        return 0;
    }

    protected void serveRequests(DaemonOptions daemonOptions, long deadline) throws TranslatorException {
        // Builds a new server from the session, the daemon options, the shared handler registry
        // and the deadline, and starts it. SubGitSharedDaemon reuses this with its own options.
        new DaemonServer(getSession(), daemonOptions, commandHandlers, deadline, false).start();
    }

    @Override
    protected void reportParseFailure(@NotNull Throwable error, @NotNull CommandLineParser cmdLine) {
        // A parse failure prints two lines: first the command line, then the error message. It is
        // also logged with the full throwable.
        getLog().printError("Failed to parse command line %s", cmdLine);
        String message = ConsolePrinter.getErrorMessage(error);
        getLog().printError(message);
        Log2.get().error(error, "Failed to parse command line %s", cmdLine);
    }

    protected void reportDaemonError(@NotNull Throwable error, @NotNull DaemonContext args) {
        // Runtime failures follow the same pattern, and the console line names the repository
        // directory.
        getLog().printError("Unexpected error occurred for daemon assigned to svn repository '%s'", args.getRepositoryDir());
        String message = ConsolePrinter.getErrorMessage(error);
        getLog().printError(message);
        Log2.get().error(error, "Failed to run daemon");
    }

    @Override
    protected int execute(@NotNull CommandArguments args) throws TranslatorException {
        // The cast relies on the arguments being the DaemonContext that parseCommand returns.
        return runDaemon((DaemonContext) args);
    }

    @Override
    protected void reportExecuteFailure(@NotNull Throwable error, @NotNull CommandArguments args) {
        reportDaemonError(error, (DaemonContext) args);
    }

    @Override
    @NotNull
    protected CommandArguments parseCommand(@NotNull CommandLineParser cmdLine) throws TranslatorException {
        return applySystemProperties(cmdLine);
    }
}
