package org.tmatesoft.translator.chook;

import java.util.List;

import org.tmatesoft.translator.changes.ChangeEntry;

public interface EventSink {

    /**
     * Shared sink that drops every report. Pass it instead of null.
     */
    EventSink NONE = new NoOpEventSink();

    void reportFailures(String script, List<ChangeEntry> entries);

    void reportChanges(String script, List<RevisionKey> affectedPaths);
}
