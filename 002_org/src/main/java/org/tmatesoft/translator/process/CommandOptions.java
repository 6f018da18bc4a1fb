package org.tmatesoft.translator.process;

import java.util.Collection;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Parsed command line of a command that takes repository paths: the options it accepts and the
 * paths it is given, checked once parsing is done.
 */
public abstract class CommandOptions extends AbstractCommand {

    protected CommandOptions(CommandLineInput commandLine) throws TranslatorException {
        super(commandLine);
    }

    /**
     * The option named on the command line, looked up among the options of this command.
     */
    protected abstract CommandOption createOption(String optionName, boolean allowsArguments);

    /**
     * The option named on the command line, looked up among the built-in options and the given
     * ones.
     */
    protected CommandOption createOption(String optionName, boolean allowsArguments, Collection options) {
        return findOptionIn(optionName, allowsArguments, options);
    }

    /**
     * Checks the paths given; runs once parsing is done, unless help is requested.
     */
    protected abstract void validatePaths() throws TranslatorException;

    @Override
    protected CommandOption findOption(String arg, boolean isLongOpt) {
        // The base class's isLongOpt flag is passed on as allowsArguments; the subclass resolves
        // the option from the name and that flag.
        return createOption(arg, isLongOpt);
    }

    @Override
    protected void initialize() throws TranslatorException {
        validatePaths();
    }

    public List getPaths() {
        // Public names over the base class's parsed state: the positional arguments are the paths.
        return getPositionalArgs();
    }

    public boolean isHelpRequested() {
        return hasHelp();
    }

    public boolean isSet(CommandOption option) {
        return hasOption(option);
    }
}
