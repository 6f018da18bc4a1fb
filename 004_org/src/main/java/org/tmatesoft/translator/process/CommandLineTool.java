/*
 * Skeleton for a command-line program. run parses the words, calls initialize, copies -D
 * properties into JVM system properties, has the subclass turn the words into typed arguments,
 * then executes them and returns the exit status. Each phase catches its own failures, reports
 * them through an overridable hook and returns 1, and runSafely also catches anything that escapes
 * run. Loading the class first calls TsSecurityProvider.init and Bootstrap.init.
 */
package org.tmatesoft.translator.process;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.bootstrap.Bootstrap;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TsSecurityProvider;
import org.tmatesoft.translator.util.UsageException;

public abstract class CommandLineTool<A extends CommandArguments> {
    /**
     * Created once per tool; getContext and getLog delegate to it.
     */
    private final Session session;

    protected CommandLineTool() {
        this.session = new Session();
    }

    @NotNull
    public Session getSession() {
        return this.session;
    }

    @NotNull
    public Platform2 getContext() {
        return this.session.getContext();
    }

    @NotNull
    public ConsolePrinter getLog() {
        return this.session.getLog();
    }

    protected static void exit(int status) {
        System.exit(status);
    }

    @NotNull
    protected A buildCommand(@NotNull String[] args) {
        try {
            CommandLineParser input = new CommandLineParser(args);
            // buildCommand parses args again on its own, separate from the parser run uses for
            // properties.
            this.logCommandLine(input);
            A arguments = this.parseCommand(input);
            // A null result from parseCommand becomes a UsageException, and anything thrown is
            // rethrown unchanged through sneakyThrow, so checked exceptions escape without a
            // throws clause.
            if (arguments == null) {
                throw this.createUsageError(input);
            } else {
                return com.miratra.svngitkit.core.internal.Log.notNull(arguments);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected void logCommandLine(@NotNull CommandLineParser input) {
        Log2.get().debug("Command name: %s", new Object[]{input.getCommandName()});
        Iterator<String> iter = input.getArguments().iterator();
        while (iter.hasNext()) {
            String arg = iter.next();
            Log2.get().debug("Command argument: %s", arg);
            // When a subclass marks an argument as not shown, the argument itself is still logged,
            // but the following word, its value, is consumed and logged as hidden at info level;
            // hiding --password turns [--password, x] into --password and <value hidden>.
            if (!this.shouldShowArgument(arg) && iter.hasNext()) {
                iter.next();
                Log2.get().info("Command argument: <value hidden>");
            }
        }

        Iterator entries = input.getDefinedProperties().entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            Log2.get().debug("Command system property: %s%s=%s", new Object[]{"-D", key, value});
        }

    }

    protected boolean shouldShowArgument(String arg) {
        return true;
    }

    @NotNull
    protected final UsageException createUsageError(@NotNull CommandLineParser input) {
        // With a command name, the arguments are reported as invalid; otherwise the
        // unknown-command error receives the parser's command name, which is null on this branch.
        if (input.getCommandName() != null) {
            return this.invalidArgumentsError(input);
        } else {
            return this.unknownCommandError(input.getCommandName());
        }
    }

    @NotNull
    protected final UsageException unknownCommandError(String commandName) {
        return UsageException.of("Unknown command '%s'", new Object[]{commandName});
    }

    @NotNull
    protected final UsageException invalidArgumentsError(@NotNull CommandLineParser input) {
        return UsageException.of("Invalid arguments: '%s'", new Object[]{input});
    }

    /**
     * Catches anything run lets through, such as a failure while applying system properties, which
     * happens outside run's try blocks; it logs the error and returns 1.
     */
    protected int runSafely(String[] args) {
        try {
            return this.run(args);
        } catch (Throwable error) {
            Log2.get().error(error);
            return 1;
        }
    }

    public int run(String... args) {
        CommandLineParser commandLine;
        try {
            // Parsing shares the try block with initialize, so any failure while parsing the words
            // is reported as an initialization failure.
            commandLine = new CommandLineParser(args);
            this.initialize();
        } catch (Throwable error) {
            this.reportInitFailure(error);
            return 1;
        }

        // Applied before buildCommand, so parseCommand and execute already see the -D values as
        // JVM system properties.
        applySystemProperties(commandLine);

        CommandArguments arguments;
        try {
            arguments = this.buildCommand(args);
        } catch (Throwable error) {
            this.reportParseFailure(error, commandLine);
            return 1;
        }

        try {
            // The unchecked cast holds because arguments came from this tool's parseCommand.
            return this.execute((A) arguments);
        } catch (Throwable error) {
            this.reportExecuteFailure(error, (A) arguments);
            return 1;
        }
    }

    protected abstract void initialize();

    protected void reportInitFailure(@NotNull Throwable error) {
        this.getLog().printError("Initialization failed.", new Object[0]);
        String trace = ConsolePrinter.getErrorMessage(error);
        this.getLog().printError(trace, new Object[0]);
    }

    @Nullable
    protected abstract A parseCommand(@NotNull CommandLineParser input) throws TranslatorException;

    protected void reportParseFailure(@NotNull Throwable error, @NotNull CommandLineParser input) {
        this.getLog().printError("Failed to parse command line.", new Object[0]);
        String trace = ConsolePrinter.getErrorMessage(error);
        this.getLog().printError(trace, new Object[0]);
    }

    protected abstract int execute(@NotNull A arguments) throws TranslatorException;

    protected void reportExecuteFailure(@NotNull Throwable error, @NotNull A arguments) {
        this.getLog().printError("Command failed.", new Object[0]);
        String trace = ConsolePrinter.getErrorMessage(error);
        this.getLog().printError(trace, new Object[0]);
    }

    private static void applySystemProperties(@NotNull CommandLineParser commandLine) {
        Iterator entries = commandLine.getDefinedProperties().entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            System.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable passes
        // through; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    static {
        // Runs once when the class loads, before any subclass constructor.
        TsSecurityProvider.init();
        Bootstrap.init();
    }
}
