package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import com.miratra.svngitkit.core.internal.authors.AuthorResolver;

import java.util.Date;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.registry.AuthorCounter;
import org.tmatesoft.translator.registry.CommitRecord;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.CommitterReport;
import org.tmatesoft.translator.util.Version;

/**
 * Commit observer that enforces the license's committer limits. It records each commit author
 * dated within the last year and throws a warning once a limit is exceeded.
 */
public class CommitterLimitCheck implements CommitObserver {
    @NotNull
    private final AuthorResolver mailMapper;
    private final int maxCommitters;
    @Nullable
    private final AuthorCounter committerSet;
    private final int maxGitCommitters;
    @Nullable
    private final AuthorCounter gitCommitterSet;
    private final Date startDate;

    public static CommitObserver forRepository(@NotNull RepositoryKey repo, @NotNull RepositorySettings registration, @NotNull CommitterReport report, @NotNull AuthorResolver resolver) {
        String licenseId = registration.getActiveLicenseId();
        // With no active license, or a disabled one, no limit is checked.
        if (licenseId == null) {
            return NONE;
        }
        if (registration.isDisabled(licenseId)) {
            return NONE;
        }

        int maxCommitters = registration.getMaxCommitters(licenseId);
        int maxGitCommitters = registration.getMaxGitCommitters(licenseId);
        // A limit applies only when it is positive and not Integer.MAX_VALUE. Zero, negative
        // values and MAX_VALUE mean unlimited. The report is prepared only if at least one limit
        // applies, and a counter is taken only for the limits that apply.
        if ((maxCommitters > 0 && maxCommitters != Integer.MAX_VALUE)
                || (maxGitCommitters > 0 && maxGitCommitters != Integer.MAX_VALUE)) {
            report.prepare(repo, resolver);

            AuthorCounter committerSet = (maxCommitters > 0 && maxCommitters != Integer.MAX_VALUE) ? report.getCommitterSet() : null;
            AuthorCounter gitCommitterSet = (maxGitCommitters > 0 && maxGitCommitters != Integer.MAX_VALUE) ? report.getGitCommitterSet() : null;
            return new CommitterLimitCheck(resolver, maxCommitters, committerSet, maxGitCommitters, gitCommitterSet);
        }
        return NONE;
    }

    public CommitterLimitCheck(
            @NotNull AuthorResolver mailMapper,
            int maxCommitters,
            @Nullable AuthorCounter committerSet,
            int maxGitCommitters,
            @Nullable AuthorCounter gitCommitterSet) {
        this.mailMapper = mailMapper;
        this.maxCommitters = maxCommitters;
        this.committerSet = committerSet;
        this.maxGitCommitters = maxGitCommitters;
        this.gitCommitterSet = gitCommitterSet;
        // The start is fixed when the check is constructed, so commits are measured against one
        // year before that moment.
        this.startDate = LicenseChecker.getOneYearAgo();
    }

    private boolean isAfterStart(@NotNull Date date) {
        // A null start date lets every commit be counted.
        if (startDate == null) {
            return true;
        }

        // A commit dated exactly at the start is still counted.
        return date.after(startDate) || date.equals(startDate);
    }

    @Override
    @SneakyThrows
    public void handleCommit(@NotNull RepositoryKey repo, @NotNull ObjectId commit, @NotNull PersonIdent author, @Nullable String message) {
        if (!isAfterStart(author.getWhen())) {
            return;
        }

        String mappedEmail = mailMapper.resolve(author);
        CommitRecord record = new CommitRecord(author, mappedEmail, commit.name(), repo);
        if (committerSet != null) {
            // The commit is added before counting, so the committer who pushes the count over the
            // limit is the one named. With maxCommitters 5, the warning is thrown when count()
            // reaches 6.
            committerSet.add(record);
            int committers = committerSet.count();
            if (committers > maxCommitters) {
                String committerName = record.getAuthorName();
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
        if (gitCommitterSet != null) {
            // This check is independent of the first one, but it is reached only if the first
            // limit did not throw.
            gitCommitterSet.add(record);
            int committers = gitCommitterSet.count();
            if (committers > maxGitCommitters) {
                String committerName = record.getAuthorName();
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
