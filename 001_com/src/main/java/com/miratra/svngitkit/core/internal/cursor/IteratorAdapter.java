/*
 * Adapts a standard java.util.Iterator to EntryIterator by delegating both calls unchanged, adding
 * no buffering or pushback.
 */
package com.miratra.svngitkit.core.internal.cursor;

import java.util.Iterator;

public class IteratorAdapter<T> implements EntryIterator<T> {

    private final Iterator<T> iterator;

    public IteratorAdapter(final Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }
}
