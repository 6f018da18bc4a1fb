/*
 * Immutable holder for a set of entries, their peers, a task key and two counts. Matchers ignore a
 * cluster whose peer set has more than one element or whose minCount exceeds one.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.Set;

import org.tmatesoft.translator.graph.TaskProvider;

public class Cluster {
  private final Set entries;
  private final Set peers;
  private final TaskProvider key;
  private final int groupSize;
  private final int minCount;

  public Cluster(Set entries,
                 Set peers,
                 TaskProvider key,
                 int groupSize,
                 int minCount) {
    this.entries = entries;
    this.peers = peers;
    this.key = key;
    this.groupSize = groupSize;
    this.minCount = minCount;
  }

  public Set getEntries() {
    return this.entries;
  }

  public Set getPeers() {
    return this.peers;
  }

  public TaskProvider getKey() {
    return this.key;
  }

  public int getGroupSize() {
    return this.groupSize;
  }

  public int getMinCount() {
    return this.minCount;
  }
}
