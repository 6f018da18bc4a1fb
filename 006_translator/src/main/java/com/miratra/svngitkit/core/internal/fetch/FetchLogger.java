package com.miratra.svngitkit.core.internal.fetch;

import com.miratra.svngitkit.core.internal.Log;

/**
 * Receives the progress messages of a fetch.
 */
public interface FetchLogger {

    /**
     * Passes every message to the core log at info level.
     */
    FetchLogger VERBOSE = new FetchLogger() {
        @Override
        public void log(String message) {
            // Logged at info level, so the level configured for the core log decides whether the
            // message shows.
            Log.getLogger().info(message);
        }
    };

    void log(String message);
}
