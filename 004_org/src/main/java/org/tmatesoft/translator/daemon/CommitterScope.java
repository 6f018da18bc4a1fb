package org.tmatesoft.translator.daemon;

/**
 * Selects which sync direction collectCommitters counts: UNKNOWN for GLOBAL, GIT_TO_SVN for GIT.
 */
enum CommitterScope {
    /**
     * count any kind of committer
     */
    GLOBAL,
    /**
     * count Git committers
     */
    GIT
}
