/*
 * Lazily yields the commits of a first-parent chain, fetching each parent only as the walk
 * advances. It stops at the first commit that has svn metadata after handing that metadata and
 * commit to the owning CommitHistory.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitHistoryCursor implements EntryIterator {

  public static final Iterator<RevCommit> EMPTY_ITERATOR = new Iterator<RevCommit>() {
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public RevCommit next() {
      return null;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  };

  private final CommitHistory history;
  private final GitSvnRepository repository;
  /**
   * pending holds a commit already examined but not yet returned; next is the commit to examine
   * after it.
   */
  private RevCommit pending;
  private RevCommit next;

  public CommitHistoryCursor(CommitHistory history,
                             GitSvnRepository repository,
                             RevCommit first) {
    this.history = history;
    this.repository = repository;
    this.pending = null;
    this.next = first;
  }

  @Override
  public boolean hasNext() {
    // May advance the walk, but repeated calls keep returning the same pending commit until
    // nextCommit clears it.
    return getCurrent() != null;
  }

  public RevCommit nextCommit() {
    RevCommit current = getCurrent();
    if (current != null) {
      pending = null;
    }
    return current;
  }

  private RevCommit getCurrent() {
    if (pending != null) {
      return pending;
    }
    if (next == null) {
      return null;
    }
    pending = next;
    // Only parent 0 is followed, so merged side branches are never visited; a root commit ends the
    // walk after itself.
    RevCommit nextParent = next.getParentCount() == 0 ? null : next.getParent(0);
    if (nextParent != null) {
      try {
        // getCommit throws GitKitException2 undeclared
        if (false) {
          throw (GitKitException2) null;
        }
        next = repository.getCommit(CommitId.ofNonZero(nextParent));
      } catch (GitKitException2 ex) {
        // Clears pending before rethrowing, so a failed parent lookup does not leave the current
        // commit marked as ready.
        pending = null;
        throw ex;
      }
    } else {
      next = null;
    }
    Metadata metadata = repository.getCommitHandler().findMetadata(CommitId.ofNonZero(pending));
    boolean hasMetadata = metadata != null;
    // A commit with metadata becomes the head and ends the iteration; it is never returned to the
    // caller.
    if (hasMetadata) {
      history.loadMetadata(metadata);
      history.setHeadCommit(pending);
      pending = null;
      return null;
    }
    return pending;
  }

  @Override
  public Object next() {
    return nextCommit();
  }
}
