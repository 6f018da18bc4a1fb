/*
 * Holds the help command's arguments. Options are resolved against Step.DEFINITION, there is no
 * validation, and the positional arguments are the command names to describe.
 */
package org.tmatesoft.translator.command;

import java.util.List;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.TranslatorException;

public class StepArguments extends AbstractCommand {

	public StepArguments(CommandLineInput aInput) throws TranslatorException {
		super(aInput);
	}

	@Override
	protected CommandOption findOption(String aName, boolean aLong) {
		return findOptionIn(aName, aLong, Step.DEFINITION.getOptions());
	}

	@Override
	protected void initialize() {}

	final boolean isPlainHelp() {
		// True only when no help flag was given and no command name follows, which makes Step
		// print the full usage list.
		return !hasHelp() && getPositionalArgs().isEmpty();
	}


    final List getCommandNames() {
        return getPositionalArgs();
    }

}
