/*
 * Holds the arguments of a hook command: the hook name taken from the command, two file paths from
 * the argument list, and the ref changes parsed lazily from the command's input. RefSyncCommand
 * and PostReceiveCommand take it as their arguments object.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.util.TranslatorException;

public class HookArguments implements CommandDescriptor {

    private final String              hookName;
    private final File                 beforeFile;
    private final File                 afterFile;
    private final CommandLineInput context;
    private       List                 parsedArguments;

    public HookArguments(CommandLineInput context) throws TranslatorException {
        this.context = context;

        this.hookName = context.getCommand();

        List argumentList = context.getArguments();
        // Any count other than two fails, and the message includes the raw argument list.
        if (argumentList.size() != 2) {
            throw TranslatorException.of("Invalid arguments for pre-commit hook %s.", argumentList);
        }

        this.beforeFile = new File((String) argumentList.get(0));
        this.afterFile = new File((String) argumentList.get(1));
    }

    @Override
    public String commandName() {
        return hookName;
    }

    protected File getBeforeFile() {
        return beforeFile;
    }

    protected File getAfterFile() {
        return afterFile;
    }

    public List getParsedArguments() {
        // Parsed on the first call and cached; later calls return the same list without reading
        // the input again.
        if (parsedArguments == null) {
            parsedArguments = GitLayoutChange.parseLines(getContext().getInput());
        }
        return parsedArguments;
    }

    public CommandLineInput getContext() {
        return context;
    }
}
