/*
 * Answers revision-to-commit questions for one path and ref by building RevisionRange queries for
 * the repository's commit handler, optionally capped at a chosen revision. Each single-value query
 * takes the first entry found, or RefTarget.EMPTY when none is found, while list queries return
 * every entry. A revision of -1 means no cap, 0 means an empty history, and a positive value
 * limits how high queries reach.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RevisionStore;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionHistory implements CommitRange {
  /**
   * Single-entry ranges pass 1 as the last argument, while the list queries in getRevisions and
   * getHashes pass -1.
   */
  private static final RevisionRange LAST_RANGE =
      new RevisionRange(-1, RangeBound.EXCLUDING, 0, RangeBound.INCLUDING, 1);
  private static final RevisionRange FIRST_RANGE =
      new RevisionRange(0, RangeBound.INCLUDING, -1, RangeBound.EXCLUDING, 1);
  private static final RevisionRange NONE_RANGE =
      new RevisionRange(0, RangeBound.INCLUDING, -1, RangeBound.EXCLUDING, -1);

  private GitSvnRepository context;
  private Ref2 ref;
  private String path;
  /**
   * Cap on revisions; starts at -1 and changes only through setRevision.
   */
  private long revision;

  public RevisionHistory(GitSvnRepository context, @Nullable String path, Ref2 ref) {
    this.context = context;
    this.ref = ref;
    this.path = path;
    this.revision = -1;
  }

  public void setRevision(final long revision) {
    // Zero and negatives all become 0, so -1 cannot be set again and getFirstRevision and
    // getLastRevision then return 0.
    if (revision <= 0) {
      this.revision = 0;
    }
    else {
      this.revision = revision;
    }
  }

  @Override
  public long getLastRevision() {
    if (revision == 0) {
      return 0;
    }

    // A cap of 50 with a last stored revision of 80 gives 50; with no cap (-1), minRevision gives
    // 80.
    return minRevision(revision, getEntry(LAST_RANGE).getRevision());
  }

  @Override
  public long getFirstRevision() {
    if (revision == 0) {
      return 0;
    }

    return minRevision(revision, getEntry(FIRST_RANGE).getRevision());
  }

  @Override
  public CommitId getLastHash() {
    return getEntry(LAST_RANGE).getObjectId();
  }

  public CommitId findHashAt(long revId) {
    // A revId above a set cap gives null rather than the hash at the cap, as with cap 50 and revId
    // 60.
    if (revision != -1 && revision < revId) {
      return null;
    }

    return getHashAt(revId);
  }

  @Override

  public CommitId getHashAt(long revId) {
    // Starts from the lower of cap and revId and runs to 0, taking the first entry found.
    return getEntry(new RevisionRange(minRevision(revision, revId), RangeBound.INCLUDING, 0, RangeBound.INCLUDING, 1))
        .getObjectId();
  }

  @Override
  public CommitId getFirstHashIn(long from, long to) {
    return getEntry(new RevisionRange(from, RangeBound.INCLUDING, minRevision(revision, to), RangeBound.INCLUDING, 1))
        .getObjectId();
  }

  @Override
  public CommitId getLastHashIn(long from, long to) {
    return getEntry(new RevisionRange(minRevision(revision, from), RangeBound.INCLUDING, to, RangeBound.INCLUDING, 1))
        .getObjectId();
  }

  @Override
  public long lastRevisionIn(long from, long to) {
    return getEntry(new RevisionRange(minRevision(revision, from), RangeBound.INCLUDING, to, RangeBound.INCLUDING, 1))
        .getRevision();
  }

  @Override
  public long firstRevisionIn(long from, long to) {
    return getEntry(new RevisionRange(from, RangeBound.INCLUDING, minRevision(revision, to), RangeBound.INCLUDING, 1))
        .getRevision();
  }

  @Override
  public boolean store(final CommitId hash, final long revision) {
    // The revision argument shadows the field, so the cap plays no part in storing, and the result
    // is always true.
    getStore().storeRevision(path, ref, revision, hash);
    return true;
  }

  @NotNull
  @Override
  public long[] getRevisions() {
    List<RefTarget> list = getEntries(new RevisionRange(0, RangeBound.INCLUDING, revision, RangeBound.INCLUDING, -1));
    long[] result = new long[list.size()];
    int index = 0;
    for (RefTarget entry : list) {
      result[index++] = entry.getRevision();
    }

    return result;
  }

  @NotNull
  @Override
  public List<CommitId> getHashes(long fromRevId, long toRevId) {
    // A from of 10 and a to of 5 give an empty list without querying the store.
    if (toRevId < fromRevId) {
      return Collections.emptyList();
    }

    List<RefTarget> list = getEntries(
        new RevisionRange(fromRevId, RangeBound.INCLUDING, minRevision(this.revision, toRevId), RangeBound.INCLUDING, -1));

    List<CommitId> result = new LinkedList<CommitId>();
    for (RefTarget entry : list) {
      result.add(entry.getObjectId());
    }

    return result;
  }

  @Override
  public void clear() {
    getStore().clearRevisions(path, ref);
  }

  private RefTarget getEntry(RevisionRange range) {
    List<RefTarget> list = getStore().findEntries(path, ref, range);
    if (list != null && list.size() >= 1) {
      return list.get(0);
    }

    return RefTarget.EMPTY;
  }

  private List<RefTarget> getEntries(RevisionRange range) {
    List<RefTarget> result = getStore().findEntries(path, ref, range);
    if (result == null) {
      return Collections.emptyList();
    }

    return result;
  }

  private long minRevision(long value1, long value2) {
    // -1 marks no limit, so the other value wins: (-1, 30) gives 30, and (50, 30) also gives 30.
    if (value1 == -1) {
      return value2;
    }

    return Math.min(value1, value2);
  }

  private RevisionStore getStore() {
    return context.getCommitHandler();
  }
}
