package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments of a hook request sent to the daemon: the hook's working directory and the repository
 * directory the hook runs for; the ref update lines come as the request's input and the hook's
 * environment variables as its properties.
 */
public class GitHookOptions extends AbstractOptionParser {

    private List<CommitRecord> refUpdates;

    public GitHookOptions(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String name, boolean isLong) {
        return findOption(name, isLong, null);
    }

    @Override
    protected void execute() throws TranslatorException {
        if (getPositionalArgs().size() != 2) {
            throw TranslatorException.of("Invalid arguments for hook daemon command %s.", getArguments());
        }
    }

    @NotNull
    public File getWorkingDirectory() {
        return getPositionalFiles().get(0);
    }

    /**
     * The directory of the repository whose hook sent the request.
     */
    @NotNull
    public File getRepository() {
        return getPositionalFiles().get(1);
    }

    /**
     * The ref updates of the request's input; read once.
     */
    @NotNull
    public List<CommitRecord> getRefUpdates() {
        if (refUpdates == null) {
            refUpdates = CommitRecord.parseList(getArguments().getInput());
        }
        return refUpdates;
    }

    @Nullable
    public Map<String, String> getEnvironmentVariables() {
        return getArguments().getSystemProperties();
    }
}
