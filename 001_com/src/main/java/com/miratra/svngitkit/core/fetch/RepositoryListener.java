/*
 * Notified with each SVNRepository session when it is opened, with a flag set for the root
 * session; NOOP ignores them.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface RepositoryListener {
    RepositoryListener NOOP = new RepositoryListener() {
        @Override
        public void onOpen(@NotNull SVNRepository repository, boolean isRootSession) {
        }
    };

    void onOpen(@NotNull SVNRepository repository, boolean isRootSession);
}
