package org.tmatesoft.translator.hook2;

/**
 * Tells {@link AbstractRepositoryConfigurator#writeConfiguration(CancelCheck)} whether the
 * configuration of each location is written again; false keeps the configuration install found.
 */
public class CancelCheck {

    /**
     * Writes the configuration of each location.
     */
    public static final CancelCheck DEFAULT = new CancelCheck(true);

    private final boolean requested;

    public CancelCheck(boolean requested) {
        this.requested = requested;
    }

    public boolean isRequested() {
        return requested;
    }

    /**
     * Same answer as isRequested(); the value is fixed at construction, so one instance answers
     * the same for every location.
     */
    public boolean check() {
        return requested;
    }
}
