/*
 * Scores branch candidates for a commit group and reports them, damped by a shelf level. The
 * constructor fixes a set of local branch names from a ref diff. addGroup fills a ShelfState with
 * fixed-cap candidates for the group's own refs, plus the strongest damped rating per branch taken
 * from peer links. collectLinks returns those entries rescaled for a requested level. classify
 * reports whether the group carried any refs. collectLinks and classify see only what addGroup
 * stored, so an untouched state gives an empty list and a null level.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.MaxCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.commitsync.RatingAccumulator;
import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ReferenceDiff;
import org.tmatesoft.translator.graph.ReferenceModification;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class ShelfStrategy implements Matcher2 {

  /**
   * Averages at or below SMALL_SIZE_LIMIT are dropped. capToLimit leaves sizes up to
   * MEDIUM_SIZE_LIMIT as they are and compresses the two bands above it.
   */
  private static final int SMALL_SIZE_LIMIT = 32;
  private static final int MEDIUM_SIZE_LIMIT = 16384;
  private static final int LARGE_SIZE_LIMIT = 262144;
  private static final int HUGE_SIZE_LIMIT = 1048576;

  private static final float TINY_SCALE = 1 / 64f;
  private static final float LARGE_WEIGHT = 1.2f;
  private static final float SMALL_SCALE = 1 / 16f;
  /**
   * Damping for candidates whose branch is not in the local set: 0.5 * 0.8 = 0.4.
   */
  private static final float NON_LOCAL_WEIGHT = 0.5f * 0.8f;

  private final Set branches;

  public ShelfStrategy(ReferenceDiff diff, RepositoryLayout layout) {
    branches = collectBranches(diff, layout);
  }

  /**
   * For a trivial diff the set is master plus the layout's fetch ref. Otherwise it holds the names
   * of the modified refs that moved, and modifications that are not moves are left out.
   */
  private static Set collectBranches(ReferenceDiff refsDiff, RepositoryLayout layout) {
    Set branches = new HashSet();
    if (isTrivial(refsDiff)) {
      branches.add(Ref2.master);
      branches.add(layout.getFetchRef());
    } else {
      for (Map.Entry entry : refsDiff.getModifications().entrySet()) {
        final ReferenceModification refMod = (ReferenceModification) entry.getValue();
        if (!refMod.isMoved()) {
          continue;
        }
        RefKey key = (RefKey) entry.getKey();
        branches.add(key.getName());
      }
    }
    return branches;
  }

  /**
   * Trivial means every modification is an addition and no ref stayed unmodified, so a diff with
   * no modifications and no unmodified refs is trivial too.
   */
  private static boolean isTrivial(ReferenceDiff refsDiff) {
    for (Object value : refsDiff.getModifications().values()) {
      ReferenceModification modification = (ReferenceModification) value;
      if (!modification.isAdded()) {
        return false;
      }
    }
    return refsDiff.getUnmodified().isEmpty();
  }

  @Override
  public ShelfKind getKind() {
    return ShelfKind.NATURAL_HISTORY;
  }

  @Override
  public TaskProvider createKey(CommitMetadata commit, int parentCount) {
    return null;
  }

  @Override
  public OperationProvider createState() {
    return new ShelfState();
  }

  /**
   * Stores the group's size figures, then adds one candidate per ref on the group itself, then one
   * per peer-derived branch that survives the SMALL_SIZE_LIMIT filter.
   */
  @Override
  public void addGroup(OperationProvider operation, Cluster group) {
    ShelfState shelfState = (ShelfState) operation;
    shelfState.mode = group.getGroupSize();
    shelfState.size = group.getMinCount();
    shelfState.hasCandidates = !group.getEntries().isEmpty();

    // Own refs get fixed ratings with no damping: tags get CAP_128 and every other ref gets
    // CAP_8192.
    final Set<RefKey> flags = group.getEntries();
    for (RefKey key : flags) {
      final BranchCandidate entry;
      if (key.isTag()) {
        entry = BranchCandidate.of(key, Rating.CAP_128);
      } else {
        entry = BranchCandidate.of(key, Rating.CAP_8192);
      }
      shelfState.addEntry(entry);
    }

    // keep the highest rating per branch, damped by shelf level and branch locality
    Map candidates = new HashMap();
    final Set<CommitLink> diff = group.getPeers();
    for (CommitLink next : diff) {
      final int percent = next.getDiff().getPercent();
      final List children = next.getChildren();
      for (Object o : children) {
        BranchCandidate candidate = (BranchCandidate) o;
        final RefKey branch = candidate.getBranch();
        // Keeps one MaxCandidate per branch key, so children for the same branch across several
        // peers keep only the largest adjusted size.
        RatingAccumulator accumulator = (RatingAccumulator) candidates.get(branch);
        if (accumulator == null) {
          accumulator = new MaxCandidate();
          candidates.put(branch, accumulator);
        }
        final Rating rating = candidate.getWeight();
        final Rating adjusted;
        // The first matching rule wins. A peer diff of 100 percent or more gives 0.1, and 50 to 99
        // gives 0.8. Below that, shelf refs get 0.8 and branches outside the local set get 0.4,
        // while a local branch keeps its full rating. For example, a non-shelf, non-local branch
        // at 30 percent is scaled by 0.4.
        if (percent >= ShelfLevel.LEVEL_FULL.getPercent()) {
          adjusted = rating.scale(0.1f);
        } else if (percent >= ShelfLevel.LEVEL_MEDIUM.getPercent()) {
          adjusted = rating.scale(0.8f);
        } else if (branch.isShelf()) {
          adjusted = rating.scale(0.8f);
        } else if (!branches.contains(branch.getName())) {
          adjusted = rating.scale(NON_LOCAL_WEIGHT);
        } else {
          adjusted = rating;
        }
        accumulator.add(adjusted);
      }
    }

    for (Map.Entry entry : (Set<Map.Entry>) candidates.entrySet()) {
      final RefKey branch = (RefKey) entry.getKey();
      final RatingAccumulator accumulator = (RatingAccumulator) entry.getValue();
      Rating average = accumulator.average();
      // Branches whose best size is 32 or less produce no candidate at all.
      if (average.getSize() <= SMALL_SIZE_LIMIT) {
        continue;
      }
      average = capToLimit(average);
      BranchCandidate candidate = BranchCandidate.of(branch, average);
      shelfState.addEntry(candidate);
    }
  }

  /**
   * Bands by size: up to 16384 is returned unchanged; 16385 to 262144 is scaled by 1/16 then grown
   * by MEDIUM_SIZE_LIMIT; above 262144 is scaled by 1/64 then grown by LARGE_SIZE_LIMIT. A size of
   * 20000 therefore takes the middle band.
   */
  private Rating capToLimit(Rating average) {
    if (average.getSize() <= MEDIUM_SIZE_LIMIT) {
      return average;
    }
    if (average.getSize() <= LARGE_SIZE_LIMIT) {
      return average.scale(SMALL_SCALE).grow(MEDIUM_SIZE_LIMIT);
    } else {
      return average.scale(TINY_SCALE).grow(LARGE_SIZE_LIMIT);
    }
  }

  @Override
  public void addCount(OperationProvider operation, CountedEntry snapshot) {
  }

  @Override
  public void addEntry(OperationProvider operation, BranchSegment key) {
  }

  @Override
  public List collectLinks(OperationProvider operation, ShelfLevel level) {
    final ShelfState shelfState = (ShelfState) operation;
    final List entries = shelfState.getEntries();
    final int size = shelfState.size;
    final int mode = shelfState.mode;

    // When the stored size is below 2, the state's own entry list is returned unscaled, as the
    // same list object the state holds.
    if (size < 2) {
      return entries;
    }

    List result = new ArrayList();
    for (Object entry : entries) {
      BranchCandidate candidate = (BranchCandidate) entry;
      // Only mode 0 groups are rescaled by level: 100 percent or more gives 0.1, 50 to 99 gives
      // 0.8, and lower gives LARGE_WEIGHT 1.2. LEVEL_HIGH (75) therefore scales each weight by
      // 0.8, and candidates from other modes pass through unchanged.
      if (mode == 0) {
        if (level.getPercent() >= ShelfLevel.LEVEL_FULL.getPercent()) {
          result.add(candidate.withWeightScale(.1f));
        } else if (level.getPercent() >= ShelfLevel.LEVEL_MEDIUM.getPercent()) {
          result.add(candidate.withWeightScale(.8f));
        } else {
          result.add(candidate.withWeightScale(LARGE_WEIGHT));
        }
      } else {
        result.add(candidate);
      }
    }
    return result;
  }

  /**
   * Returns LEVEL_NONE when addGroup saw at least one ref on the group, and null when it saw none
   * or was never called.
   */
  @Override
  public ShelfLevel classify(OperationProvider operation) {
    ShelfState shelfState = (ShelfState) operation;
    if (shelfState.hasCandidates) {
      return ShelfLevel.LEVEL_NONE;
    } else {
      return null;
    }
  }
}
