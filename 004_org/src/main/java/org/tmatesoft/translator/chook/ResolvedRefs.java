/*
 * Builds a snapshot of ref targets. It lists refs under a prefix from the Git ref database, keeps
 * the translatable ones that RefFilter accepts, and adds the ref names from pending change
 * entries. An entry's new id takes precedence over the ref database, and an entry with the zero id
 * drops that ref from the result entirely. Each surviving ref gets two ids: the id stored directly
 * and the id reached by peeling annotated tags. These go into two insertion-ordered maps that
 * always share the same keys. IOException, GitKitException2 and any other Throwable from
 * resolution are rethrown wrapped in TranslatorException.
 */
package org.tmatesoft.translator.chook;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.errors.UnsupportedRefNameException;
import com.miratra.svngitkit.core.internal.GitRepository;
import com.miratra.svngitkit.core.internal.RefKeyMapper;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.RefKey;
import com.miratra.svngitkit.core.fetch.BranchName;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.changes.ChangeEntry;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

public class ResolvedRefs {

  @NotNull
  public static ResolvedRefs resolve(@NotNull GitRepository repo, @Nullable List<ChangeEntry> entries) {
    return resolve(repo, null, entries);
  }

  @NotNull
  public static ResolvedRefs resolve(@NotNull GitRepository repo,
                                     @Nullable String refPrefix,
                                     @Nullable List<ChangeEntry> entries) {
    try {
      // An empty prefix asks the ref database for every ref.
      if (refPrefix == null) {
        refPrefix = "";
      }
      // The repository must be open before getRepository is used below.
      repo.ensureOpen();
      Map<RefKey, CommitId> targets = new LinkedHashMap<RefKey, CommitId>();
      Map<RefKey, CommitId> directTargets = new LinkedHashMap<RefKey, CommitId>();
      Map<String, Ref> refs = repo.getRepository().getRefDatabase().getRefs(refPrefix);
      Map<RefKey, Ref> refNames = new LinkedHashMap<RefKey, Ref>();
      RefKeyMapper keys = repo.getRefKeyMapper();
      for (Ref ref : refs.values()) {
        String name = ref.getName();
        if (ChangeEntry.isTranslatableRef(name) &&
            RefFilter.accepts(keys, BranchName.parse(name))) {
          try {
            refNames.put(keys.toKey(BranchName.parse(name)), ref);
          } catch (UnsupportedRefNameException e) {
            Log2.getInstance().logFormatted("Skipping unsupported reference name '%s'", name);
          }
        }
      }
      // The key set includes names that exist only in entries, so refs that the entries create are
      // resolved too.
      for (RefKey refName : collectTargetNames(refNames, entries, keys)) {
        TargetPair targetPair = resolveEntry(refName, repo, refNames, entries);
        // A null pair leaves the ref out of both maps, so getRefs does not list it.
        if (targetPair != null) {
          targets.put(refName, targetPair.peeled);
          directTargets.put(refName, targetPair.ref);
        }
      }
      return new ResolvedRefs(targets, directTargets);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    } catch (Throwable e) {
      throw TranslatorException.wrapCause(e);
    }
  }

  /**
   * Returns ref-database keys first, then entry ref names, with duplicates collapsed by the
   * LinkedHashSet so each ref is resolved once.
   */
  @NotNull
  private static Set<RefKey> collectTargetNames(@NotNull Map<RefKey, Ref> refNames,
                                                @Nullable List<ChangeEntry> entries, @NotNull RefKeyMapper keys) {
    Set<RefKey> refResults = new LinkedHashSet<RefKey>();
    refResults.addAll(refNames.keySet());
    if (entries != null) {
      for (ChangeEntry entry : entries) {
        refResults.add(keys.toKey(entry.getRefName()));
      }
    }
    return refResults;
  }

  @Nullable
  private static CommitId resolveTarget(@NotNull RefKey refName, @NotNull GitRepository repo,
                                     @Nullable List<ChangeEntry> entries) {
    CommitId nullRevision = CommitId.zero();
    try {
      if (entries != null) {
        ChangeEntry entry = findEntry(entries, repo.getRefKeyMapper().toName(refName));
        if (entry != null) {
          CommitId targetId = entry.getNewId();
          return nullRevision.equals(targetId) ? null : peelToCommit(repo, targetId);
        }
      }
      return repo.getTarget(refName);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    }
  }

