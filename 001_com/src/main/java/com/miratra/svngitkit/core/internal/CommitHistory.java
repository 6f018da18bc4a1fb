/*
 * Walks a repository's first-parent history from a given commit back to the nearest commit that
 * carries svn metadata, and records that commit together with the remote and branch its metadata
 * maps to. iterate builds the cursor, and the cursor calls loadMetadata and setHeadCommit on this
 * object when it reaches a commit with metadata. walkHistory or resolveHead must therefore run
 * before the metadata-based getters. When no metadata is found, tryResolveRemote can fill the
 * remote, the branch and an explicit remote url from the configuration, provided exactly one
 * remote exists.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.cursor.IteratorAdapter;
import com.miratra.svngitkit.core.internal.cursor.LogSource;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitHistory implements LogSource<RevCommit> {

  private final CommitId commitId;
  private final GitSvnRepository repository;
  private RevCommit headCommit;
  private Metadata metadata;
  private BranchBinding branch;
  private RemoteInfo remote;
  private RepositoryLocation remoteUrl;

  public CommitHistory(GitSvnRepository repository, CommitId commitId) {
    this.repository = repository;
    this.commitId = commitId;
  }

  @Override
  public EntryIterator<RevCommit> iterate() {
    RevCommit commit;
    try {
      // getCommit throws GitKitException2 undeclared
      if (false) {
        throw (GitKitException2) null;
      }
      commit = repository.getCommit(commitId);
    } catch (GitKitException2 ex) {
      return new IteratorAdapter<RevCommit>(Collections.<RevCommit> emptyList().iterator());
    }
    return new CommitHistoryCursor(this, repository, commit);
  }

  public RevCommit getHeadCommit() {
    return headCommit;
  }

  public void setHeadCommit(RevCommit headCommit) {
    this.headCommit = headCommit;
  }

  /**
   * The metadata is kept even when no path entry matches; in that case the GitKitException2 is
   * thrown without being declared.
   */
  public void loadMetadata(Metadata metadata) {
    this.metadata = metadata;
    PathEntry pathEntry = repository.findPathEntry(metadata);
    if (pathEntry == null) {
      throw sneakyThrow(new GitKitException2("Metadata url " + metadata.getRootUrl() + " doesn't correspond to any remote"));
    }
    remote = pathEntry.getSource();
    branch = pathEntry.getTarget();
  }

  @Nullable
  public BranchBinding getBranch() {
    return branch;
  }

  @Nullable
  public RemoteInfo getRemote() {
    return remote;
  }

  @NotNull
  public RemoteInfo requireRemote() {
    requireFetched();
    return remote;
  }

  public long getRevisionNumber() {
    Log.requireNonNull(metadata);
    return metadata.getRevision();
  }

  public boolean hasNoHeadCommit() {
    return headCommit == null;
  }

  public RepositoryLocation getRemoteUrl() {
    // Requires loadMetadata to have run even when tryResolveRemote has set remoteUrl, which then
    // takes precedence over the metadata's root url.
    Log.requireNonNull(metadata);
    return remoteUrl == null ? metadata.getRootUrl() : remoteUrl;
  }

  /**
   * The head is set only as a side effect of the walk, so it stays null when no commit on the
   * first-parent chain carries metadata.
   */
  public RevCommit resolveHead() {
    CommitHistory.this.walkHistory();

    return headCommit;
  }

  /**
   * Returns how many commits were visited before the walk stopped; the commit with metadata is not
   * counted, because the cursor ends the iteration there instead of returning it.
   */
  public int walkHistory() {
    int commits = 0;
    EntryIterator<RevCommit> iterator = iterate();
    while (iterator.hasNext()) {
      RevCommit commit = iterator.next();
      commits++;
      Log.getLogger().debug("Visiting commit " + commit.toObjectId());
    }
    return commits;
  }

  public void requireFetched() {
    if (branch == null ||
        remote == null) {
      throw sneakyThrow(new GitKitException2("The repository at " + repository.getLayout().getFetchUrl() +
                                 " has no fetched commit or its signature doesn't correspond to any remote"));
    }
  }

  /**
   * Returns true at once when both are already known. Otherwise exactly one configured remote is
   * needed, and zero or several log a warning and return false. The chosen remote's fetch binding
   * becomes the branch, and remoteUrl becomes the remote url with the binding's svn pattern
   * appended.
   */
  public boolean tryResolveRemote() {
    if (branch == null ||
        remote == null) {
      Collection<RemoteInfo> svnRemotes = repository.getRemoteConfig().getRemotes();
      if (svnRemotes.size() != 1) {
        Log.getLogger().warn("The repository at " + repository.getLayout().getFetchUrl()
                            + " has no fetched commit and it's impossible to select a correct remote");
        return false;
      }
      Iterator<RemoteInfo> iterator = svnRemotes.iterator();
      Log.require(iterator.hasNext());
      remote = iterator.next();
      if (remote == null) {
        return false;
      }
      branch = remote.getLayout().getFetch();
      if (branch == null) {
        return false;
      }
      remoteUrl = remote.getUrl().appendPathWithFlag(branch.getSvnPattern(), false);
    }
    return branch != null;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
