package org.tmatesoft.translator.config;

/**
 * Where the Subversion side of a mirror lives: a repository on this machine (the translation runs
 * in its hooks) or a remote one reached by URL (the mirror fetches from it).
 */
public enum MirrorType {

    LOCAL_MIRROR,
    REMOTE_MIRROR;

    public boolean isRemote() {
        return this == REMOTE_MIRROR;
    }

    /**
     * The name the pre-receive hook uses: a mirror of a remote repository, whose hook shows no
     * unsynced-commit notice.
     */
    public boolean isMirrored() {
        // Defined as isRemote(), so the two can never disagree; a change to one changes both.
        return isRemote();
    }
}
