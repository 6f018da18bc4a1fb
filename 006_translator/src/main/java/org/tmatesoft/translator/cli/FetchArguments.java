package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchArguments extends CommandParser implements ArgumentSource {
    public FetchArguments(@NotNull ProcessContext ctx) throws TranslatorException {
        super(ctx);
    }

    @Override
    @NotNull
    protected CommandOption lookupOption(@NotNull String optionName, boolean logicallyMinus) {
        return findOption(optionName, logicallyMinus, FetchCommand.fetchCommandSpec.getOptions());
    }

    @Override
    protected void configure() throws ErrorFactory {
        // Exactly one repository path is required. Zero and two or more paths fail with different
        // messages.
        if (getArgumentList().isEmpty()) {
            throw ErrorFactory.create("Subversion repository path is not specified.");
        }
        if (getArgumentList().size() != 1) {
            throw ErrorFactory.create("More than one path specified.");
        }
    }

    @Override
    public File getRepositoryPath() {
        // With help requested, configure's one-path rule may not have been applied, so null is
        // returned. SubGitCli then skips reading config and archiving logs.
        if (isHelpRequested()) {
            return null;
        }

        return (File) getArgumentFiles().get(0);
    }

    /**
     * This is true when ASYNC_OPTION is given, which makes fetch schedule a sync instead of
     * fetching in the foreground.
     */
    public boolean isSyncRequested() {
        return hasOption(CommandOption.ASYNC_OPTION);
    }
}
