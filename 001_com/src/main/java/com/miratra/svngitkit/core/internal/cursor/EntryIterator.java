package com.miratra.svngitkit.core.internal.cursor;

/**
 * Defines a read-only cursor through a range of log entries.
 */
public interface EntryIterator<T> {

    /**
     * Checks if there is an element available for reading.
     *
     * @return <code>true</code> if there is an element available for reading,
     * or <code>false</code> if the end of entry set has been reached.
     */
    boolean hasNext();

    /**
     * Get the next entry from the entry series
     *
     * @return the next element
     */
    T next();
}
