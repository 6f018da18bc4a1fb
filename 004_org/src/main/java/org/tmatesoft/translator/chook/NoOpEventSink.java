/*
 * Package-private sink behind EventSink.NONE; failure and change reports are dropped without
 * reading the script name or the list.
 */
package org.tmatesoft.translator.chook;

import java.util.List;

import org.tmatesoft.translator.hook.CommitRecord;

/* package */ final class NoOpEventSink implements EventSink {

    @Override
    public void reportFailures(String script, List<CommitRecord> entries) {

    }

    @Override
    public void reportChanges(String script, List<RevisionKey> affectedPaths) {

    }
}
