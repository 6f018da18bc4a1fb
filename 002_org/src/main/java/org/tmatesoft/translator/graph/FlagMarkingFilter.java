package org.tmatesoft.translator.graph;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * Binds the checker's matchers to each commit the first time it passes and tags it with the flag,
 * so the matchers are bound only once. It never filters anything out. The cast assumes the walk
 * produces CommitGraphBuilder objects.
 */
class FlagMarkingFilter extends RevFilter {
  private final RevFlag flag;
  final RefUpdateChecker checker;

  FlagMarkingFilter(RefUpdateChecker checker, RevFlag flag) {
    this.checker = checker;
    this.flag = flag;
  }

  public boolean include(RevWalk walker, RevCommit cmit) {
    if (!cmit.has(flag)) {
      final CommitGraphBuilder node = (CommitGraphBuilder)cmit;

      node.bindMatchers(checker.refs);
      node.add(flag);
    }

    return true;
  }

  public boolean requiresCommitBody() {
    return true;
  }

  @Override
  public RevFilter clone() {
    // Returns itself rather than a copy, so any clone shares the same flag and checker.
    return this;
  }
}
