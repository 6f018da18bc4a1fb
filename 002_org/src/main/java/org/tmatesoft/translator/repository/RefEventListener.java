package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.hooks.GitLayoutChange;

/** Receives Git layout changes. */
public interface RefEventListener {

    /**
     * Shared instance that drops every change.
     */
    RefEventListener NONE = new NoOpResultSink();

    void accept(GitLayoutChange change);

}
