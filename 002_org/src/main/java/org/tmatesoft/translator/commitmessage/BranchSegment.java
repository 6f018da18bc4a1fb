package org.tmatesoft.translator.commitmessage;

import java.util.Set;

import org.tmatesoft.translator.graph.TaskProvider;

/**
 * What a matcher is told about one node appended to a commit graph path: the provider found for
 * the matcher, the nodes skipped to reach it, whether it closes the path (a root commit), its depth
 * along the path and the offset it was appended with.
 */
public class BranchSegment {

  private final TaskProvider task;
  private final Set nodes;
  private final boolean closed;
  private final int depth;
  private final int offset;

  /**
   * nodes is stored as given, so the set is shared with the caller.
   */
  public BranchSegment(TaskProvider task, Set nodes, boolean closed, int depth, int offset) {
    this.task = task;
    this.nodes = nodes;
    this.closed = closed;
    this.depth = depth;
    this.offset = offset;
  }

  public TaskProvider getTask() {
    return task;
  }

  /**
   * Raw Set: this class does not fix the element type.
   */
  public Set getNodes() {
    return nodes;
  }

  /**
   * True when the node is a root commit and so closes the path.
   */
  public boolean isClosed() {
    return closed;
  }

  public int getDepth() {
    return depth;
  }
}
