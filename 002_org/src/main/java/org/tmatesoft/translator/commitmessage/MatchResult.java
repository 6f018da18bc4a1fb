/*
 * Immutable result for one input commit link: the link itself, its resolved branch candidates in
 * child order, and the level it carried.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.List;

import org.tmatesoft.translator.graph.CommitLink;

public class MatchResult {
  private final CommitLink group;
  private final List links;
  private final ShelfLevel level;

  MatchResult(CommitLink group, List links, ShelfLevel level) {
    this.group = group;
    this.links = links;
    this.level = level;
  }

  public CommitLink getGroup() {
    return group;

  }

  public List getLinks() {
    return links;
  }

  public ShelfLevel getLevel() {
    return level;
  }
}
