/*
 * Entry point of the command-line program. Once per class load it prepares SVNKit's protocol
 * factories and the licence logging. It then registers every command factory, plus a help factory
 * built from them. The CommandLineProgram base class drives each run through the createTask,
 * executeTask and error hooks overridden here. Before a command runs, logging is set up from the
 * settings of the repository it names. Errors are routed by type: some are only logged, some print
 * a console message, and the rest produce a log archive.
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
import org.tmatesoft.translator.cli.ApplyPatchCommand;
import org.tmatesoft.translator.cli.ArgumentSource;
import org.tmatesoft.translator.cli.ConfigureCommand;
import org.tmatesoft.translator.cli.ConfigureCommandBase;
import org.tmatesoft.translator.cli.ConfigureContext;
import org.tmatesoft.translator.cli.FetchCommand;
import org.tmatesoft.translator.cli.HelpCommand;
import org.tmatesoft.translator.cli.HelpCommandFactory;
import org.tmatesoft.translator.cli.ImportCommand;
import org.tmatesoft.translator.cli.ImportOptions;
import org.tmatesoft.translator.cli.InstallProcess;
import org.tmatesoft.translator.cli.MapCommand;
import org.tmatesoft.translator.cli.ProductTexts;
import org.tmatesoft.translator.cli.PushCommand;
import org.tmatesoft.translator.cli.ShutdownCommand;
import org.tmatesoft.translator.cli.UninstallProcess;
import org.tmatesoft.translator.cli.UnregisterProcess;
import org.tmatesoft.translator.cli.VerifyProcess;
import org.tmatesoft.translator.cli.VersionCommand;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.SyncHelper;
import org.tmatesoft.translator.license.TranslatorLogger;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandLineProgram;
import org.tmatesoft.translator.sync2.SyncCommand;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.TaskRegistry;
import org.tmatesoft.translator.process.CommandTask;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.AbstractProcess;

/**
 * The <code>SubGitCli</code> class provides the command line user interface,
 * so it is basically the program's <code>main</code> class. 
 * It accepts the program input arguments and executes the corresponding
 * command (if any).
 */
public class SubGitCli extends CommandLineProgram {

    static {
        // init SVNKit subsystems for different access protocols

        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();

        // Cache setup sits in the static initializer so it runs once, before main or any command
        // touches a repository.
        SyncHelper.configureRepositoryCache();
        SyncHelper.resetCaches();
        // The licence classes log and build their errors through the installed LicenseLogger.
        TranslatorLogger.install();
    }

    // Instance fields

    private TaskRegistry<ConfigureContext> commands;
    /**
     * Shared context handed to every execution; it is created at the end of registerCommands, so
     * it is null before that call.
     */
    private ConfigureContext processor;

    /**
     * Runs <code>SubGitCli</code> from the command line.
     *
     * @param args the list of command line arguments for <code>SubGit</code>
     */
    public static void main(String[] args) {
        SubGitCli cli = new SubGitCli();
        
        // The environment is disposed in the finally block even when runCommand throws; exit is
        // reached only on a normal return.
        cli.getProcessEnvironment().initialize();

        int result;
        try {
            result = runCommand(cli, args);
        } finally {
            cli.getProcessEnvironment().dispose();
        }

        exit(result);
    }

    private static int runCommand(SubGitCli cli, String[] args) {
        try {
            return cli.run(args);
        } finally {
            // Output is flushed and log handlers are closed even when run throws, and this happens
            // before main disposes the environment.
            cli.getProcessEnvironment().getOutput().flushStreams();

            Logger2.getInstance().closeAllHandlers();
        }
    }

    /**
     * Creates a new instance of <code>SubGitCli</code>.
     */
    public SubGitCli() {
    }

    @Override
    protected void registerCommands() {
        // The help factory is created only after every other factory is registered, so it is built
        // from the complete registry.
        commands = new TaskRegistry<ConfigureContext>();
        commands.register(VersionCommand.runHooks());
        commands.register(ConfigureCommand.runHooks());
        commands.register(InstallProcess.runHooks());
        commands.register(ImportCommand.runHooks());
        commands.register(UninstallProcess.runHooks());
        commands.register(ProductTexts.runHooks());
        commands.register(UnregisterProcess.runHooks());
        commands.register(ShutdownCommand.runHooks());
        commands.register(FetchCommand.runHooks());
        commands.register(PushCommand.runHooks());
        commands.register(SyncCommand.runHooks());
        commands.register(MapCommand.runHooks());
        commands.register(VerifyProcess.runHooks());
        commands.register(ApplyPatchCommand.runHooks());
        
        HelpCommandFactory help = HelpCommand.create(commands);
        commands.register(help);
        
        // Created last because it needs the help factory; findProcessor passes this one instance
        // to every execution.
        processor = new ConfigureContext(getProcessEnvironment(), help);
    }

