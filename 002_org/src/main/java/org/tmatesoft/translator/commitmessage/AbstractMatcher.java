/*
 * Base for matchers that vote on signatures. createState returns a Tally tagged with getKind.
 * addGroup, addCount and addEntry each record either one signature or a miss into that tally, and
 * addGroup and addEntry first drop ambiguous inputs. classify rates the tally high only when
 * exactly one distinct signature was seen. collectLinks turns each signature whose share of all
 * recorded inputs reaches the subclass threshold into branch candidates through
 * Signature.linksFor. Subclasses supply the kind, the threshold, the enabled flag and
 * buildSignature, which createKey delegates to.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.chook.RepositoryLayout;

public abstract class AbstractMatcher implements Matcher2 {
  private final RepositoryLayout store;

  public AbstractMatcher(RepositoryLayout store) {
    this.store = store;
  }

  @Override
  public abstract ShelfKind getKind();

  public abstract Signature buildSignature(CommitMetadata metadata, int parentCount);

  @Override
  public OperationProvider createState() {
    return new Tally(getKind());
  }

  @Override
  public void addGroup(OperationProvider entry, Cluster cluster) {
    TaskProvider best = cluster.getKey();
    // Clusters with several peers, or with a minimum count above one, are ignored entirely: they
    // count neither as a vote nor as a miss, and they do not raise the total.
    if (cluster.getPeers().size() > 1 || cluster.getMinCount() > 1) {
      return;
    }
    Tally tally = (Tally) entry;
    // A null key still raises the total, which lowers every signature's share in collectAbove.
    if (best == null) {
      tally.recordMiss();
      return;
    }
    tally.record((Signature) best);
  }

  @Override
  public void addCount(OperationProvider l, CountedEntry rawTipData) {
    TaskProvider tipData = rawTipData.getKey();
    Tally tally = (Tally) l;
    if (tipData == null) {
      tally.recordMiss();
      return;
    }
    tally.record((Signature) tipData);
  }

  @Override
  public void addEntry(OperationProvider entry, BranchSegment segment) {
    TaskProvider tipData = segment.getTask();
    Tally tally = (Tally) entry;
    // Segments with several nodes, a depth above one or closed status add nothing to the tally.
    if ((segment.getNodes().size() > 1) || segment.getDepth() > 1 || segment.isClosed()) {
      return;
    }
    if (tipData == null) {
      tally.recordMiss();
      return;
    }
    tally.record((Signature) tipData);
  }

  @Override
  public List collectLinks(OperationProvider tally, ShelfLevel level) {
    float threshold = threshold();
    return collectAbove(tally, threshold);
  }

  protected abstract float threshold();

  protected abstract boolean isEnabled();

  @Override
  public ShelfLevel classify(OperationProvider entry) {
    if (!isEnabled()) {
      return null;
    }
    // The entry must come from this matcher's createState, or the cast to Tally below fails.
    Log.assertEquals(getKind(), entry.provideOperation());
    Tally tally = (Tally) entry;
    // Exactly one distinct signature means all hits agreed. Misses add no map entry, so they do
    // not affect this test. An empty tally yields LEVEL_NONE.
    if (tally.getCounts().size() == 1) {
      return ShelfLevel.LEVEL_HIGH;
    }
    return ShelfLevel.LEVEL_NONE;
  }

  private List collectAbove(OperationProvider entry, float threshold) {
    Log.assertEquals(getKind(), entry.provideOperation());
    Tally tally = (Tally) entry;
    int total = tally.getTotal();
    List matches = new ArrayList(4);
    for (Object o : tally.getCounts().entrySet()) {
      Map.Entry entryItem = (Map.Entry) o;
      Signature signature = (Signature) entryItem.getKey();
      if (signature == null) {
        continue;
      }
      int votes = ((Integer) entryItem.getValue()).intValue();
      // The share is taken over all recorded inputs, misses included: 3 votes out of 4 gives 0.75,
      // which passes a 0.75 threshold, while 3 out of 5 gives 0.6 and does not. The total is at
      // least the vote count, so it is nonzero whenever this line runs.
      float score = (float) votes / (float) total;
      if (score >= threshold) {
        matches.addAll(signature.linksFor(getStore()));
      }
    }
    return matches;
  }

  protected RepositoryLayout getStore() {
    return store;
  }

  @Override
  public TaskProvider createKey(CommitMetadata metadata, int parentCount) {
    return buildSignature(metadata, parentCount);
  }
}
