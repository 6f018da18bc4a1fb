/*
 * Builds the PathNode chain for directories visited in depth-first order. Entering a path pops
 * every top node whose path is not a prefix of the new path. The new node then links to the
 * remaining top as its parent.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.List;

public class PathStack {
  private final List<PathNode> stack;

  {
    stack = new ArrayList<PathNode>();
  }

  public PathNode enter(String path, GitAttributesFile rules) {
    // Paths must be relative; a leading slash throws.
    if (path.startsWith("/")) {
      throw new RuntimeException();
    }
    while (stack.size() > 0 && !path.startsWith(stack.get(stack.size() - 1).getPath())) {
      stack.remove(stack.size() - 1);
    }
    PathNode parent = stack.size() > 0 ? stack.get(stack.size() - 1) : null;
    PathNode node = new PathNode(rules, path, parent);
    stack.add(node);
    return node;
  }
}
