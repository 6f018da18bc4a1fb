/*
 * Rejects a commit whose identity has no entry in the authors mapping. handleCommit asks the
 * IdentityResolver for a mapped name and, when none exists, throws a FormattedException that names
 * the person and the configuration entry that switches this check off.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigEntry;

public class AuthorMappingValidator implements CommitHandler {
    @NotNull
    private final IdentityResolver authorsMapping;

    public AuthorMappingValidator(@NotNull IdentityResolver authorsMapping) {
        this.authorsMapping = authorsMapping;
    }

    @Override
    @SneakyThrows
    public void handleCommit(@NotNull RepositoryKey repositoryKey,
            @NotNull ObjectId id,
            @NotNull PersonIdent author,
            @Nullable String message) {
        // Only the PersonIdent is consulted; the repository key, object id and message play no
        // part. A null result is the sole failure case.
        String svnAuthor = authorsMapping.mapAuthorName(author);
        if (svnAuthor == null) {
            // @SneakyThrows lets this exception leave a method whose interface declares none. The
            // format uses %1$s and %2$s twice each, so the name and email show up both in the
            // header and in option 2; %3$s is the string form of the config entry.
            throw new org.tmatesoft.translator.util.FormattedException(
                    "Authors mapping has no record for the following committer:\n" +
                            "    %1$s <%2$s>\n\n" +
                            "Choose one of the following options to fix the problem:\n" +
                            "1) Set correct committer to every commit you're trying to push;\n" +
                            "2) Add '%1$s <%2$s>' to the authors mapping;\n" +
                            "3) Set '%3$s' to 'false' in SubGit configuration file.",
                    author.getName(),
                    author.getEmailAddress(),
                    ConfigEntry.REQUIRE_AUTHORS_MAPPING.toString()
            );
        }
    }
}
