package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.hooks.GitLayoutChange;

/** Receives Git layout changes. */
public interface RefEventListener {

    /**
     * Shared instance that drops every change.
     */
    RefEventListener NONE = new NoOpResultSink();

    /**
     * The same shared instance under the name SyncLocation uses.
     */
    RefEventListener DEFAULT = NONE;

    void accept(GitLayoutChange change);

}
