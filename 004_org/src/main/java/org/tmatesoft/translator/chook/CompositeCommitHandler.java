package org.tmatesoft.translator.chook;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends every commit to each handler in list order.
 */
public class CompositeCommitHandler implements CommitHandler {

    @NotNull
    public static CommitHandler of(CommitHandler... handlers) {
        return of(Arrays.asList(handlers));
    }

    @NotNull
    public static CommitHandler of(List<CommitHandler> handlers) {
        // A null list gives NONE; an empty list gives a composite that does nothing.
        if (handlers == null) return CommitHandler.NONE;

        // NONE handlers are dropped, and a single remaining handler is returned as it is without a
        // wrapper.
        final List<CommitHandler> filtered = handlers.stream().filter(h -> h != NONE).collect(Collectors.toList());
        if (filtered.size() == 1) return filtered.get(0);
        return new CompositeCommitHandler(filtered);
    }

    private final List<CommitHandler> handlers;

    private CompositeCommitHandler(List<CommitHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void handleCommit(@NotNull RepositoryKey revision, @NotNull ObjectId commitId, @NotNull PersonIdent author, @Nullable String message) {
        for (CommitHandler handler : handlers) {
            handler.handleCommit(revision, commitId, author, message);
        }
    }
}
