/*
 * Handles the invocation with no command name. The version option prints version information, and
 * a bare invocation runs the help command found through the shared context. When help itself was
 * requested, run prints nothing here.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class VersionCommand extends ConfigureCommandBase<VersionArguments> {

    static final CommandOption versionOption
        = CommandOption.create("version", null, false, false);
    
    /**
     * The null name makes this the spec for the bare invocation, so SubGitCli labels its logs with
     * "null".
     */
    static final Command versionCommandSpec
        = new CommandDefinitionBuilder()
            .name((String)null)
        	.option(versionOption)
            .build();
    
    @NotNull
    public static TaskFactory<VersionArguments, ConfigureContext, VersionCommand> runHooks() {
        return TaskFactory.create(versionCommandSpec,
                VersionArguments.class, VersionCommand.class);
    }

    public VersionCommand(@NotNull ConfigureContext ctx, @NotNull VersionArguments options) {
        super(ctx, options);
    }

    @Override
    protected void run() throws TranslatorException {
        if (getArguments().isVersionRequested()) {
        	getConsole().printVersion();
        } else if (getArguments().isDefault()) {
        	// Looked up by the parsed command name, which is null for this spec; if no help
        	// command is found, nothing is printed.
        	HelpCommand helpCommand = getContext().findHook(getArguments().getCommandName());
            if (helpCommand != null) {
            	helpCommand.execute();
            }
        }
    }
}
