/*
 * Lazily reads facts about one Git commit and its first parent: the commit object, its tree and
 * the SVN revision metadata tied to it. The branch binding is found through the metadata's root
 * URL. The parent is another GitCommitInfo built on demand, so the parent getters chain through
 * it. A null commit id makes the commit and metadata lookups return null, so getRevision gives -1
 * and getPath gives null.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.eclipse.jgit.revwalk.RevCommit;

public class GitCommitInfo {
    private final GitSvnRepository context;
    private final CommitId commitId;
    /**
     * Kept separate from commit so that a null fetch result is cached as well and the commit is
     * not fetched again.
     */
    private boolean loaded;
    private RevCommit commit;
    private Metadata revisionEntry;
    private GitCommitInfo parentCommit;

    public GitCommitInfo(GitSvnRepository context,
                         CommitId commitId) {
        this.context = context;
        this.commitId = commitId;
        this.loaded = false;
    }

    public CommitId getCommitId() {
        return commitId;
    }

    public CommitId getParentId() {
        // Only the first parent is used. A commit with no parents gives null.
        return loadCommit().getParentCount() == 0 ? null : CommitId.of(loadCommit().getParent(0));
    }

    public CommitId getTreeId() {
        return loadCommit() == null ? null : CommitId.of(loadCommit().getTree());
    }

    public CommitId getParentTreeId() {
        // For a root commit the parent object has a null id, so its tree id, path and revision
        // come back as null, null and -1.
        return getParentCommit() == null ? null : getParentCommit().getTreeId();
    }

    public BranchBinding getPath() {
        Metadata scd = loadRevisionEntry();
        if (scd == null) {
            return null;
        }

        // If no path entry exists for the metadata root URL, there is no binding and the result is
        // null.
        PathEntry srd = getContext().findEntry(scd.getRootUrl());
        if (srd == null) {
            return null;
        }

        return srd.getBinding();
    }

    public BranchBinding getParentPath() {
        return getParentCommit() == null ? null : getParentCommit().getPath();
    }

    public long getRevision() {
        Metadata scd = loadRevisionEntry();
        // Gives -1 when the commit has no revision metadata.
        return scd == null ? -1 : scd.getRevision();
    }

    public long getParentRevision() {
        return getParentCommit() == null ? -1 : getParentCommit().getRevision();
    }

    public String getMessage() {
        return loadCommit().getFullMessage();
    }

    public String formatAuthor(IdentityResolver fmt) {
        return fmt.mapAuthorName(loadCommit().getAuthorIdent());
    }

    private GitSvnRepository getContext() {
        return context;
    }

    private CommitId getCommitIdInternal() {
        return commitId;
    }

    public GitCommitInfo getParentCommit() {
        // The parent object is built once and reused on later calls.
        if (parentCommit == null) {
            parentCommit = createParent();
        }
        return parentCommit;
    }

    private GitCommitInfo createParent() {
        return new GitCommitInfo(getContext(), getParentId());
    }

    private Metadata loadRevisionEntry() {
        // A null lookup result is not cached, so a commit without metadata is looked up again on
        // each call.
        if (revisionEntry == null) {
            revisionEntry = findRevisionEntry();
        }
        return revisionEntry;
    }

    private Metadata findRevisionEntry() {
        CommitId commitId = getCommitIdInternal();
        if (commitId == null) {
            return null;
        }
        return context.getCommitHandler().find(commitId);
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

        return getContext().findCommit(getCommitIdInternal());
    }
}
