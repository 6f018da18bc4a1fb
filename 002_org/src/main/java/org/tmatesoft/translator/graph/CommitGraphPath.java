/*
 * Holds one indexed path of commit nodes in a commit graph, plus the matching state collected
 * along it. Callers append nodes through appendMerge, appendBranch or appendWithIndex. Each append
 * feeds every given matcher an entry tied to a per-path operation state kept in groups.
 * finalizeFromNodes then turns that state into a shelf level and a sorted list of weighted branch
 * candidates; restoreFrom instead sets both from a stored result. The first appended node is the
 * target and the last is the source, and freeze makes the node and candidate lists read-only, so
 * all appends must come before it.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.commitmessage.AverageAccumulator;
import org.tmatesoft.translator.commitmessage.BranchSegment;
import org.tmatesoft.translator.commitmessage.Cluster;
import org.tmatesoft.translator.commitmessage.CountedEntry;
import org.tmatesoft.translator.commitmessage.MatchResult;
import org.tmatesoft.translator.commitmessage.Matcher2;
import org.tmatesoft.translator.commitmessage.ShelfLevel;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.commitsync.SumCandidate;

public class CommitGraphPath implements CommitLink {
  private final int index;
  private ShelfLevel shelfProbability;
  /**
   * Refs reached through this path's nodes, returned by getFlags. This may be the very set object
   * of a parent link, so it is shared rather than owned.
   */
  private Set reachableRefs;
  /**
   * Refs tied to the first-parent chain, returned by getRefs.
   */
  private Set firstParentRefs;
  private List nodes;
  /**
   * Per-matcher state objects created lazily by operationFor. Once the path is finalized or
   * frozen, this becomes an immutable empty list, and no new state can be added.
   */
  private List groups;
  private List branchCandidates;

  public CommitGraphPath(int index) {
    this.index = index;
    nodes = new ArrayList();
    groups = new ArrayList(ShelfKind.values().length);
    branchCandidates = new ArrayList();
    shelfProbability = ShelfLevel.LEVEL_NONE;
    // Both ref sets start empty, so getFlags and getRefs never return null before the first merge
    // append.
    reachableRefs = Collections.emptySet();
    firstParentRefs = Collections.emptySet();
  }

  @Override
  public List<BranchCandidate> getChildren() {
    return branchCandidates;
  }

  @Override
  public ShelfLevel getDiff() {
    return shelfProbability;
  }

  @Override
  public boolean contains(CommitNode node) {
    // Linear scan using the nodes' equals.
    return getSiblings().contains(node);
  }

  @Override
  public CommitNode getTarget() {
    // Nodes are kept in append order, so the first one appended is the target. An empty path fails
    // the state check.
    Log.checkState(!nodes.isEmpty());
    return (CommitNode)nodes.get(0);
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public CommitNode getSource() {
    Log.checkState(!nodes.isEmpty());
    // The most recently appended node is the source.
    return (CommitNode)nodes.get(nodes.size() - 1);
  }

  @Override
  public List<CommitNode> getSiblings() {
    return listNodes();
  }

  @Override
  public Set<RefKey> getFlags() {
    return reachableRefs;
  }

  @Override
  public Set<RefKey> getRefs() {
    return firstParentRefs;
  }

  private List listNodes() {
    return nodes;
  }

  /**
   * Finds the provider whose id is the very same object as the matcher's commit id, since the test
   * uses ==. If there is none, one is taken from matcher.createState() and cached. When several match,
   * the last one wins.
   */
  private OperationProvider operationFor(Matcher2 matcher) {
    OperationProvider op = null;
    for (OperationProvider candidate : (List<OperationProvider>)groups) {
      if (candidate.provideOperation() == matcher.getKind()) {
        op = candidate;
      }
    }
    if (op == null) {
      op = matcher.createState();
      // The new state is remembered so later appends for the same kind reuse it. This add fails
      // once groups has been replaced by the immutable empty list.
      groups.add(op);
    }
    return op;
  }

  void appendMerge(CommitNode2 node, List providers, List matchers, 
      Set entries, int minCount) {
    nodes.add(node);
    // Both ref sets are recomputed from the entries passed in plus the refs of the node's skipped
    // parent links.
    reachableRefs = mergeReachableRefs(node, entries);
    firstParentRefs = mergeFirstParentRefs(node, entries);

    for (Matcher2 matcher : (List<Matcher2>)matchers) {
      OperationProvider op = operationFor(matcher);
      TaskProvider provider = findCandidate(providers, matcher);
      // Every matcher gets a cluster built from the same entries and skipped links, with this
      // path's index and the minimum count passed straight through.
      matcher.addGroup(op, new Cluster(entries, node.getSkipped(), provider,
          index, minCount));
    }
  }

  private Set mergeReachableRefs(CommitNode2 node, Set refs) {
    final Set parents = node.getSkipped();
    // With no parent links, the incoming set is returned as is, not copied.
    if (parents.isEmpty()) {
      return refs;
    }
    // Example: no incoming refs and one parent link with flags {main} returns that parent's own
    // set object.
    if (refs.isEmpty() && parents.size() == 1) {
      return ((CommitLink)parents.iterator().next()).getFlags();
    }
    final Set merged = new HashSet();
    merged.addAll(refs);
    for (CommitLink link : (Set<CommitLink>)parents) {
      merged.addAll(link.getFlags());
    }

    // reuse a parent's set when it already equals the union
    for (CommitLink link : (Set<CommitLink>)parents) {
      // Example: incoming {a}, and parents with flags {a,b} and {b}. The union {a,b} equals the
      // first parent's set, so that set is returned and the new HashSet is dropped.
      if (merged.equals(link.getFlags())) {
        return link.getFlags();
      }
    }
    return merged;
  }
  
  private Set mergeFirstParentRefs(CommitNode2 node, Set refs) {
    // Only the path with index 0 tracks first-parent refs; every other path reports an empty set
    // whatever the input.
    if (index != 0) {
      return Collections.emptySet();
    }
    final Set parents = node.getSkipped();
    if (parents.isEmpty()) {
      return refs;
    }
    if (refs.isEmpty() && parents.size() == 1) {
      return ((CommitLink)parents.iterator().next()).getRefs();
    }
    final Set merged = new HashSet();
    merged.addAll(refs);
    for (CommitLink link : (Set<CommitLink>)parents) {
      merged.addAll(link.getRefs());
    }

    // Same reuse of a parent's set as in mergeReachableRefs, applied to getRefs instead of
    // getFlags.
    for (CommitLink link : (Set<CommitLink>)parents) {
      if (merged.equals(link.getRefs())) {
        return link.getRefs();
      }
    }
    return merged;
  }


  void appendBranch(CommitNode2 node, List providers, List matchers) {
    nodes.add(node);
    for (Matcher2 matcher : (List<Matcher2>)matchers) {
      OperationProvider op = operationFor(matcher);
      TaskProvider provider = findCandidate(providers, matcher);
      // The entry records the position of the node just appended, for example 0 for the first node
      // of the path.
      matcher.addCount(op, new CountedEntry(provider, nodes.size() - 1));
    }
  }

  void appendWithIndex(CommitNode2 node, List providers, int offset, 
      List matchers) {
    nodes.add(node);

    for (Matcher2 matcher : (List<Matcher2>)matchers) {
      OperationProvider op = operationFor(matcher);
      TaskProvider provider = findCandidate(providers, matcher);
      final Set skipped = node.getSkipped();
      final boolean translated = node.isTranslated();
      // Besides its position, each segment carries the node's skipped links, its translated flag
      // and the caller's offset unchanged.
      matcher.addEntry(op, new BranchSegment(provider, skipped, translated, 
          nodes.size() - 1, offset));
    }
  }

  private TaskProvider findCandidate(List providers, Matcher2 matcher) {
    // Returns the first provider whose operation equals the matcher's kind, or null when none
    // matches; that null is passed on into the entry.
    for (TaskProvider provider : (List<TaskProvider>)providers) {
      if (matcher.getKind().equals(provider.provideOperation())) {
        return provider;
      }
    }
    return null;
  }

  void finalizeFromNodes(List matchers) {
    // Order matters: computeBranchCandidates passes the freshly computed shelf level to each
    // matcher, so the level must be set first.
    shelfProbability = computeShelfProbability(matchers);
    branchCandidates = computeBranchCandidates(matchers);
    // With the state dropped, any later append that needs a new state fails.
    groups = Collections.emptyList();
  }

  void restoreFrom(MatchResult result) {
    shelfProbability = result.getLevel();
    // Unlike finalizeFromNodes, this leaves groups and both ref sets untouched.
    branchCandidates = result.getLinks();
  }

  void freeze() {
    // Wraps the lists, so a later append or a direct change to the nodes or candidates throws
    // UnsupportedOperationException.
    nodes = Collections.unmodifiableList(nodes);
    branchCandidates = Collections.unmodifiableList(branchCandidates);
    groups = Collections.emptyList();
  }

  private ShelfLevel computeShelfProbability(List matchers) {
    final AverageAccumulator accumulator = new AverageAccumulator();
    for (Matcher2 matcher : (List<Matcher2>)matchers) {
      final ShelfLevel level = matcher.classify(operationFor(matcher));
      // Matchers that give no level are left out of the average rather than counted as zero.
      if (level == null) {
        continue;
      }
      accumulator.add(level);
    }

    return accumulator.average();
  }

  private List computeBranchCandidates(List matchers) {
    // Sums candidate weights per ref key, so the same branch offered by several matchers ends up
    // as one entry.
    final Map map = new HashMap();

    for (Matcher2 matcher : (List<Matcher2>)matchers) {
      final List candidates = matcher.collectLinks(operationFor(matcher), shelfProbability);
      for (BranchCandidate candidate : (List<BranchCandidate>)candidates) {
        final RefKey key = candidate.getBranch();
        SumCandidate sum = (SumCandidate)map.get(key);
        if (sum == null) {
          sum = new SumCandidate();
          map.put(key, sum);
        }
        sum.add(candidate.getWeight());
      }
    }

    final List candidates = new ArrayList();
    for (Iterator entries = map.entrySet().iterator(); entries.hasNext();) {
      final Map.Entry entry = (Map.Entry)entries.next();
      final RefKey key = (RefKey)entry.getKey();
      final SumCandidate sum = (SumCandidate)entry.getValue();

      final Rating rating = sum.average();
      // Keys whose averaged rating has no size are dropped.
      if (rating.getSize() > 0) {        
        candidates.add(BranchCandidate.of(key, rating));
      }
    }
    // Sorted by BranchCandidate's own ordering.
    Collections.sort(candidates);
    return candidates;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final CommitGraphPath other = (CommitGraphPath)obj;

    // Equality covers the index, state, nodes, shelf level and both ref sets. Branch candidates
    // take no part, which matches hashCode.
    if (index != other.index) {
      return false;
    }
    if (!groups.equals(other.groups)) {
      return false;
    }
    if (!nodes.equals(other.nodes)) {
      return false;
    }
    if (shelfProbability != other.shelfProbability) {
      return false;
    }
    if (!reachableRefs.equals(other.reachableRefs)) {
      return false;
    }
    if (!firstParentRefs.equals(other.firstParentRefs)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = index;
    result = 31 * result + nodes.hashCode();
    result = 31 * result + reachableRefs.hashCode();
    result = 31 * result + firstParentRefs.hashCode();
    result = 31 * result + groups.hashCode();
    result = 31 * result + shelfProbability.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("CommitGraphPath[");
    builder.append(" from ");
    // An empty path prints a placeholder, because getTarget and getSource would fail their state
    // check.
    if (nodes.isEmpty()) {
      builder.append("<unavailable>");
    } else {
      builder.append(getTarget());
    }
    builder.append('@');
    builder.append(index);
    builder.append(' ');
    builder.append(" to ");
    if (nodes.isEmpty()) {
      builder.append("<unavailable>");
    } else {
      builder.append(getSource());
    }
    builder.append(" reachable refs {");
    for (Iterator iterator = reachableRefs.iterator(); iterator.hasNext();) {
      RefKey key = (RefKey)iterator.next();
      builder.append(key.getName());
      if (iterator.hasNext()) {
        builder.append(", ");
      }
    }

    builder.append(" first parent reachable refs {");
    for (Iterator iterator = firstParentRefs.iterator(); iterator.hasNext();) {
      RefKey key = (RefKey)iterator.next();
      builder.append(key.getName());
      if (iterator.hasNext()) {
        builder.append(", ");
      }
    }

    builder.append("} branch candidates {");
    for (int i = 0; i < branchCandidates.size(); i++) {
      builder.append(branchCandidates.get(i));      
      if (i != branchCandidates.size() - 1) {
        builder.append(", ");
      }
    }
    builder.append("}");
    builder.append(" shelf probability=").append(shelfProbability);
    builder.append(']');
    return builder.toString();
  }
}
