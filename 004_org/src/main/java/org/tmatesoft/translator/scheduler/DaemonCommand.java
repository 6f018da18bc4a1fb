/*
 * Defines the 'daemon' command, with start, stop and list subcommands and an --http-port option,
 * and executes it. doExecute maps the subcommand to an action, prepares the action's scheduler
 * directory, and then runs the action. 'start' creates and initializes the directory when needed,
 * while 'stop' and 'list' require an existing configured directory.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.AbstractTranslatorCommand;
import org.tmatesoft.translator.applypatch.TranslatorContext;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonCommand extends AbstractTranslatorCommand<DaemonArguments> {
    
    /**
     * These instances are compared with == in createAction and DaemonArguments, so they must stay
     * the ones registered in DEFINITION.
     */
    public static final CommandOption START = CommandOption.create("start", null, false, true, true);
    public static final CommandOption STOP = CommandOption.create("stop", null, false, true, true);
    public static final CommandOption LIST = CommandOption.create("list", null, false, true, true);

    public static final CommandSpec DEFINITION = new CommandSpecBuilder()
        .setName("daemon")
        .addCommand(START)
        .addCommand(STOP)
        .addCommand(LIST)
        .addOption(CommandOption.HTTP_PORT_OPTION)
        .setVisible(true)
        .build();
    
    public static @NotNull ReflectiveCommandFactory<DaemonArguments, TranslatorContext, DaemonCommand> factory() {
        return ReflectiveCommandFactory.of(DEFINITION, DaemonArguments.class, DaemonCommand.class);
    }

    public DaemonCommand(TranslatorContext context, DaemonArguments arguments) {
        super(context, arguments);
    }

    protected void prepareAction(DaemonAction action) throws TranslatorException {
        File root = getArguments().getSharedDaemonPath();
        SchedulerDirectory dir = null;
        // Only StartAction is a background action. initialize() returns true when it wrote the
        // config file, and that becomes the forced flag used by syncBinaries.
        if (action.isBackground()) {
            dir = new SchedulerDirectory(root);
            boolean firstTime = dir.initialize();
            action.setForced(firstTime);
        } else {
            // open() throws unless the root is a directory with a readable config file.
            dir = SchedulerDirectory.open(root);
        }
        action.setDirectory(dir);
    }
    
    @Override
    protected void doExecute() throws TranslatorException {
        DaemonAction action = createAction();
        // Must happen before run(), since every action reads its directory there.
        prepareAction(action);
        action.run();
    }
    
    protected DaemonAction createAction() throws TranslatorException {
        CommandOption subcommand = getArguments().getSubcommand();
        if (subcommand == START) {
            return new StartAction(this, getArguments().getHttpPort());
        } else if (subcommand == STOP) {
            return new StopAction(this);
        } else if (subcommand == LIST) {
            return new CheckAction(this);
        } else {
            // Reached for any subcommand other than the three handled above.
            throw AuthErrors.create("Unknown subcommand '%s'", subcommand.getLongName());
        }
    }
    
}
