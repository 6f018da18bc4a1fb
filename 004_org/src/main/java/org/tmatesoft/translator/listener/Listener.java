package org.tmatesoft.translator.listener;

/**
 * Base of the progress listeners: told once when the reported work has completed.
 */
public interface Listener {

    /**
     * Carries no result or error, only the fact that the work is done.
     */
    void onComplete();
}
