package org.tmatesoft.translator.listener;

/**
 * Ignores completion; a base for listeners that react to some events only.
 */
public class NoOpListener implements Listener {

    /**
     * Subclasses override only the events they care about; completion stays ignored unless
     * overridden.
     */
    @Override
    public void onComplete() {
    }
}
