/*
 * Parses the push command line, which must name exactly one repository path and may request an
 * asynchronous sync.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandOption;

public class PushArguments extends CommandParser implements ArgumentSource {

    public PushArguments(@NotNull CommandLine process) throws TranslatorException {
        super(process);
    }

    /**
     * Option names are matched against the push descriptor's options, with prefix matching when
     * requested.
     */
    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String str, boolean prefix) {
        return findOption(str, prefix, PushCommand.descriptor.getOptions());
    }

    @Override
    protected void configure() throws UsageException {
        // Rejects an empty argument list and more than one path, so getRepositoryPath can take the
        // first file directly.
        if (getArgumentList().isEmpty()) {
            throw UsageException.create("Repository path is not specified.");
        }

        if (getArgumentList().size() != 1) {
            throw UsageException.create("More than one path specified.");
        }
    }

    @Override
    public File getRepositoryPath() {
        // With help requested no path is required, so null is returned.
        if (hasHelp()) {
            return null;
        }

        return getArgumentFiles().get(0);
    }

    public boolean isSyncScheduled() {
        return hasOption(CommandOption.ASYNC);
    }
}
