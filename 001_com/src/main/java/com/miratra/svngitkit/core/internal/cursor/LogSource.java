package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.error.GitKitException;

public interface LogSource<T> {

    /**
     * Open a purely read-only iterator.
     *
     * This iterator is not expected to provide push-back semantics.
     *
     * @return {@link EntryIterator} to walk the entries
     * @throws GitKitException thrown during resource opening phase
     */
    EntryIterator<T> iterate() throws GitKitException;
}
