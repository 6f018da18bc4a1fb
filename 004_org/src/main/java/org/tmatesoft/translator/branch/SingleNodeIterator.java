/*
 * Candidate source that yields one fixed TailNode; reset rebuilds the one-element iterator so the
 * node can be read again, and remove always throws.
 */
package org.tmatesoft.translator.branch;

import java.util.Collections;
import java.util.Iterator;

class SingleNodeIterator implements CandidateSource {

  private final TailNode node;
  private Iterator<TailNode> iterator;

  SingleNodeIterator(TailNode node) {
    this.node = node;
    reset();
  }

  @Override
  public void reset() {
    this.iterator = Collections.singleton(node).iterator();
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  /**
   * Advances the iterator; a second call before reset throws NoSuchElementException from the
   * singleton iterator.
   */
  public TailNode current() {
    return iterator.next();
  }

  @Override
  public void remove() {
    throw new com.miratra.svngitkit.core.error.UncheckedKitException("Unsupported operation");
  }

  @Override
  public TailNode next() {
    return current();
  }
}
