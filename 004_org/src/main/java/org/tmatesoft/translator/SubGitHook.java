/*
 * Short-lived process run by repository hooks. It parses the hook name and arguments, builds the
 * matching hook command from the registry and runs it, turning the outcome into an exit code. main
 * closes Log2 in a finally block before exiting with that code. executeHook catches failures while
 * creating or running a hook instead of throwing them, and returns 1 for each.
 */
package org.tmatesoft.translator;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.translator.hook2.SyncHelper;
import org.tmatesoft.translator.license.TranslatorLogger;
import org.tmatesoft.translator.hook.PostCommitHook;
import org.tmatesoft.translator.hook.PostReceiveHook;
import org.tmatesoft.translator.hook.PreReceiveHook;
import org.tmatesoft.translator.hook.UpdateHook;
import org.tmatesoft.translator.hooks.PreCommitHook;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.process.CommandLineTool;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitHook extends CommandLineTool {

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

    private CommandRegistry<HookEnvironment> hookHandlers;

    public static void main(String[] args) {
        int rc;
        try {
            rc = new SubGitHook().runSafely(args);
        } finally {
            Log2.get().close();
        }
        exit(rc);
    }

    @Override
    protected void initialize() {
        // Only these five hook types can run; any other name makes createCommand return null.
        hookHandlers = new CommandRegistry<HookEnvironment>();
        hookHandlers.register(PreReceiveHook.factory());
        hookHandlers.register(PostReceiveHook.createFactory());
        hookHandlers.register(UpdateHook.createFactory());
        hookHandlers.register(PostCommitHook.factory());
        hookHandlers.register(PreCommitHook.create());
    }

    protected AbstractOptionParser applySystemProperties(@NotNull CommandLineParser cmdLine) throws TranslatorException {
        // The registry parses the arguments for the named hook. The cast expects its argument
        // types to extend AbstractOptionParser.
        return (AbstractOptionParser) hookHandlers.parseArguments(cmdLine);
    }

    protected int runHook(@NotNull AbstractOptionParser args) {
        prepareHook(args);

        // Console output is flushed whether the hook succeeds, fails or throws.
        try {
            return executeHook(args);
        } finally {
            getLog().flush();
        }
    }

    private void prepareHook(@NotNull AbstractOptionParser args) {
        // System properties are applied before logging is set up and before the hook command is
        // created.
        getContext().configure(args.getArguments().getSystemProperties());

        logHookStart(args);
    }

    private void logHookStart(AbstractOptionParser args) {
        // The prefix is "hook-" plus the hook name, so a hook named x logs as "hook-x". Console
        // logging at Level.ALL happens only in debug mode, and no file log is set up here.
        final String prefix = "hook-" + args.getCommandName();
        final Level level = Level.ALL;

        Log2.setupConsole(prefix, args.isDebug() ? level : null);
    }

    private int executeHook(AbstractOptionParser args) {
        ProcessCommand<?, ?> command;
        try {
            // A creation failure is logged with its stack trace, printed to the console, and ends
            // with code 1.
            command = hookHandlers.createCommand(getSession(), args);
        } catch (Throwable e) {
            Log2.get().error(e, "Failed to initialize %s hook", args.getCommandName());
            getLog().printError("Failed to initialize %s hook", args.getCommandName());
            String message = ConsolePrinter.getErrorMessage(e);
            getLog().printError(message);
            return 1;
        }
        // A null command means the name has no registered hook.
        if (command != null) {
            try {
                command.execute();
                return 0;
            } catch (Throwable e) {
                Log2.get().error(e, "Failed to execute %s hook command", args.getCommandName());
                return 1;
            }
        } else {
            getLog().printError("Unknown hook command: %s", args.getCommandName());
            return 1;
        }
    }

    @Override
    protected int execute(@NotNull CommandArguments args) {
        // The cast relies on the arguments being the parser built by parseCommand.
        return runHook((AbstractOptionParser) args);
    }

    @Override
    protected CommandArguments parseCommand(@NotNull CommandLineParser cmdLine) throws TranslatorException {
        return applySystemProperties(cmdLine);
    }
}
