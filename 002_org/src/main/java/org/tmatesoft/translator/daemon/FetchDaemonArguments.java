/*
 * Parses the fetch daemon command line: exactly one positional argument, the repository path, plus
 * the options declared by FetchCommand.FETCH_COMMAND.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchDaemonArguments extends AbstractCommand {

    public FetchDaemonArguments(CommandLineInput context) throws TranslatorException {
        super(context);
    }

    @Override
    protected CommandOption findOption(String name, boolean longOptionStyle) {
        // Only the fetch command's own options are recognised.
        return findOptionIn(name, longOptionStyle, FetchCommand.FETCH_COMMAND.getOptions());
    }

    @Override
    protected void initialize() throws TranslatorException {
        // Zero or several positional arguments are rejected here; getTargetPath relies on there
        // being exactly one.
        if (getPositionalArgs().size() != 1) {
            throw TranslatorException.of("Invalid arguments for fetch daemon command %s.", getCommandLine());
        }
    }

    public boolean isAsync() {
        return hasOption(CommandOption.ASYNC);
    }

    public File getTargetPath() {
        // Uses the first positional argument as a file.
        return (File) getPositionalFiles().get(0);
    }
}
