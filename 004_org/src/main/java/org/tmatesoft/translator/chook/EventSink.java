/*
 * Receives failed commit records and changed revision keys, each reported with a script name; NONE
 * discards both kinds of report.
 */
package org.tmatesoft.translator.chook;

import java.util.List;

import org.tmatesoft.translator.hook.CommitRecord;

public interface EventSink {

    EventSink NONE = new NoOpEventSink();

    void reportFailures(String script, List<CommitRecord> entries);

    void reportChanges(String script, List<RevisionKey> affectedPaths);
}
