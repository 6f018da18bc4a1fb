/*
 * Wraps another CommitHandler: each commit's author identity is passed through an
 * IdentityResolver, and the result goes to the next handler along with the unchanged commit and
 * identity.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthorMappingCommitHandler implements CommitHandler {

    @NotNull
    private final com.miratra.svngitkit.core.internal.authors.IdentityResolver authorMapper;
    @NotNull
    private final CommitHandler next;

    public AuthorMappingCommitHandler(@NotNull com.miratra.svngitkit.core.internal.authors.IdentityResolver authorMapper, @NotNull CommitHandler next) {
        this.authorMapper = authorMapper;
        this.next = next;
    }

    @Override
    public void handleCommit(@NotNull RepositoryKey repositoryKey, @NotNull ObjectId commit, @NotNull PersonIdent ident, @Nullable String trailer) {
        // The incoming trailer argument is not used. The resolver's result takes its place as the
        // fourth argument to next.
        String mappedIdent = authorMapper.mapAuthorName(ident);
        next.handleCommit(repositoryKey, commit, ident, mappedIdent);
    }
}
