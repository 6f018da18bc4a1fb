package org.tmatesoft.translator.config;

import java.util.List;

/**
 * An immutable list of authentications tagged with the file time it was built from.
 */
class PasswordSnapshot {
    final PasswordFileCache owner;
    final List auths;
    private final long loadedTime;

    PasswordSnapshot(PasswordFileCache owner, List auths, long loadedTime) {
        this.owner = owner;
        this.auths = auths;
        this.loadedTime = loadedTime;
    }

    // a zero load time means the passwords file has not been read yet
    final boolean isStale() {
        if (owner.passwordsFile == null) {
            return false;
        }
        // File.lastModified returns 0 for a missing file. So a file that is absent and has a load
        // time of 0 stays stale, and every access retries the load.
        return loadedTime == 0 || owner.passwordsFile.lastModified() != loadedTime;
    }
}
