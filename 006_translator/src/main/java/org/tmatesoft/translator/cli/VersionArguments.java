/*
 * Parses the invocation that has no command word. It accepts only the version option and help, and
 * reports which of the two, if either, was given.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandLine;

public class VersionArguments extends CommandParser {

	public VersionArguments(@NotNull CommandLine ctx)
			throws TranslatorException {
		super(ctx);
	}

	@Override
	@NotNull
	protected CommandOption lookupOption(@NotNull String optionName,
			boolean logicallyMinus) {
		return findOption(optionName, logicallyMinus,
				VersionCommand.versionCommandSpec.getOptions());
	}

	@Override
	protected void configure() throws UsageException {
		// Any positional argument is a usage error listing all of them; for example, "a b" gives
		// "Unexpected command arguments: a b".
		if (!getArgumentList().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Unexpected command arguments:");
			for (String arg : getArgumentList()) {
				sb.append(' ').append(arg);
			}
			throw UsageException.create(sb.toString());
		}
	}

	final boolean isVersionRequested() {
		return hasOption(VersionCommand.versionOption);
	}

	final boolean isDefault() {
		// True when neither the version option nor help was given, the case in which
		// VersionCommand shows help.
		return !isVersionRequested() && !hasHelp();
	}
}
