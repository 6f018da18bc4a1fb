/*
 * Enforces the committer counts allowed by the active license while commits are handled.
 * forRepository reads the two limits and returns either the shared NONE handler or an instance
 * bound to registries taken from the SyncErrorStore. For each commit whose author date is not
 * older than one year before the instance was built, handleCommit builds a CommitterInfo from the
 * author and the resolver's mapped name. It registers that record in each non-null registry and
 * throws CommandWarningException as soon as that registry's size2 exceeds its limit. The
 * registries belong to the store, so what they accumulate lives there rather than in this object.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.Date;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.license.CommitterInfo;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.Version;

public class CommitterLimitCheck implements CommitHandler {
    @NotNull
    private final IdentityResolver mailMapper;
    /**
     * Compared only when committerSet is non-null; forRepository passes the raw value through, and
     * sets committerSet to null when this is zero, negative or Integer.MAX_VALUE.
     */
    private final int maxCommitters;
    @Nullable
    private final CommitterRegistry committerSet;
    /**
     * Same rule as maxCommitters, paired with gitCommitterSet.
     */
    private final int maxGitCommitters;
    @Nullable
    private final CommitterRegistry gitCommitterSet;
    /**
     * Lower bound for counted author dates, fixed at construction from
     * LicenseChecker.getOneYearAgo() for the object's whole lifetime.
     */
    private final Date startDate;

    /**
     * Returns NONE when no license is active, the license is disabled, or neither limit is a real
     * cap; a limit counts only if it is positive and not Integer.MAX_VALUE. Example: maxCommitters
     * 5 and maxGitCommitters 0 give a check with committerSet from getUnknownErrors and a null
     * gitCommitterSet.
     */
    public static CommitHandler forRepository(@NotNull RepositoryKey repo, @NotNull RepositorySettings registration, @NotNull SyncErrorStore report, @NotNull IdentityResolver resolver) {
        String licenseId = registration.getActiveLicenseId();
        if (licenseId == null) {
            return NONE;
        }
        if (registration.isDisabled(licenseId)) {
            return NONE;
        }

        int maxCommitters = registration.getMaxCommitters(licenseId);
        int maxGitCommitters = registration.getMaxGitCommitters(licenseId);
        if ((maxCommitters > 0 && maxCommitters != Integer.MAX_VALUE)
                || (maxGitCommitters > 0 && maxGitCommitters != Integer.MAX_VALUE)) {
            // Mappings are applied to the store before its registries are handed out, and only
            // when at least one limit will be enforced.
            report.applyMappings(repo, resolver);

            CommitterRegistry committerSet = (maxCommitters > 0 && maxCommitters != Integer.MAX_VALUE) ? report.getUnknownErrors() : null;
            CommitterRegistry gitCommitterSet = (maxGitCommitters > 0 && maxGitCommitters != Integer.MAX_VALUE) ? report.getGitToSvnErrors() : null;
            return new CommitterLimitCheck(resolver, maxCommitters, committerSet, maxGitCommitters, gitCommitterSet);
        }
        return NONE;
    }

    public CommitterLimitCheck(
            @NotNull IdentityResolver mailMapper,
            int maxCommitters,
            @Nullable CommitterRegistry committerSet,
            int maxGitCommitters,
            @Nullable CommitterRegistry gitCommitterSet) {
        this.mailMapper = mailMapper;
        this.maxCommitters = maxCommitters;
        this.committerSet = committerSet;
        this.maxGitCommitters = maxGitCommitters;
        this.gitCommitterSet = gitCommitterSet;
        this.startDate = LicenseChecker.getOneYearAgo();
    }

    /**
     * Inclusive bound: a date equal to startDate counts, and a null startDate lets every date
     * through.
     */
    private boolean isAfterStart(@NotNull Date date) {
        if (startDate == null) {
            return true;
        }

        return date.after(startDate) || date.equals(startDate);
    }

    @Override
    @SneakyThrows
    public void handleCommit(@NotNull RepositoryKey repo, @NotNull ObjectId commit, @NotNull PersonIdent author, @Nullable String message) {
        // Older commits are skipped before registration, so they never add to either count.
        if (!isAfterStart(author.getWhen())) {
            return;
        }

        String mappedEmail = mailMapper.mapAuthorName(author);
        CommitterInfo record = new CommitterInfo(author, mappedEmail, commit.name(), repo);
        if (committerSet != null) {
            committerSet.register(record);
            int committers = committerSet.size2();
            // Strict comparison: with a limit of 3 the warning is thrown once size2 reports 4. The
            // record is registered before the check, so the committer named in the message stays
            // registered.
            if (committers > maxCommitters) {
                String committerName = record.getName();
                String committerEmail = record.getEmail();

                throw new CommandWarningException(
                        "You have exceeded committers limit set up by your %1$s registration key:\n" +
                        "    Up to %2$s Git committers are allowed; %3$s Git committers have been found.\n\n" +
                        "The following committer is not allowed to submit new changes to this repository:\n" +
                        "    %4$s <%5$s>\n",
                        Version.getInstance().getReadableName(), maxCommitters, committers, committerName, committerEmail
                );
            }
        }
        // Reached only if the first check did not throw; the same record is registered here
        // independently.
        if (gitCommitterSet != null) {
            gitCommitterSet.register(record);
            int committers = gitCommitterSet.size2();
            if (committers > maxGitCommitters) {
                String committerName = record.getName();
                String committerEmail = record.getEmail();

                throw new CommandWarningException(
                        "You have exceeded Git committers limit set up by your %1$s registration key:\n" +
                        "    Up to %2$s Git committers are allowed; %3$s Git committers have been found.\n\n" +
                        "The following committer is not allowed to submit new changes to this repository:\n" +
                        "    %4$s <%5$s>\n",
                        Version.getInstance().getReadableName(), maxGitCommitters, committers, committerName, committerEmail
                );
            }
        }
    }
}
