package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments of the daemon's service requests (start, start-shared-daemon, test, shutdown): no
 * options and at most one directory.
 */
public class DaemonRequestArgs extends AbstractOptionParser {

    public DaemonRequestArgs(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String name, boolean isLong) {
        // A null option list declares no options for these requests.
        return findOption(name, isLong, null);
    }

    @Override
    protected void execute() throws TranslatorException {
        // Zero or one positional argument passes; two or more throw.
        if (getPositionalArgs().size() > 1) {
            throw TranslatorException.of("Invalid arguments for daemon command %s.", getArguments());
        }
    }

    /**
     * The directory the request names; null when it names none.
     */
    @Nullable
    public File getDirectory() {
        return getPositionalFiles().isEmpty() ? null : getPositionalFiles().get(0);
    }

    /**
     * For requests that need a directory, such as start and start-shared-daemon. A missing
     * directory fails here and not during argument validation.
     */
    @NotNull
    public File requireDirectory() throws TranslatorException {
        final File directory = getDirectory();
        if (directory == null) {
            throw TranslatorException.of("Invalid arguments for daemon command %s: directory is missing.", getArguments());
        }
        return directory;
    }
}
