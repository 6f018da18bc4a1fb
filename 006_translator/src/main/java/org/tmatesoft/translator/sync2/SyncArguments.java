package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Arguments of the shared daemon command: start, stop or list, the shared daemon directory and,
 * for start, the port of the daemon's HTTP server (twin of 004 scheduler.DaemonArguments).
 */
public class SyncArguments extends CommandParser {

    /**
     * Checks run in configure(), so once construction succeeds there is exactly one path argument.
     */
    public SyncArguments(@NotNull CommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @NotNull
    public File getSharedDaemonPath() {
        // Made absolute so later use does not depend on the working directory. configure()
        // guarantees exactly one positional argument, so get(0) cannot fail.
        return new File(getArgumentList().get(0)).getAbsoluteFile();
    }

    /**
     * -1 when no port is given, -2 when the value is not a non-negative integer.
     */
    public int getHttpPort() {
        if (!hasOption(CommandOption.HTTP_PORT_OPTION)) {
            return -1;
        }
        final String value = getValue(CommandOption.HTTP_PORT_OPTION);
        if (value == null) {
            return -1;
        }
        try {
            final int port = Integer.parseInt(value);
            return port < 0 ? -2 : port;
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    @Override
    protected void configure() throws UsageException {
        // The path count is checked before the port. A missing or extra path is reported even when
        // the port is also wrong.
        final List<String> args = getArgumentList();
        if (args.isEmpty()) {
            throw UsageException.create("Shared daemon path is not specified.");
        }
        if (args.size() > 1) {
            throw UsageException.create("Multiple paths found, only one path have to be specified.");
        }
        // For stop and list, a port value given with the option is a usage error.
        if (SyncCommand.START != getSubcommand() && getHttpPort() >= 0) {
            throw UsageException.create("--http-port option could only be specified with the 'start' command.");
        }
        if (SyncCommand.START == getSubcommand() && getHttpPort() == -2) {
            throw UsageException.create("--http-port option value should be positive integer.");
        }
    }

    @Override
    protected List<CommandOption> getSubcommands() {
        // Subcommands and options come from SyncCommand.descriptor. Adding an option there is what
        // makes this parser accept it.
        return SyncCommand.descriptor.getSubcommands();
    }

    @Override
    @NotNull
    protected CommandOption lookupOption(@NotNull String name, boolean longName) {
        return findOption(name, longName, SyncCommand.descriptor.getOptions());
    }
}
