/*
 * Validates the daemon command line: a subcommand must be chosen and exactly one positional path
 * given. That path later becomes the shared daemon home directory, and the subcommand definitions
 * come from SharedDaemonCommand's static spec.
 */
package org.tmatesoft.translator.shareddaemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonCommandOptions extends AbstractCommand {

    public DaemonCommandOptions(CommandLineInput input) throws TranslatorException {
        super(input);
    }

    /**
     * Relies on initialize having rejected zero or several positional arguments, so index 0 exists
     * here; a relative path is made absolute against the current working directory.
     */
    public File getPath() {
        List args = getPositionalArgs();
        return new File((String)args.get(0)).getAbsoluteFile();
    }

    @Override
    protected void initialize() throws FormattedMessageException {
        if (getSubcommand() == null) {
            throw FormattedMessageException.create("Either start or stop command should be specified.");
        }
        List args = getPositionalArgs();
        // A null and an empty argument list are treated alike, as a missing path.
        if (args == null || args.size() == 0) {
            throw FormattedMessageException.create("Shared daemon path is not specified.");
        } else if (args.size() > 1) {
            throw FormattedMessageException.create("Multiple paths found, only one path have to be specified.");
        }
    }

    @Override
    protected List getSubcommands() {
        return SharedDaemonCommand.daemonCommandSpec.getSubcommands();
    }

    @Override
    protected CommandOption findOption(String name, boolean shortName) {
        // Searches the full list from getAllOptions rather than a per-subcommand subset.
        return findOptionIn(name, shortName, getAllOptions());
    }
}
