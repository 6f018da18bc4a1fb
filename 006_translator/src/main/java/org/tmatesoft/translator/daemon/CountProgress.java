package org.tmatesoft.translator.daemon;

import java.util.Date;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ChangeListener;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook2.ReportScope;
import org.tmatesoft.translator.license.CommitterRegistry;

/**
 * Counts each commit of a committer count into the counter and reports the progress (percent,
 * commit, repository) to the scope of the count.
 */
public class CountProgress extends CommitProgressTracker {

    @NotNull
    private final ReportScope scope;

    public CountProgress(@NotNull CommitterRegistry counter, int totalRepositories, @NotNull Date date, @Nullable ReportScope scope) {
        super(counter, totalRepositories, date, ChangeListener.NOOP);
        // A null scope becomes ReportScope.DEFAULT, so handleCommit never has to check for it.
        this.scope = scope == null ? ReportScope.DEFAULT : scope;
    }

    @Override
    public void handleCommit(@NotNull RepositoryKey repository, @NotNull ObjectId commit, @NotNull PersonIdent author, @Nullable String message) {
        // The commit is counted first, so the percentage reported next already includes it.
        super.handleCommit(repository, commit, author, message);
        scope.reportProgress(getPercentComplete(), CommitId.of(commit), repository);
    }
}
