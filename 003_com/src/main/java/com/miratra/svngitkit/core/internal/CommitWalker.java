/*
 * Finds the nearest first-parent ancestor of a start commit that carries a repository binding,
 * together with the remote and branch that binding belongs to. commits hands the walk to
 * CommitIterator, which calls setMetadata and setCommit back on this object when it reaches a
 * bound commit. Until some caller drives the iterator to that point, commit, metadata, branch and
 * remoteRef stay null. tryResolve is the fallback when no bound commit exists, and the trailing
 * methods are aliases that delegate to the accessors above.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.iteration.CommitProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitWalker implements CommitProvider
{
    private final GitContext repository;
    private final CommitId objectId;

    /**
     * commit and metadata are filled only through their setters, which CommitIterator calls during
     * a walk; branch and remoteRef come from setMetadata or tryResolve.
     */
    private RevCommit commit;
    private RepoBinding metadata;
    private Branch branch;
    private RepositoryConfig remoteRef;
    /**
     * Set only by tryResolve; when present, getUrl returns it instead of the binding's repository
     * reference.
     */
    private RefSpec remoteUrl;

    public CommitWalker(GitContext repository, CommitId objectId)
    {
        this.repository = repository;
        this.objectId = objectId;
    }

    /**
     * Builds a new CommitIterator on every call. A start commit that cannot be parsed yields an
     * empty iterator instead of an exception, and fields set by an earlier walk are not reset
     * here.
     */
    @Override
    public Iterator commits()
    {
        try {
            RevCommit start = this.repository.parseCommit(objectId);
            return new CommitIterator(this, repository, start);
        } catch (GitKitException2 e) {
            return Collections.<RevCommit>emptyList().iterator();
        }
    }

    public RevCommit getCommit()
    {
        return commit;
    }

    public void setCommit(RevCommit commit)
    {
        this.commit = commit;
    }

    @SneakyThrows
    public void setMetadata(RepoBinding metadata)
    {
        this.metadata = metadata;
        // findRemoteFor matches the binding's repository reference against the configured remotes;
        // getCommit of the pair supplies the remote and getBranch the branch.
        final CommitBranchPair autocrlfPair = this.repository.findRemoteFor(metadata);
        if (autocrlfPair == null) {
            throw new GitKitException2("Metadata url " + metadata.getRepoRef() + " doesn't correspond to any remote");
        }
        this.remoteRef = autocrlfPair.getCommit();
        this.branch = autocrlfPair.getBranch();
    }

    public Branch getBranch()
    {
        return branch;
    }

    public RepositoryConfig getRemoteRef()
    {
        return remoteRef;
    }

    public RepositoryConfig requireRemoteRef()
    {
        checkFetched();
        return remoteRef;
    }

    /**
     * Needs a walk that reached a bound commit first, because metadata is set only from there.
     */
    public long getRevision()
    {
        Log.checkNotNull(metadata);
        return metadata.getRevision();
    }

    public boolean hasNoCommit()
    {
        return commit == null;
    }

    /**
     * After a successful tryResolve, remoteUrl wins over the binding's reference.
     */
    public RefSpec getUrl()
    {
        Log.checkNotNull(metadata);
        return remoteUrl == null ? metadata.getRepoRef() : remoteUrl;
    }

    /**
     * Runs a fresh walk so that commit is filled in; the result is null if the chain has no bound
     * commit and no earlier walk set one.
     */
    public RevCommit requireCommit()
    {
        countCommits();
        return commit;
    }

    /**
     * Drives a full walk and counts only the commits returned before the bound one, which the
     * iterator withholds. For example, with HEAD -> A -> B and B bound, it counts HEAD and A,
     * returns 2 and leaves commit = B. With no bound commit it counts the whole first-parent chain
     * down to the root, and commit stays as it was.
     */
    public int countCommits()
    {
        int result = 0;
        Iterator iterator = commits();
        while (iterator.hasNext()) {
            RevCommit currentCommit = (RevCommit) iterator.next();
            ++result;
            Log.get().debug("Visiting commit " + currentCommit.toObjectId());
        }
        return result;
    }

    @SneakyThrows
    public void checkFetched()
    {
        // Both fields are filled either by a walk that reached a bound commit or by a successful
        // tryResolve.
        if (branch == null || remoteRef == null) {
            throw new GitKitException2("The repository at " + repository.getRepoLocation().getWorkTree() + " has no fetched commit or its signature doesn't correspond to any remote");
        }
    }

    /**
     * Returns true at once when the remote and branch are already known. Otherwise it guesses only
     * when exactly one remote is configured: it takes that remote's trunk as the branch and sets
     * remoteUrl to the remote URL with the trunk's SVN path appended. With zero remotes, or two or
     * more, it warns and returns false.
     */
    public boolean tryResolve()
    {
        if (branch != null && remoteRef != null)
            return true;
        Collection<RepositoryConfig> remotes = repository.getRemotes().getAll();
        if (remotes.size() != 1)
        {
            Log.get().warn("The repository at " + repository.getRepoLocation().getWorkTree() + " has no fetched commit and it's impossible to select a correct remote");
            return false;
        }

        Iterator<RepositoryConfig> it = remotes.iterator();
        Log.check(it.hasNext());
        remoteRef = it.next();
        if (remoteRef == null)
            return false;

        branch = remoteRef.getBranchSpec().getTrunk();
        if (branch == null)
            return false;
        remoteUrl = remoteRef.getUrl().appendPathEncoded(branch.getSvnPath(), false);
        return branch != null;
    }

    // The accessors above under the names other callers use (001 CommitHistory: walkHistory,
    // hasNoHeadCommit, getRemote).

    public int getLocalCount()
    {
        // Like refresh and beginUpdate, this re-walks the history on every call and may update
        // commit, metadata, branch and remoteRef.
        return countCommits();
    }

    public boolean hasNoFetchedCommits()
    {
        return hasNoCommit();
    }

    public RepositoryConfig getRemote()
    {
        return getRemoteRef();
    }

    public RevCommit load()
    {
        return requireCommit();
    }

    public int refresh()
    {
        return countCommits();
    }

    public boolean isUnknown()
    {
        return hasNoCommit();
    }

    public RepositoryConfig getSubmodule()
    {
        // Unlike getRemote and getRemoteUrl, this alias and getState throw through checkFetched
        // when no remote is resolved.
        return requireRemoteRef();
    }

    public RepositoryConfig getRemoteUrl()
    {
        return getRemoteRef();
    }

    public Branch getRefSpec()
    {
        return getBranch();
    }

    public RevCommit getHead()
    {
        return getCommit();
    }

    public RefSpec describe()
    {
        return getUrl();
    }

    public int beginUpdate()
    {
        return countCommits();
    }

    public void finishUpdate()
    {
        checkFetched();
    }

    public RepositoryConfig getState()
    {
        return requireRemoteRef();
    }
}
