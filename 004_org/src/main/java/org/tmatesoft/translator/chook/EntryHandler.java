/*
 * Callback for single commit records; NONE ignores every record.
 */
package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.hook.CommitRecord;

public interface EntryHandler {

    EntryHandler NONE = new NoOpEntryHandler();

    void handleEntry(CommitRecord entry);
}
