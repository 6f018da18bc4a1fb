/*
 * Parses the help command's arguments and resolves options only against HelpCommand.COMMAND's
 * option list, with no extra configuration. isBareHelp is true when neither a help flag nor any
 * positional argument was given; HelpCommand prints general usage in that case.
 */
package org.tmatesoft.translator.cli;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.process.CommandOption;

public class HelpArguments extends CommandParser {

    public HelpArguments(@NotNull CommandLine delegate) throws TranslatorException {
        super(delegate);
    }

    @Override
    @NotNull
    protected CommandOption lookupOption(@NotNull String option, boolean argument) {
        return findOption(option, argument, HelpCommand.COMMAND.getOptions());
    }

    @Override
    protected void configure() {
    }

    final boolean isBareHelp() {
        return !hasHelp() && getArgumentList().isEmpty();
    }

    @NotNull
    final List<String> getArguments() {
        return getArgumentList();
    }
}
