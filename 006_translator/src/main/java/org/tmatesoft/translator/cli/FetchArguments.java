/*
 * Parses the fetch command's arguments: options are looked up in the fetch spec, and exactly one
 * positional argument, the repository path, is required.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandLine;

public class FetchArguments extends CommandParser implements ArgumentSource {
    public FetchArguments(@NotNull CommandLine ctx) throws TranslatorException {
        super(ctx);
    }

    @Override
    @NotNull
    protected CommandOption lookupOption(@NotNull String optionName, boolean logicallyMinus) {
        return findOption(optionName, logicallyMinus, FetchCommand.fetchCommandSpec.getOptions());
    }

    @Override
    protected void configure() throws UsageException {
        // No path and more than one path give different usage errors; for example, "fetch a b"
        // fails with "More than one path specified."
        if (getArgumentList().isEmpty()) {
            throw UsageException.create("Subversion repository path is not specified.");
        }
        if (getArgumentList().size() != 1) {
            throw UsageException.create("More than one path specified.");
        }
    }

    @Override
    public File getRepositoryPath() {
        // When help is requested the path is null, so SubGitCli neither reads settings from nor
        // archives logs into a repository.
        if (hasHelp()) {
            return null;
        }

        return getArgumentFiles().get(0);
    }

    public boolean isSyncRequested() {
        // FetchCommand uses this to schedule a sync instead of fetching with progress output.
        return hasOption(CommandOption.ASYNC);
    }
}
