package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The command line a hook script runs SubGitHook with: the hook name, then the directory of the
 * repository the hook belongs to, then the hook's own arguments (for example the revision of an
 * svn post-commit hook or the ref of a git update hook).
 */
public class HookSettings extends AbstractOptionParser {

    public HookSettings(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String name, boolean isLong) {
        return findOption(name, isLong, null);
    }

    @Override
    protected void execute() throws TranslatorException {
        // At least the directory must be given, since getDirectory and getParameters both read
        // position 0. Parsing stops here, and the message shows the raw arguments.
        if (getPositionalArgs().isEmpty()) {
            throw TranslatorException.of("Invalid %s hook arguments: %s.", getCommandName(), getArguments().getArguments());
        }
    }

    @Nullable
    public String getHookName() {
        return getCommandName();
    }

    /**
     * The repository directory the hook script passes (a Git directory, or an svn repository).
     */
    @NotNull
    public File getDirectory() {
        // A relative path resolves against the process's working directory.
        return new File(getPositionalArgs().get(0)).getAbsoluteFile();
    }

    /**
     * The hook's own arguments, after the directory.
     */
    @NotNull
    public List<String> getParameters() {
        final List<String> args = getPositionalArgs();
        // This is a view of the positional list, not a copy. It is empty when only the directory
        // was passed.
        return args.subList(1, args.size());
    }
}
