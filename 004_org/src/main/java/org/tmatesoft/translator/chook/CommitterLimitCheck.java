/*
 * Enforces the committer limits of a registration key on incoming commits. create reads two limits
 * from the repository settings, ttl and size, and builds a checker only when at least one of them
 * is positive and not Integer.MAX_VALUE; otherwise it returns NONE. Each handled commit dated on
 * or after the counting start date is mapped to an SVN author name and registered in each active
 * CommitterRegistry. A FormattedException is thrown once a registry's size2 exceeds its limit. The
 * registries come from the SyncErrorStore after applyMappings has run with the same
 * IdentityResolver that handleCommit later uses.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.Date;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.license.CommitterInfo;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.SyncErrorStore;

public class CommitterLimitCheck implements CommitHandler {
    @NotNull
    private final IdentityResolver authorMapper;
    /**
     * Limit checked against svnCommitters; create passes the ttl value here.
     */
    private final int committersLimit;

    @Nullable
    private final CommitterRegistry svnCommitters;

    /**
     * Limit checked against gitCommitters; create passes the size value here.
     */
    private final int gitCommittersLimit;

    @Nullable
    private final CommitterRegistry gitCommitters;

    /**
     * Counting start, read once at construction; null means commits of any date are counted.
     */
    private final Date since;

    public static CommitHandler create(@NotNull RepositoryKey key, @NotNull RepositorySettings settings, @NotNull SyncErrorStore errorStore, @NotNull IdentityResolver authorMapper) {
        String evaluationKey = settings.getUuid();
        if (evaluationKey == null) {
            return NONE;
        }

        if (settings.isAtlassianStash(evaluationKey)) {
            return NONE;
        }

        int ttl = settings.getTtl(evaluationKey);
        int size = settings.getSize(evaluationKey);

        // Zero, negatives and Integer.MAX_VALUE all count as no limit. Example: ttl 5 with size
        // Integer.MAX_VALUE passes this check, and below only the svnCommitters registry is kept,
        // with limit 5.
        if (!(ttl > 0 && ttl != Integer.MAX_VALUE) && !(size > 0 && size != Integer.MAX_VALUE)) {
            return NONE;
        }

        // Runs before either registry is taken from the store.
        errorStore.applyMappings(key, authorMapper);

        CommitterRegistry svnCommitters = ttl > 0 && ttl != Integer.MAX_VALUE
                ? errorStore.getUnknownErrors()
                : null;

        CommitterRegistry gitCommitters = size > 0 && size != Integer.MAX_VALUE
                ? errorStore.getGitToSvnErrors()
                : null;

        return new CommitterLimitCheck(authorMapper, ttl, svnCommitters, size, gitCommitters);
    }

    public CommitterLimitCheck(@NotNull IdentityResolver authorMapper, int committersLimit, @Nullable CommitterRegistry svnCommitters, int gitCommittersLimit, @Nullable CommitterRegistry gitCommitters) {
        this.authorMapper = authorMapper;
        this.committersLimit = committersLimit;
        this.svnCommitters = svnCommitters;
        this.gitCommittersLimit = gitCommittersLimit;
        this.gitCommitters = gitCommitters;
        this.since = RegistrationDates.getCountingStartDate();
    }

    private boolean isAfterStart(@NotNull Date when) {
        if (since == null) {
            return true;
        }
        // Inclusive bound: a commit stamped exactly at since is still counted.
        return when.after(since) || when.equals(since);
    }

    @Override
    @SneakyThrows
    public void handleCommit(@NotNull RepositoryKey key, @NotNull ObjectId commit, @NotNull PersonIdent author, @Nullable String logMessage) {
        if (!isAfterStart(author.getWhen())) {
            return;
        }

        String svnAuthor = authorMapper.mapAuthorName(author);
        // The committer is registered before the count is read, so the current committer is part
        // of the total that is compared.
        CommitterInfo committer = new CommitterInfo(author, svnAuthor, commit.name(), key);

        if (svnCommitters != null) {
            svnCommitters.register(committer);
            int count = svnCommitters.size2();
            // Strictly greater: with limit 5, a count of 5 passes and 6 throws, naming the
            // committer just registered.
            if (count > committersLimit) {
                throw new FormattedException(
                        "You have exceeded committers limit set up by your %1$s registration key:\n" +
                                "    Up to %2$s Git committers are allowed; %3$s Git committers have been found.\n" +
                                "\n" +
                                "The following committer is not allowed to submit new changes to this repository:\n" +
                                "    %4$s <%5$s>\n",
                        Version.getInstance().getName(), this.committersLimit, count, committer.getName(), committer.getEmail());
            }
        }

        // Reached only when the first check did not throw, so a rejected commit is never
        // registered here.
        if (gitCommitters != null) {
            gitCommitters.register(committer);
            int count = gitCommitters.size2();
            if (count > gitCommittersLimit) {
                throw new FormattedException(
                        "You have exceeded Git committers limit set up by your %1$s registration key:\n" +
                                "    Up to %2$s Git committers are allowed; %3$s Git committers have been found.\n" +
                                "\n" +
                                "The following committer is not allowed to submit new changes to this repository:\n" +
                                "    %4$s <%5$s>\n",
                        Version.getInstance().getName(), this.gitCommittersLimit, count, committer.getName(), committer.getEmail());
            }
        }
    }
}
