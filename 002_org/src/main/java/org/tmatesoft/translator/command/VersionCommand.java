/*
 * Handles a command line with no command name. A --version flag prints the about text; otherwise a
 * step named by the parsed command is run if the factory has one, and with neither, nothing
 * happens.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class VersionCommand extends CommandBase {

    static final CommandOption VERSION_OPTION = CommandOption.createWithFlag("version", null, false, false);
    /**
     * setName(null) leaves this definition without a command name, and --version is its only
     * declared option.
     */
    static final Command PIPELINE = new CommandDefinitionBuilder()
            .setName(null)
            .addOption(VERSION_OPTION)
            .build();

    public static ProcessFactory createDefinition() {
        return ProcessFactory.create(PIPELINE, VersionOptions.class, VersionCommand.class);
    }

    public VersionCommand(TaskContext context, VersionOptions command) {
        super(context, command);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        // The version flag takes precedence over any command name, and a missing step is skipped
        // without output.
        if (((VersionOptions) getCommand()).isVersionRequested()) {
            getLog().printAbout();
        } else if (((VersionOptions) getCommand()).hasCommand()) {
            Step step = ((TaskContext) getContext()).createStep(((VersionOptions) getCommand()).commandName());
            if (step != null) {
                step.execute();
            }
        }
    }

}
