package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.changes.ChangeEntry;

/* package */
final class NoOpEntryHandler implements EntryHandler {

    /**
     * Ignores every entry. This class backs EntryHandler.NONE.
     */
    @Override
    public void handleEntry(ChangeEntry entry) {
    }
}
