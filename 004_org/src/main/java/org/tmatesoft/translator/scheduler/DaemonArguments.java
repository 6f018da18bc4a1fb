/*
 * Parses and validates the daemon command line. It requires a subcommand, exactly one positional
 * path, and an --http-port value that only 'start' may carry. The getters assume execute() has
 * already passed.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonArguments extends AbstractOptionParser {

    public DaemonArguments(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }
    
    /**
     * Relies on execute() having checked that exactly one positional argument exists. A relative
     * value is resolved against the working directory.
     */
    public File getSharedDaemonPath() {
        List<String> args = getPositionalArgs();
        String value = args.get(0);
        return new File(value).getAbsoluteFile();
    }

    /**
     * Returns -1 when the option is absent or has no value, and -2 when the value is negative or
     * not a number. Otherwise it returns the port: '8080' gives 8080, '0' gives 0, and both 'abc'
     * and '-5' give -2.
     */
    public int getHttpPort() {
        if (!hasOption(CommandOption.HTTP_PORT_OPTION)) return -1;
        String value = getOptionValue(CommandOption.HTTP_PORT_OPTION);
        if (value == null) return -1;
        try {
            int port = Integer.parseInt(value);
            if (port < 0) return -2;
            return port;
        } catch (NumberFormatException nfex) {
            return -2;
        }
    }

    @Override
    protected void execute() throws UsageException {
        if (getSubcommand() == null) {
            throw UsageException.create("Either 'start', 'stop' or 'list' command should be specified.");
        }
        List<String> args = getPositionalArgs();
        // Null and empty argument lists both mean no path was given.
        if (args == null || args.size() == 0) {
            throw UsageException.create("Shared daemon path is not specified.");
        } else {
            if (args.size() > 1) {
                throw UsageException.create("Multiple paths found, only one path have to be specified.");
            } else {
                // Ports of 0 and above count as given, so 'stop --http-port 0' is rejected here.
                if (DaemonCommand.START != getSubcommand() && getHttpPort() >= 0) {
                    throw UsageException.create("--http-port option could only be specified with the 'start' command.");
                } else if (DaemonCommand.START == getSubcommand() && getHttpPort() == -2) {
                    throw UsageException.create("--http-port option value should be positive integer.");
                }
            }
        }
    }

    @Override
    protected List<CommandOption> getSubcommands() {
        // Subcommands are taken from the DEFINITION spec, so START, STOP and LIST are the objects
        // compared elsewhere.
        return DaemonCommand.DEFINITION.getCommands();
    }

    @Override
    protected CommandOption lookupOption(String name, boolean prefix) {
        return findOption(name, prefix, DaemonCommand.DEFINITION.getOptions());
    }

    
}
