package org.tmatesoft.translator.chook;

import java.util.List;

import org.tmatesoft.translator.changes.ChangeEntry;

/* package */ final class NoOpEventSink implements EventSink {

    /**
     * Both reports are discarded. This class backs EventSink.NONE.
     */
    @Override
    public void reportFailures(String script, List<ChangeEntry> entries) {

    }

    @Override
    public void reportChanges(String script, List<RevisionKey> affectedPaths) {

    }
}
