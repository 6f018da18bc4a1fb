package org.tmatesoft.translator.repository;

/**
 * The hook locker of one location, as SyncLocation.getHookLocker() hands it out.
 */
public class HookLocker {

    private final SyncLocation location;

    public HookLocker(SyncLocation location) {
        // Only the location is kept; there is no other state.
        this.location = location;
    }
}
