/*
 * Listener told when the list of conflict groups changes or when one unsynced commit changes; NONE
 * ignores both.
 */
package org.tmatesoft.translator.chook;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EntryListener {

    EntryListener NONE = new NoOpEntryListener();

    void entriesChanged(@NotNull List<ConflictGroup> entries);

    void entryChanged(@NotNull UnsyncedCommit entry);
}
