/*
 * Wraps a JGit RevWalk as an Iterable and forwards filtering, start and uninteresting marks,
 * sorting, reset and dispose to it. @SneakyThrows lets checked JGit exceptions pass through
 * without being declared.
 */
package com.miratra.svngitkit.core.internal;

import lombok.SneakyThrows;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class CommitWalkIterable implements Iterable {

  final RevWalk walk;

  public CommitWalkIterable(final RevWalk walk) {
    this.walk = walk;
  }

  @Override
  public Iterator iterator() {
    return walk.iterator();
  }

  public void setFilter(final RevFilter filter) {
    walk.setRevFilter(filter);
  }

  @SneakyThrows
  public void markStart(final RevCommit commit) {
    walk.markStart(commit);
  }

  @SneakyThrows
  public void markStarts(final Collection tips) {
    walk.markStart(tips);
  }

  @SneakyThrows
  public void markUninteresting(final RevCommit commit) {
    // parseCommit returns this walk's own parsed instance for the id, and that instance, not the
    // passed object, is what gets marked.
    walk.markUninteresting(walk.parseCommit(commit));
  }

  @SneakyThrows
  public RevCommit nextCommit() {
    return walk.next();
  }

  public void sort(final RevSort sortingStrategy) {
    walk.sort(sortingStrategy);
  }

  public void sort(final RevSort sortingStrategy, final boolean use) {
    walk.sort(sortingStrategy, use);
  }

  public void reset() {
    walk.reset();
  }

  public void dispose() {
    walk.dispose();
  }

  public RevCommit firstCommit() {
    // Each call asks the walk for a fresh iterator; it returns null rather than throwing when the
    // walk yields no commit.
    final Iterator iter = walk.iterator();
    if (iter.hasNext()) {
      return (RevCommit)iter.next();
    }
    return null;
  }
}
