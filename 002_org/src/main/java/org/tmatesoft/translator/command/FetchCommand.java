/*
 * Runs the fetch command. It opens the repository at the path argument, reads its configuration,
 * and asks the daemon through a DaemonClient to fetch. In async mode the fetch is only scheduled,
 * and "Done." is printed when the MessageHandler reports success. In sync mode, progress is
 * relayed through a SyncProgressReporter. createRegistry ties the definition to FetchArguments and
 * FetchCommand.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.daemon.SyncProgressReporter;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand extends CommandBase {

	public static final Command DEFINITION = new CommandDefinitionBuilder()
		.setName("fetch"). //$NON-NLS-1$
		addOption(CommandOption.ASYNC).
		build();

	public static ProcessFactory createRegistry() {
		return ProcessFactory.create(DEFINITION, FetchArguments.class, FetchCommand.class);
	}

	public FetchCommand(TaskContext aContext, FetchArguments aCommand) {
		super(aContext, aCommand);
	}

	@Override
	protected void doExecute() throws TranslatorException {
		getLog().printHeader();
		getLog().printBlankLine();
		// The path comes from FetchArguments.getFile, which initialize has restricted to exactly
		// one positional argument.
		RepositoryLocation location = RepositoryOpener.open(((FetchArguments) getCommand()).getFile());
		RepositoryConfig repository = location.openRepository(getEnvironment()).getRepositoryModel();
		// The task context doubles as the RepositoryCleaner, so the cast requires the context to
		// implement that interface.
		DaemonClient client = new DaemonClient(repository.getDaemonConfig(), location.getTempDir(), getEnvironment(), (RepositoryCleaner) getContext(), "fetch command");
		if (((FetchArguments) getCommand()).isAsync()) {
			MessageHandler handler = new MessageHandler(this, true);
			getLog().print("Scheduling sync... ");
			client.fetch(handler);
			// "Done." is printed only when handler.execute returns true. Otherwise the header line
			// "Scheduling sync... " is left without a result.
			if (handler.execute()) {
				getLog().println("Done.", new Object[0]);
			}
		} else {
			MessageHandler handler = new MessageHandler(this, false);
			SyncProgressReporter progressReporter = new SyncProgressReporter(handler, repository);
			// In sync mode the reporter is both the sync listener and the bridge to the handler
			// that prints progress.
			client.fetch((SyncListener) progressReporter);
		}
	}

	@Override
	public boolean isActive() {
		// Always reports itself as inactive.
		return false;
	}

}
