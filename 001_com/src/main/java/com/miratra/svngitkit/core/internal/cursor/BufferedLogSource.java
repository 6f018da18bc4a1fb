package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.error.GitKitException;

/**
 * The buffered log source allows for pushback while iterating over the content.
 */
public interface BufferedLogSource<T> extends LogSource<T> {

    PushbackIterator<T> openBuffered() throws GitKitException;

    @Override
    default EntryIterator iterate() throws GitKitException {
        return openBuffered();
    }
}