    @Override
    protected boolean isReservedArgument(String arg) {
        if (arg != null) {
            // The allow-list is rebuilt on each call from the password option's long and short
            // forms, skipping any null form. A matching argument, compared after trimming, is
            // reported as not reserved; anything else, including null, goes to the base class.
            List<String> whiteList = new ArrayList<String>();

            if (ImportOptions.PASSWORD_OPTION.getLongName() != null) {
                whiteList.add("--" + ImportOptions.PASSWORD_OPTION.getLongName());
            }
            if (ImportOptions.PASSWORD_OPTION.getShortName() != null) {
                whiteList.add("-" + ImportOptions.PASSWORD_OPTION.getShortName());
            }

            if (whiteList.contains(arg.trim())) {
                return false;
            }
        }
    
        return super.isReservedArgument(arg);
    }

    @Nullable
    protected CommandParser resolveProcess(@NotNull CommandLine args) throws TranslatorException {
        if (commands.hasCommand(args.getCommand())) {
            return (CommandParser) commands.parseArguments(args);
        }
        throw unknownCommandError(args);
    }

    protected int executeCommand(@NotNull CommandParser command) throws TranslatorException {
        // Logging is configured before the execution is created. After the run, only a
        // ConfigureCommandBase whose isEnabled is true has its file logs archived into the
        // repository and then cleared. FetchCommand returns false, so its logs are left as they
        // are.
        configure(command);

        AbstractProcess<ConfigureContext, ?> exec = findProcessor(command);
        
        int result = execute(exec, command);

        Logger2 logging = Logger2.getInstance();

        if (exec instanceof ConfigureCommandBase && ((ConfigureCommandBase) exec).isEnabled()) {
            archiveLog(command, logging);

            logging.clearFileLogs();
        }

        return result;
    }

    private void configure(@NotNull CommandParser command) {
        getOutputSettings().setVerbose(command.isDebug());
        getErrorReporter().setColorEnabled(true);

        setupLogging(command);
    }

    private void setupLogging(CommandParser command) {
        String commandName = command.getCommandName();
        // Commands with no name, such as the version spec, get the literal "null", giving a prefix
        // like "<script>-null".
        if (commandName == null) {
            commandName = "null";
        }

        String logPrefix = Version.getInstance().getScriptName() + "-" + commandName;

        // Defaults are no log directory and Level.ALL. Both are replaced only when the command
        // names a repository whose settings can be read.
        File logDir = null;
        Level logLevel = Level.ALL;

        if (command instanceof ArgumentSource) {
            SvnGitSettings config = readConfig((ArgumentSource) command);
            if (config != null) {
                logDir = config.getLogsDirectory();
                logLevel = config.getLogLevel();
            }
        }

        // Console logging gets a level only in debug mode, null otherwise; file logging always
        // uses the chosen level and directory.
        Logger2.initConsole(logPrefix, command.isDebug() ? logLevel : null);
        Logger2.initFile(logPrefix, logDir, logLevel, true, false);
    }

    private AbstractProcess<ConfigureContext, ?> findProcessor(CommandParser command) throws TranslatorException {
        return commands.createExecution(processor, command);
    }

    private int execute(AbstractProcess<ConfigureContext, ?> exec, CommandParser command) throws TranslatorException {
        // A null execution means no factory matched. Otherwise the result is always 0, and
        // failures arrive as exceptions.
        if (exec != null) {
            exec.execute();
            return (0);
        }
        throw commandNotFoundError(command.getCommandName());
    }

    @Override
    protected void handleArgumentsError(@NotNull Throwable error, @NotNull CommandLine args) {
        reportFailure(error, Logger2.getInstance(), args.getCommand());
    }

    protected void reportError(@NotNull Throwable error, @NotNull CommandParser command) {
        reportFailure(error, Logger2.getInstance(), command.getCommandName());
    }

