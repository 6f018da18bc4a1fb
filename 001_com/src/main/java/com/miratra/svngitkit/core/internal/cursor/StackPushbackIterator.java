/*
 * Lets a reader return entries it has taken: pushed items sit on a stack and are served before the
 * source, last pushed first. Example: push A then B, and next yields B, A, then source entries.
 */
package com.miratra.svngitkit.core.internal.cursor;

import java.util.Stack;

public class StackPushbackIterator<T> implements PushbackIterator<T> {

    private final EntryIterator<T> source;
    private final Stack<T> buffer;

    public StackPushbackIterator(final EntryIterator<T> source) {
        this.source = source;
        this.buffer = new Stack<>();
    }

    @Override
    public boolean hasNext() {
        return buffer.size() > 0 || source.hasNext();
    }

    @Override
    public T next() {
        if (buffer.size() > 0) {
            return buffer.pop();
        }
        return source.next();
    }

    @Override
    public void push(T entry) {
        buffer.push(entry);
    }
}
