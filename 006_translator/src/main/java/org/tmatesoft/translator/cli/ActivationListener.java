package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.License;

/**
 * Listener of an unregistration (ActivateCommand): its start, the key the repository is registered
 * with afterwards, its end, and a failure.
 */
public interface ActivationListener {

    /**
     * Ignores every notification, for callers that need no progress reports.
     */
    ActivationListener DEFAULT = new ActivationListener() {
        @Override
        public void begin() {
        }

        @Override
        public void registered(@NotNull License key, int repositoriesLimit, int registeredRepositories) {
        }

        @Override
        public void end() {
        }

        @Override
        public void failed() {
        }
    };

    void begin();

    /**
     * The two counts are reported along with the key the repository holds afterwards.
     */
    void registered(@NotNull License key, int repositoriesLimit, int registeredRepositories);

    void end();

    void failed();
}
