package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.changes.ChangeEntry;

public interface EntryHandler {

    /**
     * Shared handler that ignores entries, which saves null checks at call sites.
     */
    EntryHandler NONE = new NoOpEntryHandler();

    void handleEntry(ChangeEntry entry);
}
