/*
 * Turns the translator's observer callbacks into SyncListener messages, keeping per-run state
 * between calls. A start method records the current direction, and commit records accumulate
 * through onCommitRecord. The matching done or fail method then hands the collected list to the
 * listener, starts a fresh list and clears the direction. Conflicts registered through ignorePath
 * are filtered out of the conflict-resolution and final sync reports. The branch list from
 * setCommits is read only by finishSync.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.hook2.PathConflict;
import org.tmatesoft.translator.hook2.ProgressObserver;
import org.tmatesoft.translator.hook2.SkippedCommit;
import org.tmatesoft.translator.hook2.UnsyncedBranch;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.TranslationObserver;
import org.tmatesoft.translator.message.ExtendedSyncListener;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;

/**
 * Relays translation, conflict resolution and progress notifications to a {@link SyncListener}. Conflicts passed to
 * {@link #ignorePath(PathConflict)} are left out of the reports, and the {@link SyncDirection} given to the 'start'
 * methods is used for progress notifications until the translation is done.
 */
public class TranslationRelay implements TranslationObserver, HookOptions, ProgressObserver {

  /**
   * Delegate
   */
  @NotNull
  private final SyncListener listener;

  /**
   * Store there current translation (or conflict resolution) direction as long as it's still ongoing
   */
  private SyncDirection direction = null;

  /**
   * Commit records collected for the current translation; replaced with a new list once the translation is done.
   */
  @NotNull
  private List<CommitRecord> commitRecords = new ArrayList<CommitRecord>();

  /**
   * Commits whose conflicting paths are reported when the sync is done.
   */
  @NotNull
  private List<UnsyncedBranch> commits = Collections.emptyList();

  /**
   * Ignored conflicts that will be skipped in reporting.
   */
  @NotNull
  private Set<PathConflict> ignoredConflicts = new HashSet<PathConflict>();

  /**
   * @param listener Delegate
   */
  public TranslationRelay(@NotNull SyncListener listener) {
    this.listener = listener;
  }

  public void startTranslation(@NotNull SyncDirection direction) {
    this.direction = direction;
    listener.startTranslation(new TranslationStart(direction));
  }

  public void doneTranslation(@NotNull SyncDirection direction) {
    // The listener receives the current list, and the field is then pointed at a new list, so
    // later records never reach a message already sent.
    listener.doneTranslation(new TranslationDone(direction, commitRecords));
    commitRecords = new ArrayList<CommitRecord>();
    this.direction = null;
  }

  public void failTranslation(@NotNull SyncDirection direction, Throwable cause) {
    listener.failedTranslation(new TranslationDone(direction, commitRecords), cause);
    commitRecords = new ArrayList<CommitRecord>();
    this.direction = null;
  }

  /**
   * The commitRecords parameter holds conflicts and shadows the field. The collected commit
   * records are not touched here; doneConflictResolution reports them.
   */
  public void startConflictResolution(@NotNull SyncDirection direction, @NotNull List<PathConflict> commitRecords) {
    this.direction = direction;
    listener.startConflictResolution(new UnsyncedCommitsStart(direction, commitRecords));
  }

  public void doneConflictResolution(@NotNull SyncDirection direction, @NotNull List<PathConflict> conflicts) {
    // The reported conflicts pass through excludeIgnored, while the commit records gathered since
    // the last reset go along unfiltered.
    listener.doneConflictResolution(new UnsyncedCommitsDone(direction, commitRecords, excludeIgnored(conflicts)));
    commitRecords = new ArrayList<CommitRecord>();
    this.direction = null;
  }

  public void finishSync() {
    List<PathConflict> paths = collectPaths(commits);
    listener.syncDone(new SyncDone(paths));
    // commits and ignoredConflicts are left unchanged, so a second finishSync reports the same
    // paths again.
    direction = null;
  }

  @NotNull
  private List<PathConflict> collectPaths(List<UnsyncedBranch> commits) {
    // For example, branches with conflicts [a, b] and [b, c], with b ignored, give [a, c]. A
    // conflict listed in two branches and not ignored appears twice. Conflict matching uses
    // PathConflict's equals and hashCode, and the empty case returns the immutable
    // Collections.emptyList().
    if (commits.isEmpty()) return Collections.emptyList();
    List<PathConflict> issues = new ArrayList<PathConflict>();
    for (UnsyncedBranch commit : commits) {
      for (PathConflict conflictPath : commit.getConflicts()) {
        if (!ignoredConflicts.contains(conflictPath)) issues.add(conflictPath);
      }
    }
    return issues;
  }

  @NotNull
  private List<PathConflict> excludeIgnored(List<PathConflict> conflicts) {
    // This is the same filter as collectPaths, applied to a flat list. An empty input returns the
    // immutable shared empty list, not a new ArrayList.
    if (conflicts.isEmpty()) return Collections.emptyList();
    List<PathConflict> result = new ArrayList<PathConflict>();
    for (PathConflict conflict : conflicts) {
      if (!ignoredConflicts.contains(conflict)) {
        result.add(conflict);
      }
    }
    return result;
  }

  @Override
  public void setCommits(@NotNull List<UnsyncedBranch> commits) {
    // The list is kept by reference. Until this is called, commits is empty and finishSync reports
    // no conflicts.
    this.commits = commits;
  }

  @Override
  public void ignorePath(@NotNull PathConflict conflict) {
    // The set is never cleared, so a conflict ignored once stays filtered for the rest of this
    // relay's lifetime.
    ignoredConflicts.add(conflict);
  }

  @Override
  public void onCommitRecord(CommitRecord rec) {
    this.commitRecords.add(rec);
  }

  @Override
  public void onProgress(long start, long end) {
    // Progress reported outside any start/done pair, when direction is null, is labelled
    // SVN_TO_GIT.
    SyncDirection currentDirection = direction == null ? SyncDirection.SVN_TO_GIT : direction;
    listener.onProgressRange(new RevisionProgress(currentDirection, start, end));
  }

  @Override
  public void onChange(@NotNull MappingEvent ids) {
    this.listener.onTranslation(TranslationMarker.of(ids));
  }

  @Override
  public void onComplete(@NotNull SkippedCommit cmt) {
    this.listener.onSkipCommit(org.tmatesoft.translator.message.SkippedCommit.fromCommit(cmt));
  }

  @Override
  public void onFinish() {
    // Only an ExtendedSyncListener is flushed here; any other listener gets no call on finish.
    if (listener instanceof ExtendedSyncListener) {
      ((ExtendedSyncListener) listener).flush();
    }
  }
}
