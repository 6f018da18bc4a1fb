/*
 * Package-private handler behind EntryHandler.NONE; it ignores every record.
 */
package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.hook.CommitRecord;

/* package */
final class NoOpEntryHandler implements EntryHandler {

    @Override
    public void handleEntry(CommitRecord entry) {
    }
}
