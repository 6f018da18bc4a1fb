package org.tmatesoft.translator.cli;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

public class HelpArguments extends CommandArguments {

    public HelpArguments(@NotNull CommandLine delegate) throws TranslatorException {
        super(delegate);
    }

    @Override
    @NotNull
    protected Option getOption(@NotNull String option, boolean argument) {
        // Only options declared on the help command definition are recognised.
        return findOption(option, argument, HelpCommand.COMMAND.getOptions());
    }

    @Override
    protected void validate() {
    }

    /**
     * True only when help was not requested and there are no free arguments; this selects the list
     * of all commands.
     */
    final boolean isBareHelp() {
        return !isHelpRequested() && getFreeArguments().isEmpty();
    }

    @NotNull
    final List<String> getArguments() {
        return getFreeArguments();
    }
}
