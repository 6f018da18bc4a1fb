package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.internal.BranchEntry;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.author.AuthorFormatter;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.SvnPath;

import org.eclipse.jgit.revwalk.RevCommit;

public class GitCommitInfo {
    private final RepositoryContext context;
    private final CommitId commitId;
    private boolean loaded;
    private RevCommit commit;
    private RevisionEntry revisionEntry;
    private GitCommitInfo parentCommit;

    public GitCommitInfo(RepositoryContext context,
                         CommitId commitId) {
        this.context = context;
        this.commitId = commitId;
        this.loaded = false;
    }

    public CommitId getCommitId() {
        return commitId;
    }

    public CommitId getParentId() {
        return loadCommit().getParentCount() == 0 ? null : CommitId.of(loadCommit().getParent(0));
    }

    public CommitId getTreeId() {
        return loadCommit() == null ? null : CommitId.of(loadCommit().getTree());
    }

    public CommitId getParentTreeId() {
        return getParentCommit() == null ? null : getParentCommit().getTreeId();
    }

    public SvnPath getPath() {
        RevisionEntry scd = loadRevisionEntry();
        if (scd == null) {
            return null;
        }

        BranchEntry srd = getContext().findBranch(scd.getBranchKey());
        if (srd == null) {
            return null;
        }

        return srd.getPath();
    }

    public SvnPath getParentPath() {
        return getParentCommit() == null ? null : getParentCommit().getPath();
    }

    public long getRevision() {
        RevisionEntry scd = loadRevisionEntry();
        return scd == null ? -1 : scd.getRevision();
    }

    public long getParentRevision() {
        return getParentCommit() == null ? -1 : getParentCommit().getRevision();
    }

    public String getMessage() {
        return loadCommit().getFullMessage();
    }

    public String formatAuthor(AuthorFormatter fmt) {
        return fmt.format(loadCommit().getAuthorIdent());
    }

    private RepositoryContext getContext() {
        return context;
    }

    private CommitId getCommitIdInternal() {
        return commitId;
    }

    public GitCommitInfo getParentCommit() {
        if (parentCommit == null) {
            parentCommit = createParent();
        }
        return parentCommit;
    }

    private GitCommitInfo createParent() {
        return new GitCommitInfo(getContext(), getParentId());
    }

    private RevisionEntry loadRevisionEntry() {
        if (revisionEntry == null) {
            revisionEntry = findRevisionEntry();
        }
        return revisionEntry;
    }

    private RevisionEntry findRevisionEntry() {
        CommitId commitId = getCommitIdInternal();
        if (commitId == null) {
            return null;
        }
        return context.getRevisionMap().findEntry(commitId);
    }

    private RevCommit loadCommit() {
        if (!loaded) {
            loaded = true;
            this.commit = fetchCommit();
        }
        return commit;
    }

    private RevCommit fetchCommit() {
        if (getCommitIdInternal() == null) {
            return null;
        }

        return getContext().readCommit(getCommitIdInternal());
    }
}
