/*
 * Entry point of the main command-line tool. It registers the subcommands, parses the command name
 * and options into ToolArguments, runs the matching command and sends any failure to a reporter
 * chosen by exception type. Control runs from runMain into runSafely, then to parseCommand and
 * execute. Before the command runs, logging is set up from the repository's launch configuration.
 * The handlers registry and the activeHandler context are built once in initialize and are shared
 * by parsing, command creation and error reporting. Output and Log2 are flushed and closed before
 * the session is closed and the process exits.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.translator.applypatch.AbstractTranslatorCommand;
import org.tmatesoft.translator.applypatch.ApplyPatchCommand;
import org.tmatesoft.translator.applypatch.CommonOptions;
import org.tmatesoft.translator.applypatch.ConfigureCommand;
import org.tmatesoft.translator.applypatch.DiagnosticsCommand;
import org.tmatesoft.translator.applypatch.FetchCommand;
import org.tmatesoft.translator.applypatch.GcCommand;
import org.tmatesoft.translator.applypatch.ImportCommand;
import org.tmatesoft.translator.applypatch.InstallCommand;
import org.tmatesoft.translator.applypatch.RegisterCommand;
import org.tmatesoft.translator.applypatch.RepositoryArguments;
import org.tmatesoft.translator.applypatch.ResetCommand;
import org.tmatesoft.translator.applypatch.ResetCommands;
import org.tmatesoft.translator.applypatch.ShutdownCommand;
import org.tmatesoft.translator.applypatch.TranslatorContext;
import org.tmatesoft.translator.applypatch.UninstallCommand;
import org.tmatesoft.translator.applypatch.UnregisterCommand;
import org.tmatesoft.translator.applypatch.UpgradeCommand;
import org.tmatesoft.translator.applypatch.VersionCommand;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.ConfigLocators;
import org.tmatesoft.translator.chook.TranslatorSetup;
import org.tmatesoft.translator.chook.fallback.FallbackLocator;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.config.LaunchConfigLoader;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.process.CommandLineTool;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ExecutionEnvironment;
import org.tmatesoft.translator.process.ToolArguments;
import org.tmatesoft.translator.shared.SharedDaemonCommand;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.ConsoleUtil;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.QuietException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class SubGitCli extends CommandLineTool {

    static {
        // Registers SVNKit repository access for file, svn and http/https (DAV) URLs once, when
        // the class loads, before any command can open a repository.
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();

        // Global translator setup and its defaults are applied once per class load.
        TranslatorSetup.initialize();
        TranslatorSetup.initializeDefaults();
    }

    public static void runMain(String[] args) {
        final SubGitCli runtime = new SubGitCli();

        // The session is opened before any parsing, so commands and error reporters can write
        // through it. The finally block closes it even when the command throws, and exit is called
        // only after that, with the code runSafely returned.
        runtime.getSession().open();

        int rc;
        try {
            rc = runCommand(runtime, args);
        } finally {
            runtime.getSession().close();
        }
        exit(rc);
    }

    private static int runCommand(SubGitCli runtime, String[] args) {
        try {
            // Output is flushed and Log2 is closed here, inside runMain's try block, so both
            // happen before the session is closed.
            return runtime.runSafely(args);
        } finally {
            runtime.getSession().getOutput().flush();
            Log2.get().close();
        }
    }

    /**
     * Subcommands known by name. This registry is used to check the command name, to parse
     * arguments and to build the executor.
     */
    private CommandRegistry<TranslatorContext> handlers;
    /**
     * Shared context passed to every command built from the registry. It carries the session and
     * the reset command.
     */
    private TranslatorContext activeHandler;

    @Override
    protected void initialize() {
        handlers = new CommandRegistry<TranslatorContext>();
        handlers.register(ConfigureCommand.factory());
        handlers.register(InstallCommand.factory());
        handlers.register(UninstallCommand.factory());
        handlers.register(ImportCommand.factory());
        handlers.register(FetchCommand.factory());
        handlers.register(RegisterCommand.factory());
        handlers.register(UnregisterCommand.factory());
        handlers.register(ShutdownCommand.factory());

        handlers.register(VersionCommand.factory());
        handlers.register(GcCommand.factory());

        handlers.register(SharedDaemonCommand.factory());
        handlers.register(UpgradeCommand.factory());
        handlers.register(DiagnosticsCommand.factory());

        handlers.register(ApplyPatchCommand.factory());

        // built from the registry, so it is created after all other commands
        ResetCommand resetCommand = ResetCommands.create(handlers);
        handlers.register(resetCommand);

        // The context is created last because it needs the finished reset command.
        activeHandler = new TranslatorContext(getSession(), resetCommand);
    }

    @Override
    protected boolean shouldShowArgument(String arg) {
        // Both the "--" long form and the "-" short form of the hidden option are suppressed. The
        // argument is trimmed before the check, so padded copies are hidden too. A null argument,
        // or any other argument, is left to the base class.
        if (arg != null) {
            List<String> hideOptions = new ArrayList<String>();
            if (CommonOptions.hiddenOption.getLongName() != null) {
                hideOptions.add("--" + CommonOptions.hiddenOption.getLongName());
            }
            if (CommonOptions.hiddenOption.getShortName() != null) {
                hideOptions.add("-" + CommonOptions.hiddenOption.getShortName());
            }
            if (hideOptions.contains(arg.trim())) {
                return false;
            }
        }
        return super.shouldShowArgument(arg);
    }

    @Nullable
    protected ToolArguments applySystemProperties(@NotNull CommandLineParser cmdLine) throws TranslatorException {
        // Only a registered command name is parsed. Any other name becomes a usage error thrown to
        // the caller.
        if (handlers.contains(cmdLine.getCommandName())) {
            return (ToolArguments) handlers.parseArguments(cmdLine);
        }
        throw createUsageError(cmdLine);
    }

    protected int runSubCommand(@NotNull ToolArguments command) throws TranslatorException {
        // Logging is set up before the executor is created and run. The repository log entry is
        // written only after executeCommand returns normally, so an unknown or failing command
        // skips it and its exception goes to the caller.
        prepareCommand(command);

        AbstractCommand<? extends ExecutionEnvironment, ? extends CommandArguments> commandExecutor = findCommand(command);
        int rc = executeCommand(commandExecutor, command);

        Log2 log = Log2.get();
        // Only enabled translator commands record which repository they ran against.
        if (commandExecutor instanceof AbstractTranslatorCommand && ((AbstractTranslatorCommand) commandExecutor).isEnabled()) {
            logRepositoryCommand(command, log);
            log.flush();
        }
        return rc;
    }

    private void prepareCommand(@NotNull ToolArguments command) {
        // System properties from the command line are applied first, and then logging is switched
        // on for the run.
        getContext().configure(command.getProperties());
        getLog().setEnabled(true);

        logCommand(command);
    }

    private void logCommand(ToolArguments command) {
        String commandName = command.getCommand();
        // A missing command name still gives a usable prefix: with program name p, the prefix
        // becomes "p-null".
        if (commandName == null) {
            commandName = "null";
        }
        String prefix = ProductInfo.get().getProgramName() + "-" + commandName;
        File logDirectory = null;
        // The defaults are no log directory and Level.ALL. A repository command whose launch
        // configuration loads replaces both.
        Level logLevel = Level.ALL;
        if (command instanceof RepositoryArguments) {
            LaunchConfig launchConfig = findLaunchConfig((RepositoryArguments) command);
            if (launchConfig != null) {
                logDirectory = launchConfig.getDirectory();
                logLevel = launchConfig.getLevel();
            }
        }
        // Console logging is turned on only for verbose runs. The file log is always set up, at
        // the same level.
        Log2.setupConsole(prefix, command.isVerbose() ? logLevel : null);
        Log2.setupFile(prefix, logDirectory, logLevel, true, false);
    }

    private AbstractCommand<? extends ExecutionEnvironment, ? extends CommandArguments> findCommand(ToolArguments command)
            throws TranslatorException {
        // A null result is turned into an unknown-command error by executeCommand.
        return handlers.createCommand(activeHandler, command);
    }

    private int executeCommand(AbstractCommand<? extends ExecutionEnvironment, ? extends CommandArguments> commandExecutor,
                               ToolArguments command) throws TranslatorException {
        if (commandExecutor != null) {
            commandExecutor.execute();
            return 0;
        } else {
            throw unknownCommandError(command.getCommand());
        }
    }

    @Override
    protected void reportParseFailure(@NotNull Throwable error, @NotNull CommandLineParser cmdLine) {
        dispatchError(error, Log2.get(), cmdLine.getCommandName());
    }

    protected void reportCommandError(@NotNull Throwable error, @NotNull ToolArguments command) {
        dispatchError(error, Log2.get(), command.getCommand());
    }

    /**
     * The checks run in order, so an error that matches several types takes the first branch.
     * Quiet errors are only logged. Usage errors also print a help hint. Auth and formatted errors
     * are cast to TranslatorException, then logged and printed. Anything else is treated as a
     * crash and gets a written report.
     */
    private void dispatchError(Throwable error, Log2 log2, String name) {
        if (error instanceof QuietException) {
            reportAppError((QuietException) error, log2);
        } else if (error instanceof UsageException) {
            reportUsageError((UsageException) error, name, log2);
        } else if (error instanceof AuthErrors) {
            reportTranslatorError((TranslatorException) error, log2);
        } else if (error instanceof FormattedException) {
            reportTranslatorError((TranslatorException) error, log2);
        } else {
            reportUnknownError(error, name, log2);
        }
    }

    private void logRepositoryCommand(@NotNull ToolArguments command, @NotNull Log2 log) {
        // Non-repository commands, and repository commands with no directory, write no repository
        // log entry.
        if (!(command instanceof RepositoryArguments)) {
            return;
        }
        File workingCopy = ((RepositoryArguments) command).getRepositoryDir();
        if (workingCopy != null) {
            logRepositoryInfo(workingCopy, command, log);
        }
    }

    @Nullable
    private LaunchConfig findLaunchConfig(RepositoryArguments command) {
        File repositoryDir = command.getRepositoryDir();
        // A missing path, or a path that is not a directory, gives null, so logCommand keeps its
        // defaults.
        if (repositoryDir != null && repositoryDir.isDirectory()) {
            ConfigLocator configLocator;
            try {
                configLocator = ConfigLocators.locate(repositoryDir);
            } catch (Throwable e) {
                configLocator = FallbackLocator.locate(repositoryDir);
            }
            try {
                return LaunchConfigLoader.load(configLocator.resolve());
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    private void logRepositoryInfo(@NotNull File repositoryDir, @NotNull ToolArguments command, @NotNull Log2 log) {
        ConfigLocator configLocator;
        try {
            // Unlike findLaunchConfig, only a TranslatorException falls back to FallbackLocator
            // here. Any other error goes on to the caller.
            configLocator = ConfigLocators.locate(repositoryDir);
        } catch (TranslatorException e) {
            configLocator = FallbackLocator.locate(repositoryDir);
        }

        log.logCommand(configLocator.getLocation(), command.getCommand());
    }

    private void reportAppError(QuietException error, Log2 log2) {
        log2.logError(error);
    }

    private void reportUsageError(UsageException error, @Nullable String command, Log2 log2) {
        // The error is written to Log2 and flushed before any console output.
        log2.logError(error);
        log2.flush();
        getLog().printError(error);
        String program = ProductInfo.get().getProgramName();
        // With a registered command name, the hint also names per-command help. For example,
        // program p and command fetch give "Type 'p help' or 'p help fetch' for more information."
        // The %1$s uses the program name twice.
        if (command != null && handlers.contains(command)) {

            String message = "Type '%1$s help' or '%1$s help %2$s' for more information.";
            getLog().error(message, program, command);
        } else {
            getLog().error("Type '%s help' for more information.", program);
        }
    }

    private void reportTranslatorError(TranslatorException error, Log2 log2) {
        log2.logError(error);
        log2.flush();
        getLog().printError(error);
    }

    private void reportUnknownError(Throwable error, @Nullable String command, Log2 log2) {
        log2.logError(error);
        // A crash report file is written, and its location is shown to the user together with the
        // error.
        File logFile = log2.writeReport(getConfigFile(), command);
        getLog().printCrash(error, logFile);
    }

    private File getConfigFile() {
        return ConsoleUtil.resolveDirectory((File) null);
    }

    @Override
    protected void reportExecuteFailure(@NotNull Throwable error, @NotNull CommandArguments args) {
        // The cast relies on the arguments being the ToolArguments built by parseCommand.
        reportCommandError(error, (ToolArguments) args);
    }

    @Override
    protected int execute(@NotNull CommandArguments args) throws TranslatorException {
        // The cast relies on the arguments being the ToolArguments built by parseCommand.
        return runSubCommand((ToolArguments) args);
    }

    @Override
    @Nullable
    protected CommandArguments parseCommand(@NotNull CommandLineParser cmdLine) throws TranslatorException {
        // Delegates to applySystemProperties, so an unregistered command name ends here as a
        // thrown usage error.
        return applySystemProperties(cmdLine);
    }
}
