package org.tmatesoft.translator.hook2;

/**
 * Cancellation check handed down into long running work (sync, verify, daemon calls). The work
 * calls checkCancelled between steps; an implementation throws when the user cancelled.
 */
public interface ConflictPolicy {

    /**
     * Never cancelled.
     */
    ConflictPolicy DEFAULT = new ConflictPolicy() {
        @Override
        public void checkCancelled() {
        }
    };

    /**
     * Returns normally when work may go on; since nothing is declared, a cancellation can only
     * show as an unchecked exception.
     */
    void checkCancelled();

    /**
     * checkCancelled under the name RevisionVerifier calls.
     */
    default void check() {
        checkCancelled();
    }
}
