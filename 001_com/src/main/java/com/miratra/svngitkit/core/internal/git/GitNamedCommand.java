package com.miratra.svngitkit.core.internal.git;

import java.io.File;

/**
 * A git command given by name, with no options of its own; the commands of this package extend it
 * and add theirs by overriding addCommandOptions. (The 001 files named it GitCommand, the name of
 * the 003 base class that GitCommandBase is here; twin of 003 NamedGitCommand.)
 */
public class GitNamedCommand extends GitCommandBase {

    private final String commandName;

    /**
     * commandName is returned unchanged by getCommandName and is fixed for the life of the
     * instance.
     */
    public GitNamedCommand( GitExecutor git, File workingDirectory, String commandName ) {
        super( git, workingDirectory );
        this.commandName = commandName;
    }

    @Override
    protected String getCommandName() {
        return commandName;
    }

    /**
     * Adds nothing; subclasses override this to append their options.
     */
    @Override
    protected GitArgs addCommandOptions( GitArgs builder ) {
        return builder;
    }

}
