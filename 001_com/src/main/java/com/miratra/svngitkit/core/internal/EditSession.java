/*
 * Stores, per ref and optional scope, a file of fixed-size records that pair an SVN revision with
 * a commit id, and also embeds revision metadata in commit messages. findEntry writes a record,
 * listEntries walks records from a binary-searched start in either direction, and removeEntry and
 * moveEntry act on the whole file. Every path goes through resolveRevisionFile and the repository
 * layout. findRef reads metadata back from a commit message and accepts it only if the map file
 * records that same revision for that same commit. The binary search assumes records ascend by
 * revision.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RevisionStore;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every operation needs the repository context, which the constructor sets once.
 */
public class EditSession implements RevisionStore {
  private GitSvnRepository context;

  public EditSession(@NotNull GitSvnRepository context) {
    super();
    setContext(context);
  }

  @Nullable
  @Override
  public Metadata findRef(@NotNull CommitId objectId) {
    // A missing context or id gives null rather than an exception.
    if (context == null || objectId == null) {
      return null;
    }

    String message = getContext().parseCommit(objectId).getFullMessage();
    Metadata extendedInfo = null;
    if (message != null) {
      // A message that does not follow the metadata pattern throws PatternException, which counts
      // the same as having no metadata.
      try {
        extendedInfo = NameMapper.NO_MAPPING.parseName(message);
      } catch (PatternException e) {
        // not found
      }
    }

    if (extendedInfo == null) {
      return null;
    }

    // Metadata alone is not enough: the revision it names must map back to this exact commit in
    // the revision map.
    if (!matchesCommit(extendedInfo, objectId)) {
      return null;
    }

    return extendedInfo;
  }

  @Override
  @NotNull
  public CommitId createCommit(@NotNull CommitBuilder commitBuilder, String commitMessage, @NotNull Metadata extendedInfo) {
    // mapName embeds the metadata in the message so that findRef can later recover it with
    // parseName.
    commitBuilder.setMessage(NameMapper.NO_MAPPING.mapName(commitMessage, extendedInfo));
    return getContext().insertCommit(commitBuilder);
  }

  @Override
  public void setRef(@NotNull CommitId objectId, @NotNull Metadata extendedInfo) {
    Log.fail("GsGitSvnMetadataStorage should never be used in fetchback-less mode");
  }

  @Override
  public RefTarget findEntry(@Nullable String scope, @NotNull Ref2 refName, long revision, @NotNull CommitId objectId) {
    File oldMapFile = resolveRevisionFile(scope, refName);
    FixedRecordFile fixedRecordFile = FixedRecordFile.openForWriting(oldMapFile);
    try {
      // lastRevision is -1 for an empty file, so an empty file or a revision newer than the last
      // one appends at index count; otherwise the search finds the record to overwrite. For
      // revisions [3, 5, 9], revision 10 appends at index 3, and revision 5 is found at index 1
      // and rewritten in place.
      long lastRevision = getLastRevision(fixedRecordFile);
      long currentRecordIndex = fixedRecordFile.getCount();
      if (lastRevision >= 0 && lastRevision >= revision) {
        currentRecordIndex = binarySearch(fixedRecordFile, revision, 0, currentRecordIndex - 1, false);
      }
      // Each record is the revision followed by the commit id, the same order listEntries reads
      // them back in.
      fixedRecordFile.seekRecord(currentRecordIndex);
      fixedRecordFile.writeValue(revision);
      fixedRecordFile.writeHash(objectId);
    } finally {
      fixedRecordFile.close();
    }

    return new RefTarget(refName, revision, objectId);
  }

  @NotNull
  @Override
  public List<RefTarget> listEntries(@Nullable String scope, @NotNull Ref2 refName, @NotNull RevisionRange range) {
    List<RefTarget> result = new LinkedList<RefTarget>();
    File oldMapFile = resolveRevisionFile(scope, refName);
    // A ref with no map file yet has no entries, so an empty list is returned without creating the
    // file.
    if (!oldMapFile.exists()) {
      return result;
    }

    FixedRecordFile fixedRecordFile = FixedRecordFile.openForReading(oldMapFile);

    try {
      long recordCount = fixedRecordFile.getCount();
      if (recordCount == 0) {
        return result;
      }
      long fromRevisionIncluding;
      long startBound = range.getStart();
      // Long.MAX_VALUE stands for the last recorded revision
      if (startBound == Long.MAX_VALUE) {
        fromRevisionIncluding = getLastRevision(fixedRecordFile);
      } else if (range.getStartBound() == RangeBound.EXCLUDING) {
        fromRevisionIncluding = range.isReversed() ? startBound - 1 : startBound + 1;
      } else {
        fromRevisionIncluding = startBound;
      }
      long endBound = range.getEnd();
      if (endBound == Long.MAX_VALUE) {
        getLastRevision(fixedRecordFile);
      }

      // Forward searches return the first record at or after the start, and reversed ones return
      // the last record at or before it. For revisions [3, 5, 9] and start 6, forward gives index
      // 2 (revision 9) and reversed gives index 1 (revision 5). An index outside the file means no
      // record qualifies.
      long currentRecordIndex = binarySearch(fixedRecordFile, fromRevisionIncluding, 0, recordCount - 1, range.isReversed());
      if (currentRecordIndex < 0 || currentRecordIndex >= recordCount) {
        return result;
      }
      fixedRecordFile.seekRecord(currentRecordIndex);
      // The peg value caps how many entries are returned.
      long count = range.getPeg();
      while (result.size() < count) {
        long revision = fixedRecordFile.readValue();
        CommitId objectId = fixedRecordFile.readHash();

        // Records are ordered, so the first one outside the range ends the walk.
        if (!range.contains(revision)) {
          return result;
        }

        result.add(new RefTarget(refName, revision, objectId));
        // Reversed walks seek back one record per step. Forward walks do not seek, so the next
        // read continues from where this record's read stopped.
        if (range.isReversed()) {
          if (currentRecordIndex - 1 < 0) {
            break;
          }
          fixedRecordFile.seekRecord(currentRecordIndex - 1);
          currentRecordIndex--;
        } else {
          if (currentRecordIndex + 1 < recordCount) {
            currentRecordIndex++;
          } else {
            break;
          }
        }
      }
      return result;
    } finally {
      fixedRecordFile.close();
    }
  }

