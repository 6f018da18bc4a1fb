package com.miratra.svngitkit.core.internal.cursor;

/**
 * Extends the base iterator with the push-back semantics.
 */
public interface PushbackIterator<T> extends EntryIterator<T> {

    /**
     * push the item to the front of the buffer tail
     *
     * @param entry item to push
     */
    void push(T entry);
}
