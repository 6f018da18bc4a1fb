/*
 * Backs RefEventListener.NONE. Accepted layout changes are dropped.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.hooks.GitLayoutChange;

final class NoOpResultSink implements RefEventListener {

    @Override
    public void accept(GitLayoutChange result) {
    }
}
