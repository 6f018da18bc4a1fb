/*
 * Base for hook commands that read ref changes. The project is opened at the hook's first file
 * argument, and a push counts as a command only when it touches exactly one special ref.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;

public abstract class RefSyncCommand extends DaemonCommand {

    private static final String COMMAND_REF_PREFIX = "refs/subgit/command/";

    private static final String FETCH_SYNC_REF = COMMAND_REF_PREFIX + "fetch-sync";
    private static final String FETCH_ASYNC_REF = COMMAND_REF_PREFIX + "fetch-async";

    protected RefSyncCommand(CommandContext commandContext, HookArguments arguments) {
        super(commandContext, arguments);
    }

    @Override
    protected RepositoryLocation createProject() {
        return RepositoryOpener.open(((HookArguments) getArguments()).getBeforeFile());
    }

    protected boolean isSyncRequest(List gitLayoutChanges) {
        return matchesCommand(gitLayoutChanges, FETCH_SYNC_REF);
    }

    protected boolean isAsyncRequest(List gitLayoutChanges) {
        return matchesCommand(gitLayoutChanges, FETCH_ASYNC_REF);
    }

    protected boolean matchesCommand(List gitLayoutChanges, String ref) {
        // A push whose only change is to refs/subgit/command/fetch-sync is a sync request. The
        // same change together with any other ref change is not, and a null list never matches.
        return gitLayoutChanges != null && gitLayoutChanges.size() == 1 && ref.equals(((GitLayoutChange) gitLayoutChanges.get(0)).getRef().getName());
    }
}
