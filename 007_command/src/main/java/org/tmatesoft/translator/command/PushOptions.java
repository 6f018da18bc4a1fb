package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments for push: exactly one repository path, and --async to only schedule the push.
 */
public class PushOptions extends AbstractCommand {

    public PushOptions(CommandLineInput input) throws TranslatorException {
        super(input);
    }

    @Override
    protected CommandOption findOption(String name, boolean isLong) {
        // An option is accepted only if it is declared in PushCommand.COMMAND.
        return findOptionIn(name, isLong, PushCommand.COMMAND.getOptions());
    }

    @Override
    protected void initialize() throws FormattedMessageException {
        // Exactly one positional argument is required. Zero and two or more are rejected with
        // different messages.
        if (getPositionalArgs().isEmpty()) {
            throw FormattedMessageException.create("Repository path is not specified.");
        } else if (getPositionalArgs().size() != 1) {
            throw FormattedMessageException.create("More than one path specified.");
        }
    }

    /**
     * The repository path; null when help was asked for.
     */
    public File getTargetFile() {
        // Help is checked first, so get(0) is not reached when help is asked for. The list entry
        // must be a File.
        return hasHelp() ? null : (File) getPositionalFiles().get(0);
    }

    public boolean isAsync() {
        return hasOption(CommandOption.ASYNC);
    }
}
