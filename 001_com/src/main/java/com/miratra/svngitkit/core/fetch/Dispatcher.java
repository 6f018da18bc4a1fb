/*
 * Merges a list of commits into a repository or fails with SyncException. DEFAULT always throws,
 * so callers relying on it fail every time and need their own implementation.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.List;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

public interface Dispatcher {

    Dispatcher DEFAULT = new Dispatcher() {
        @Override
        public void merge(GitSvnRepository repository, List<CommitId> commitIds) throws SyncException {
            throw new SyncException("Default merger: always fails");
        }
    };

    void merge(GitSvnRepository gitRepository, List<CommitId> commitIds) throws SyncException;

}
