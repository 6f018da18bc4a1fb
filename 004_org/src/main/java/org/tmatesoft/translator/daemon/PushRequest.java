package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments for daemon commands. Exactly one argument is required: the repository directory.
 */
public class PushRequest extends AbstractOptionParser {

    /**
     * Arguments of the push request: one repository directory and the options declared by
     * PUSH_COMMAND.
     */
    public PushRequest(@NotNull ParsedCommandLine parsed) throws TranslatorException {
        super(parsed);
    }

    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String option, boolean isGitOption) {
        // Unlike DaemonRequestArgs, options are looked up among those PUSH_COMMAND declares.
        return findOption(option, isGitOption, PushCommand.PUSH_COMMAND.getOptions());
    }

    @Override
    protected void execute() throws TranslatorException {
        // Zero arguments or two or more both fail validation before getDirectory can be called.
        if (getPositionalArgs().size() != 1) {
            throw TranslatorException.of("Invalid arguments for fetch daemon command %s.", getArguments());
        }
    }

    public boolean isBranchUpdate() {
        return hasOption(CommandOption.BRANCH_UPDATE);
    }

    /**
     * The name the 006 PushCommand uses: with the option the 006 DaemonClient sends (async), the
     * push is queued and its output is forwarded raw instead of through a sync listener.
     */
    public boolean isBackground() {
        return hasOption(CommandOption.ASYNC);
    }

    @NotNull
    public File getDirectory() {
        // Index 0 exists only after execute() has accepted exactly one argument.
        return getPositionalFiles().get(0);
    }

}
