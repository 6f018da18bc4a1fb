/*
 * Gives one already chosen tail node the same resettable ValueIterator interface that
 * CandidateIterator implements.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.Collections;
import java.util.Iterator;

/**
 * Resettable iterator over exactly one node. cardinality() is always 1 and removal is unsupported.
 */
class SingleNodeIterator implements ValueIterator {

    private final TailNode node;
    private Iterator iterator;

    SingleNodeIterator(TailNode node) {
        this.node = node;
        reset();
    }

    @Override
    public void reset() {
        // Each reset builds a fresh iterator over a one-element set, so the node can be yielded
        // again after it has been consumed.
        iterator = Collections.singleton(node).iterator();
    }

    @Override
    public int cardinality() {
        return 1;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    public TailNode nextNode() {
        return (TailNode) iterator.next();
    }

    @Override
    public void remove() {
        throw new com.miratra.svngitkit.core.error.UncheckedKitException("Unsupported operation");
    }

    @Override
    public TailNode next() {
        return nextNode();
    }

}
