/*
 * Sits between a fetch and its sink: every editor and skipped-revision notification passes
 * straight to the delegate, while ref layout changes are also kept in a list that
 * RepositorySync.fetchRemote reads after the fetch to feed the post-receive hook.
 */
package org.tmatesoft.translator.subgit;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;
import org.tmatesoft.translator.repository.RefEventListener;
import org.tmatesoft.translator.repository.EditorSink;

class EventCollector implements RefEventListener, EditorSink {

    private final EditorSink delegate;
    final List<GitLayoutChange> collected;

    public EventCollector(EditorSink delegate) {
        // A null delegate becomes EditorSink.NONE, so the pass-through methods below need no null
        // checks.
        this.delegate = delegate == null ? EditorSink.NONE : delegate;
        this.collected = new ArrayList<GitLayoutChange>();
    }

    @Override
    public void accept(GitLayoutChange event) {
        // Null and unchanged events are not kept, but every event, null included, is still
        // forwarded when the delegate also listens for ref events.
        if (event != null && !event.isUnchanged()) {
            collected.add(event);
        }
        if (delegate instanceof RefEventListener) {
            ((RefEventListener) delegate).accept(event);
        }
    }

    @Override
    public void onEvent(SkippedRevisionEvent event) {
        delegate.onEvent(event);
    }

    @Override
    public void onRange(long from, long to) {
        delegate.onRange(from, to);
    }

    @Override
    public void onEntry(RepositoryEvent event) {
        delegate.onEntry(event);
    }
}
