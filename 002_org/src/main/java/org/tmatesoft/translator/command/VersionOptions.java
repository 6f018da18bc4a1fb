package org.tmatesoft.translator.command;

import java.util.List;

import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandOptions;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Parsed command line of the invocation that names no command definition: --version, or the
 * command whose step runs instead.
 */
public class VersionOptions extends CommandOptions {

    public VersionOptions(CommandLineInput commandLine) throws TranslatorException {
        super(commandLine);
    }

    @Override
    protected CommandOption createOption(String optionName, boolean allowsArguments) {
        return createOption(optionName, allowsArguments, VersionCommand.PIPELINE.getOptionSet());
    }

    /**
     * No positional arguments are accepted; "a b" fails with "Unexpected command arguments: a b".
     */
    @Override
    protected void validatePaths() throws FormattedMessageException {
        final List paths = getPaths();
        if (!paths.isEmpty()) {
            final StringBuilder message = new StringBuilder("Unexpected command arguments:");
            for (Object path : paths) {
                message.append(' ').append(path);
            }
            throw FormattedMessageException.create("%s", message.toString());
        }
    }

    public boolean isVersionRequested() {
        return isSet(VersionCommand.VERSION_OPTION);
    }

    /**
     * True when neither --version nor help is given, so the step of the parsed command runs.
     */
    public boolean hasCommand() {
        return !isVersionRequested() && !isHelpRequested();
    }
}
