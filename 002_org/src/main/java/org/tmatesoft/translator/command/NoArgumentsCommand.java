/*
 * Parses input for commands that take no positional arguments. Options are resolved against
 * VersionCommand.PIPELINE, and any positional argument is rejected. Helper methods report whether
 * the version option was given and whether the run is a normal one.
 */
package org.tmatesoft.translator.command;

import java.util.List;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class NoArgumentsCommand extends AbstractCommand {
	public NoArgumentsCommand(CommandLineInput aInput) throws TranslatorException {
		super(aInput);
	}

	@Override
	protected CommandOption findOption(String aName, boolean aLong) {
		return findOptionIn(aName, aLong, VersionCommand.PIPELINE.getOptions());
	}

	@Override
	protected void initialize() throws FormattedMessageException {
		// Lists every unexpected argument in the message. For example, arguments "a" and "b" give
		// "Unexpected command arguments: a b".
		if (!getPositionalArgs().isEmpty()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Unexpected command arguments:");
			for (String arg : (List<String>) getPositionalArgs()) {
				buf.append(' ').append(arg);
			}
			throw FormattedMessageException.create(buf.toString());
		}
	}

	final boolean hasVersionOption() {
		return hasOption(VersionCommand.VERSION_OPTION);
	}

	/**
	 * True only when neither the version option nor help was requested.
	 */
	final boolean isNormalRun() {
		return !hasVersionOption() && !hasHelp();
	}

}
