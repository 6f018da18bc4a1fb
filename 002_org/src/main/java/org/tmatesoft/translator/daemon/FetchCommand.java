/*
 * Runs the fetch daemon command. It opens the repository named by the single positional argument,
 * then asks the daemon entry found through the sync queue factory to fetch. With the async option
 * the output adapter is passed directly as the message sink; otherwise it is wrapped in a
 * DelegatingSyncListener so that sync events reach the command output.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand extends DaemonCommand {

    /**
     * Shared with FetchDaemonArguments, which looks options up in this definition.
     */
    static final Command FETCH_COMMAND = new CommandDefinitionBuilder()
            .setName("fetch")
            .addOption(CommandOption.ASYNC)
            .build();

    public static ProcessFactory describe() {
        return ProcessFactory.create(FETCH_COMMAND, FetchDaemonArguments.class, FetchCommand.class);
    }

    public FetchCommand(CommandContext commandContext, FetchDaemonArguments arguments) {
        super(commandContext, arguments);
    }

    @Override
    protected RepositoryLocation createProject() {
        return RepositoryOpener.open(((FetchDaemonArguments) getArguments()).getTargetPath());
    }

    @Override
    public void execute() throws TranslatorException {
        Log.getInstance().info("Running fetch command.");

        SyncQueueFactory syncQueueFactory = fetchResult().getSyncQueueFactory();
        // Both branches send their output through this adapter to the command context.
        OutputAdapter outputAdapter = new OutputAdapter((CommandContext) getContext());

        if (((FetchDaemonArguments) getArguments()).isAsync()) {
            lookupDaemonEntry(syncQueueFactory).fetch(outputAdapter);
        } else {
            DelegatingSyncListener syncListener = new DelegatingSyncListener(outputAdapter);
            // The cast picks the fetch variant that takes a SyncListener rather than a plain sink.
            lookupDaemonEntry(syncQueueFactory).fetch((SyncListener) syncListener);
        }
    }
}
