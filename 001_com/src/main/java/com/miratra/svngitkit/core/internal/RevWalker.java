/*
 * Wraps a JGit RevWalk and forwards each call to it, with @SneakyThrows letting its checked
 * exceptions pass undeclared. The wrapper and the walk share all state, so start points, filter
 * and sort order set here affect both iteration and next.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Collection;
import java.util.Iterator;

import lombok.SneakyThrows;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * Our own wrapper around {@link RevWalk}.
 */
public class RevWalker implements Iterable<RevCommit> {
  final RevWalk walk;

  public RevWalker(final RevWalk walk) {
    this.walk = walk;
  }

  @Override
  public Iterator<RevCommit> iterator() {
    return walk.iterator();
  }

  public void setFilter(final RevFilter revFilter) {
    walk.setRevFilter(revFilter);
  }

  @SneakyThrows
  public void markStart(final RevCommit newCommit) {
    walk.markStart(newCommit);
  }

  @SneakyThrows
  public void markStartAll(final Collection<RevCommit> newCommit) {
    walk.markStart(newCommit);
  }

  @SneakyThrows
  public void markUninteresting(final RevCommit last) {
    // The commit is parsed through this walk first, so the object marked is the one this walk
    // owns.
    walk.markUninteresting(walk.parseCommit(last));
  }

  @SneakyThrows
  public RevCommit next() {
    return walk.next();
  }

  public void sort(final RevSort newSort) {
    walk.sort(newSort);
  }

  public void sort(final RevSort newSort, final boolean value) {
    walk.sort(newSort, value);
  }

  public void reset() {
    walk.reset();
  }

  public void dispose() {
    walk.dispose();
  }

  /**
   * Returns the first commit yielded by a fresh iterator over the walk, or null when the walk
   * produces none.
   */
  public RevCommit first() {
    Iterator<RevCommit> iterator = walk.iterator();
    if (iterator.hasNext()) {
      return iterator.next();
    }
    else {
      return null;
    }
  }
}
