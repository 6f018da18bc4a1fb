/*
 * Walks breadth-first outward from one starting commit link. The first advance seeds the frontier
 * with the link's target. Each later advance replaces the frontier with the targets of every
 * skipped link of the current frontier nodes. Each reached commit is registered once in usage,
 * keyed by commit id, with a RouteCandidate that is updated from every link reaching it.
 * LinkResolver compares usage maps across candidates and closes a candidate to stop its walk.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitNode;

class Candidate {
  CommitLink group;
  Set suggestions;
  Map usage;
  private boolean closed;
  final LinkResolver owner;

  Candidate(LinkResolver owner, CommitLink initial) {
    this.owner = owner;
    group = initial;
    suggestions = null;
    usage = new HashMap();
    closed = false;
  }

  final boolean advance() {
    if (closed) {
      return false;
    }
    if (suggestions == null) {
      seed();
      return true;
    } else if (suggestions.isEmpty()) {
      return false;
    } else if (usage.size() > 256) {
      return false;
    } else {
      Set nodes = new HashSet();

      for (Object o : this.suggestions) {
        CommitNode node = (CommitNode) o;

        for (Object obj : node.getSkipped()) {
          CommitLink link = (CommitLink) obj;
          nodes.add(this.register(link));
        }
      }

      this.suggestions = nodes;
      return true;
    }
  }

  private void seed() {
    suggestions = new HashSet();
    CommitNode seed = register(group);
    suggestions.add(seed);
  }

  private CommitNode register(CommitLink entry) {
    CommitNode target = entry.getTarget();
    RouteCandidate candidate = (RouteCandidate) usage.get(target.getCommitId());
    if (candidate == null) {
      candidate = new RouteCandidate(owner, target);
      usage.put(target.getCommitId(), candidate);
    }

    // Runs even for targets already registered, so a commit reached by several links updates its
    // RouteCandidate once per link.
    candidate.updateFromMap(entry, this.usage);
    return target;
  }

  boolean hasUsage(CommitId key) {
    return usage.containsKey(key);
  }

  public void close() {
    closed = true;
  }
}
