package org.tmatesoft.translator.tailsearch;

import java.util.Collections;
import java.util.Iterator;

/**
 * Resettable iterator over exactly one node. size() is always 1 and removal is unsupported.
 */
class SingleNodeIterator implements ResettableIterator {

    private final TailNode node;
    private Iterator iterator;

    SingleNodeIterator(TailNode node) {
        this.node = node;
        reset();
    }

    @Override
    public void reset() {
        iterator = Collections.singleton(node).iterator();
    }

    @Override
    public int size() {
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
    public Object next() {
        return nextNode();
    }

}
