/*
 * Package-private listener behind EntryListener.NONE; both notifications return at once and leave
 * the passed list or commit untouched.
 */
package org.tmatesoft.translator.chook;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/* package */
final class NoOpEntryListener implements EntryListener {

    @Override
    public void entriesChanged(@NotNull List<ConflictGroup> entries) {
    }

    @Override
    public void entryChanged(@NotNull UnsyncedCommit entry) {
    }
}
