package org.tmatesoft.translator.config;

/**
 * Modes for handling a failure during recovery.
 */
public enum RecoveryMode {
    FORCE_RECOVER,
    FAIL_HARD,
    CHECK_FAIL_SAFE_MODE
}