  @Override
  public void removeEntry(@Nullable String scope, @NotNull Ref2 refName) {
    FileUtil.deleteFile(resolveRevisionFile(scope, refName));
  }

  @Override
  public void moveEntry(@Nullable String scope, @NotNull Ref2 oldRefName, @NotNull Ref2 newRefName) {
    File oldMapFile = resolveRevisionFile(scope, oldRefName);
    // Only an existing regular file is copied, and the old file stays in place; a ref without a
    // map is ignored.
    if (oldMapFile.isFile()) {
      File newMapFile = resolveRevisionFile(scope, newRefName);
      FileUtil.ensureDirectory(newMapFile.getParentFile());
      FileUtil.copyFileInto(oldMapFile, newMapFile);
    }
  }

  protected GitSvnRepository getContext() {
    return context;
  }

  private void setContext(GitSvnRepository context) {
    this.context = context;
  }

  private String toRefName(Ref2 refName) {
    // The ref is mapped through the URL provider, and that mapped name is what the layout uses to
    // locate its map file.
    return context.getUrlProviderChecked().map(refName).getName();
  }

  private boolean matchesCommit(@NotNull Metadata extendedInfo, CommitId objectId) {
    PathEntry repositoryPath = context.findPathEntry(extendedInfo);
    if (repositoryPath == null) {
      return false;
    }
    Ref2 metadataRefName = repositoryPath.getTarget().getRefName();
    long revision = extendedInfo.getRevision();
    // An inclusive single-revision range with a peg of one asks for at most the record of exactly
    // that revision.
    RevisionRange range = new RevisionRange(revision, RangeBound.INCLUDING, revision, RangeBound.INCLUDING, 1);

    List<RefTarget> scanResult = listEntries(extendedInfo.getPath(), metadataRefName, range);
    if (scanResult.size() == 0) {
      return false;
    }

    RefTarget firstResult = scanResult.get(0);
    // Both the revision and the commit id must match, so a record for that revision pointing at
    // another commit rejects the metadata.
    return firstResult.getRevision() == revision && firstResult.getObjectId().equals(objectId);
  }

  /**
   * Returns the revision of the last record, or -1 when the file holds none. It moves the file
   * position, so callers seek again before reading or writing.
   */
  private long getLastRevision(FixedRecordFile fixedRecordFile) {
    if (fixedRecordFile.getCount() > 0) {
      fixedRecordFile.seekRecord(fixedRecordFile.getCount() - 1);
      return fixedRecordFile.readValue();
    }

    return -1;
  }

  /**
   * Binary search over record indices. When the revision is absent, leftBound ends at the
   * insertion index and rightBound one below it, and returnClosest picks between them.
   */
  private long binarySearch(FixedRecordFile fixedRecordFile, long revision, long leftBound, long rightBound, boolean returnClosest) {
    while (leftBound <= rightBound) {
      // Computing the midpoint from the difference keeps left + right from overflowing a long.
      long mid = leftBound + (rightBound - leftBound) / 2;
      fixedRecordFile.seekRecord(mid);
      long currentRevision = fixedRecordFile.readValue();

      if (currentRevision == revision) {
        return mid;
      } else if (currentRevision < revision) {
        leftBound = mid + 1;
      } else {
        rightBound = mid - 1;
      }
    }

    return returnClosest ? rightBound : leftBound;
  }

  @NotNull
  private File resolveRevisionFile(@Nullable String scope, @NotNull Ref2 refName) {
    RepositoryDetector layout = getContext().getLayout();
    String nullableRefName = toRefName(refName);
    // With a scope, the layout creates the map file path for that scope; without one, it only
    // looks up an existing file, which may give null.
    File revMapFile = scope != null
        ? layout.createRevMapFile(nullableRefName, scope)
        : layout.findRevMapFile(nullableRefName);

    requireFile(revMapFile, nullableRefName);
    return Log.requireNonNull(revMapFile);
  }

  @SneakyThrows
  private void requireFile(@Nullable File target, @NotNull String refName) {
    if (target == null) {
      throw new GitKitException2("Unable to access to revision-commit matching file for ref \"" + refName + "\"");
    }
  }
}
