package org.tmatesoft.translator.process;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Runs a command line program: registers the commands, applies the -D properties, parses the
 * arguments into a task and executes it. Every failing stage is reported and gives exit code 1.
 */
public abstract class CommandLineProgram {

    private final ProcessEnvironment environment;

    protected CommandLineProgram() {
        this.environment = new ProcessEnvironment();
    }

    @NotNull
    public ProcessEnvironment getProcessEnvironment() {
        return environment;
    }

    @NotNull
    public Config2 getOutputSettings() {
        return environment.getConfig();
    }

    @NotNull
    public ReportMessages getErrorReporter() {
        return environment.getMessages();
    }

    protected static void exit(int status) {
        System.exit(status);
    }

    /**
     * Returns the exit code rather than exiting: 1 when any stage fails, otherwise whatever
     * executeTask returns.
     */
    public int run(String... args) {
        CommandLine commandLine;
        try {
            commandLine = new CommandLine(args);
            // Commands are registered after the command line is parsed. A failure in either step
            // is reported as an initialization failure.
            registerCommands();
        } catch (Throwable error) {
            reportInitializationError(error);
            return 1;
        }

        // -D values are in effect for parsing and execution.
        applySystemProperties(commandLine);

        CommandTask task;
        try {
            // The arguments are logged before createTask runs, so they appear in the log even when
            // parsing fails.
            logCommandLine(commandLine);
            task = createTask(commandLine);
            // A null task is turned into a usage error and reported the same way as a parse
            // failure.
            if (task == null) {
                throw unknownCommandError(commandLine);
            }
        } catch (Throwable error) {
            handleArgumentsError(error, commandLine);
            return 1;
        }

        try {
            return executeTask(task);
        } catch (Throwable error) {
            handleTaskError(error, task);
            return 1;
        }
    }

    protected abstract void registerCommands();

    @Nullable
    protected abstract CommandTask createTask(@NotNull CommandLine args) throws TranslatorException;

    protected abstract int executeTask(@NotNull CommandTask task) throws TranslatorException;

    protected void reportInitializationError(@NotNull Throwable error) {
        Logger2.getInstance().logException(error);
        getErrorReporter().printErrorLines("Initialization failed.");
        getErrorReporter().printErrorLines(ReportMessages.messagesOf(error));
    }

    protected void handleArgumentsError(@NotNull Throwable error, @NotNull CommandLine args) {
        Logger2.getInstance().logException(error);
        getErrorReporter().printErrorLines("Failed to parse command line.");
        getErrorReporter().printErrorLines(ReportMessages.messagesOf(error));
    }

    protected void handleTaskError(@NotNull Throwable error, @NotNull CommandTask task) {
        Logger2.getInstance().logException(error);
        getErrorReporter().printErrorLines("Command failed.");
        getErrorReporter().printErrorLines(ReportMessages.messagesOf(error));
    }

    /**
     * Whether an argument may be logged as is. For an argument that may not, the value that follows
     * it is logged as hidden.
     */
    protected boolean isReservedArgument(String arg) {
        // The default, true, logs every argument verbatim. A subclass returns false for a flag
        // whose following value must not be logged.
        return true;
    }

    protected void logCommandLine(@NotNull CommandLine commandLine) {
        Logger2.getInstance().logFormatted("Command name: %s", commandLine.getCommand());
        for (Iterator<?> iterator = commandLine.getArguments().iterator(); iterator.hasNext(); ) {
            String arg = (String) iterator.next();
            Logger2.getInstance().logFormatted("Command argument: %s", arg);
            // The following value is consumed here, so the loop does not log it. A flag in the
            // last position hides nothing.
            if (!isReservedArgument(arg) && iterator.hasNext()) {
                iterator.next();
                Logger2.getInstance().logMessage("Command argument: <value hidden>");
            }
        }
        for (Map.Entry<Object, Object> entry : commandLine.getProperties().entrySet()) {
            // Property values are logged in full.
            Logger2.getInstance().logFormatted("Command system property: %s%s=%s", CommandLine.DEFINE_PREFIX, entry.getKey(), entry.getValue());
        }
    }

    /**
     * A known command name means the arguments were wrong; otherwise the command is unknown.
     */
    @NotNull
    protected final UsageException unknownCommandError(@NotNull CommandLine args) {
        // A command name that is present means createTask rejected the arguments. Only a missing
        // name is reported as an unknown command.
        if (args.getCommand() != null) {
            return UsageException.create("Invalid arguments: '%s'", args);
        }
        return commandNotFoundError(args.getCommand());
    }

    @NotNull
    protected final UsageException commandNotFoundError(@Nullable String commandName) {
        return UsageException.create("Unknown command '%s'", commandName);
    }

    private static void applySystemProperties(@NotNull CommandLine commandLine) {
        for (Map.Entry<Object, Object> entry : commandLine.getProperties().entrySet()) {
            // Keys and values are cast to String. The properties are set for the whole JVM and
            // stay set after run returns.
            System.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
    }
}