    private void archiveLog(@NotNull CommandParser command, @NotNull Logger2 logging) {
        if (!(command instanceof ArgumentSource)) {
            return;
        }

        File archive = ((ArgumentSource) command).getRepositoryPath();

        // A null path, which FetchArguments returns when help was requested, means there is no
        // archive.
        if (archive != null) {
            logRepositoryInfo(archive, command, logging);
        }
    }

    @Nullable
    private SvnGitSettings readConfig(@NotNull ArgumentSource command) {
        // Returns null, so setupLogging keeps its defaults, when the path is missing or not a
        // directory. A failed lookup falls back to the plain directory layout, and any failure
        // while loading settings also yields null.
        File dir = command.getRepositoryPath();
        if (dir == null || !dir.isDirectory()) {
            return null;
        }

        RepositoryInfo info;
        try {
            info = RepositoryLocator.locateRepository(dir);
        } catch (Throwable t) {
            info = RepositoryLayout.forDirectory(dir);
        }

        try {
            return SettingsLoader.loadFromSource(info.getConfigSource());
        } catch (Throwable th) {
            return null;
        }
    }

    private void logRepositoryInfo(@NotNull File dir, @NotNull CommandParser command, @NotNull Logger2 logging) {
        RepositoryInfo info;
        try {
            // locateRepository may throw TranslatorException without declaring it
            if (false) {
                throw (TranslatorException) null;
            }
            info = RepositoryLocator.locateRepository(dir);
        } catch (TranslatorException t) {
            // The plain layout still supplies a logs directory, so archiving has a target when
            // locating fails.
            info = RepositoryLayout.forDirectory(dir);
        }

        logging.createArchive(info.getLogsDirectory(), command.getCommandName());
    }

    private void logException(CancelledException error, Logger2 logging) {
        logging.logException(error);
    }

    private void reportUsageError(UsageException error, @Nullable String commandName, Logger2 logging) {
        logging.logException(error);
        // Usage errors clear the file logs right after logging the exception and create no
        // archive.
        logging.clearFileLogs();

        getErrorReporter().printError(error);

        String scriptName = Version.getInstance().getScriptName();
        // The per-command hint appears only for a name the registry knows; a mistyped command gets
        // the general hint.
        if (commandName != null && commands.hasCommand(commandName)) {
            getErrorReporter().printErrorLines("Type '%1$s help' or '%1$s help %2$s' for more information.", scriptName, commandName);
        } else {
            getErrorReporter().printErrorLines("Type '%s help' for more information.", scriptName);
        }
    }

    private void reportValidationError(TranslatorException error, Logger2 logging) {
        logging.logException(error);
        logging.clearFileLogs();

        getErrorReporter().printError(error);
    }

    private void reportUnknownError(Throwable error, @Nullable String commandName, Logger2 logging) {
        logging.logException(error);

        // Unexpected errors are archived in a writable default directory, and that archive is
        // passed to the reporter.
        File archive = logging.createArchive(getDefaultDirectory(), commandName);

        getErrorReporter().reportUnexpectedError(error, archive);
    }

    private void reportFailure(Throwable error, Logger2 logging, @Nullable String commandName) {
        // Checked in this order and the first match wins. A cancellation is only logged, a usage
        // error prints a hint, formatted and warning errors print their message, and anything else
        // is archived.
        if (error instanceof CancelledException) {
            logException((CancelledException) error, logging);
        } else if (error instanceof UsageException) {
            reportUsageError((UsageException) error, commandName, logging);
        } else if (error instanceof FormattedException) {
            reportValidationError((TranslatorException) error, logging);
        } else if (error instanceof CommandWarningException) {
            reportValidationError((TranslatorException) error, logging);
        } else {
            reportUnknownError(error, commandName, logging);
        }
    }

    private File getDefaultDirectory() {
        return FileUtil.chooseWritableDir((File) null);
    }

    @Override
    protected void handleTaskError(@NotNull Throwable error, @NotNull CommandTask command) {
        // Task errors use the parsed command name, whereas argument errors use the raw command
        // word from the CommandLine.
        reportError(error, (CommandParser) command);
    }

    @Override
    protected int executeTask(@NotNull CommandTask task) throws TranslatorException {
        // These casts hold because createTask returns only what resolveProcess parsed.
        return executeCommand((CommandParser) task);
    }

    @Override
    @Nullable
    protected CommandTask createTask(@NotNull CommandLine args) throws TranslatorException {
        return resolveProcess(args);
    }
}
