/*
 * One level in a chain of attribute rule sets keyed by directory path. match offers a path to this
 * node's rules and then to each ancestor in turn, sharing one processed set along the chain. A
 * node applies its rules only to paths that start with its own path, handing over the remainder.
 * The walk up the chain stops as soon as any node's rules return false.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.HashSet;
import java.util.Set;

public class PathNode {
  private final GitAttributesFile rules;
  private final String path;
  private final PathNode parent;

  public PathNode(GitAttributesFile rules, String path, PathNode parent) {
    path = org.eclipse.jgit.util.b.b(org.eclipse.jgit.util.b.c(path));
    this.rules = rules;
    this.path = path;
    this.parent = parent;
  }

  public String getPath() {
    return path;
  }

  public void match(String path, Handler handler) {
    // Each query gets a fresh processed set, so nothing carries over from one match to the next.
    matchRecursive(path, handler, new HashSet<String>());
  }

  private boolean matchRecursive(String path, Handler handler, Set<String> processed) {
    path = org.eclipse.jgit.util.b.b(path);
    // A plain prefix test on the path; the part after this node's path is what the rules see.
    if (path.startsWith(this.path)) {
      String relative = path.substring(this.path.length());
      if (!rules.matchAttributes(relative, handler, processed)) {
        return false;
      }
    }
    if (parent != null) {
      if (!parent.matchRecursive(path, handler, processed)) {
        return false;
      }
    }
    return true;
  }
}