  /**
   * Handles three cases in turn. A matching entry gives its new id, and the zero id returns null.
   * A name missing from the ref database is resolved through the repository. Otherwise the ref's
   * own object id is used, and the ref database peels it.
   */
  @Nullable
  private static TargetPair resolveEntry(@NotNull RefKey refName,
                                         @NotNull GitRepository repo,
                                         @NotNull Map<RefKey, Ref> refNames,
                                         @Nullable List<ChangeEntry> entries) {
    try {
      ChangeEntry entry = findEntry(entries, repo.getRefKeyMapper().toName(refName));
      if (entry != null) {
        CommitId originalTargetId = entry.getNewId();
        CommitId targetId = CommitId.zero().equals(originalTargetId)
                         ? null
                         : originalTargetId;
        if (targetId != null) {
          CommitId peeledTargetId = peelToCommit(repo, targetId);
          return new TargetPair(targetId, peeledTargetId);
        } else {
          return null;
        }
      } else {
        Ref ref = refNames.get(refName);
        if (ref == null) {
          // Asks the repository twice: the call with true supplies the peeled slot and the call
          // with false supplies the direct slot.
          CommitId peeledTargetId = repo.resolve(refName, true);
          CommitId targetId = repo.resolve(refName, false);
          return new TargetPair(targetId, peeledTargetId);
        }
        // A null here drops the ref from the result.
        CommitId targetId = CommitId.ofNonZero(ref.getObjectId());
        if (targetId == null) {
          return null;
        }
        try {
          Ref targetRef = repo.getRepository().getRefDatabase().peel(ref);
          if (targetRef != null && targetRef.isPeeled()) {
            ObjectId peeledObjectId = targetRef.getPeeledObjectId();
            if (peeledObjectId != null) {
              return new TargetPair(targetId, CommitId.ofNonZero(peeledObjectId));
            }
          }
          // Reached when the ref database gives no peeled id, for example for a branch pointing
          // straight at a commit, so both ids are the same.
          return new TargetPair(targetId, targetId);
        } catch (IOException e) {
          throw TranslatorException.wrapCause(e);
        } catch (Throwable e) {
          throw TranslatorException.wrapCause(e);
        }
      }
    } catch (GitKitException2 e) {
      throw TranslatorException.wrapCause(e);
    }
  }

  /**
   * Follows annotated tags until an object that is not a tag is reached.
   */
  @NotNull
  protected static CommitId peelToCommit(@NotNull GitRepository repo, @NotNull CommitId objectId) {
    CommitId targetId = objectId;
    RevWalk revWalk = new RevWalk(repo.getRepository());
    try {
      try {
        for (; ; ) {
          RevTag tag = revWalk.parseTag(targetId.toObjectId());
          targetId = CommitId.of(tag.getObject().getId());
        }
      } catch (IncorrectObjectTypeException e) {
        return targetId;
      } catch (IOException e) {
        throw TranslatorException.wrapCause(e);
      }
    } finally {
      // Frees the walker on every exit path, including the normal one through the exception.
      revWalk.dispose();
    }
  }

  /**
   * A linear search where the first entry with an equal ref name wins, so later duplicates are
   * ignored. A null list yields null.
   */
  @Nullable
  private static ChangeEntry findEntry(@Nullable List<ChangeEntry> entries, @NotNull BranchName refName) {
    if (entries == null) {
      return null;
    }
    for (ChangeEntry entry : entries) {
      if (entry.getRefName().equals(refName)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Ids peeled through annotated tags, keyed in the order of collectTargetNames.
   */
  @NotNull
  private final Map<RefKey, CommitId> targets;
  /**
   * Ids as stored on the ref or entry before peeling, with the same keys as targets.
   */
  @NotNull
  private final Map<RefKey, CommitId> directTargets;

  private ResolvedRefs(@NotNull Map<RefKey, CommitId> targets,
                       @NotNull Map<RefKey, CommitId> directTargets) {
    this.targets = targets;
    this.directTargets = directTargets;
  }

  @NotNull
  public Set<RefKey> getRefs() {
    return targets.keySet();
  }

  @Nullable
  public CommitId getTarget(@NotNull RefKey refName) {
    return targets.get(refName);
  }

  @Nullable
  public CommitId getDirectTarget(@NotNull RefKey refName) {
    return directTargets.get(refName);
  }
}
