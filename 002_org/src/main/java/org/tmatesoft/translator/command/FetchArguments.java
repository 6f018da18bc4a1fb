/*
 * Parses command-line input for the fetch command. Options are looked up among those of
 * FetchCommand.DEFINITION. Exactly one positional repository path is required, and the async
 * option is exposed as a flag.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchArguments extends AbstractCommand implements RepositoryFileSource {

	public FetchArguments(CommandLineInput aInput) throws TranslatorException {
		super(aInput);
	}

	@Override
	protected CommandOption findOption(String aName, boolean aLong) {
		// Only options declared by the fetch definition are recognized.
		return findOptionIn(aName, aLong, FetchCommand.DEFINITION.getOptions());
	}

	@Override
	protected void initialize() throws FormattedMessageException {
		// Zero paths and two or more paths are both rejected with a message before the command
		// runs.
		if (getPositionalArgs().isEmpty()) {
			throw FormattedMessageException.create("Subversion repository path is not specified.");
		} else if (getPositionalArgs().size() != 1) {
			throw FormattedMessageException.create("More than one path specified.");
		}
	}

	@Override
	public File getFile() {
		// Returns null when help is requested. Otherwise it returns the single positional path as
		// a File.
		return hasHelp() ? null : (File) getPositionalFiles().get(0);
	}

	public boolean isAsync() {
		return hasOption(CommandOption.ASYNC);
	}

}
