/*
 * Iterator over a first-parent commit chain. It starts at the given commit and parses each
 * commit's body with the shared RevWalk before returning it. It then moves to that commit's first
 * parent and ends after a commit with no parents.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

class RetryPolicy implements Iterator {

  private RevWalk walk;

  private RevCommit current;

  public RetryPolicy(RevWalk walk, RevCommit startCommit) {
    this.walk = walk;
    this.current = startCommit;
  }

  @Override
  public boolean hasNext() {
    return current != null;
  }

  @Override
  public RevCommit next() {
    final RevCommit result;
    // The body is parsed before the commit is returned, so callers can read its message and
    // headers.
    loadCurrent();
    result = current;
    current = findNextParent();
    return result;
  }

  @SneakyThrows
  private void loadCurrent() {
    try {
      walk.parseBody(current);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  private RevCommit findNextParent() {
    if (current.getParentCount() == 0) {
      return null;
    }
    return current.getParent(0);
  }
}
