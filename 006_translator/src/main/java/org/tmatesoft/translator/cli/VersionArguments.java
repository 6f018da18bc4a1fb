package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class VersionArguments extends CommandParser {

	public VersionArguments(@NotNull ProcessContext ctx)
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
	protected void configure() throws ErrorFactory {
		// This command accepts no positional arguments. For example, "a b" fails with "Unexpected
		// command arguments: a b".
		if (!getArgumentList().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Unexpected command arguments:");
			for (String arg : getArgumentList()) {
				sb.append(' ').append(arg);
			}
			throw ErrorFactory.create(sb.toString());
		}
	}

	final boolean isVersionRequested() {
		return hasOption(VersionCommand.versionOption);
	}

	/**
	 * True only when neither --version nor help was given.
	 */
	final boolean isDefault() {
		return !isVersionRequested() && !isHelpRequested();
	}
}
