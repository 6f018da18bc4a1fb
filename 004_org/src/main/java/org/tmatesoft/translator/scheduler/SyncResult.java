package org.tmatesoft.translator.scheduler;

/**
 * Outcome of one repository poll: fetched, skipped because a pid file exists, filtered out by
 * UUID, or failed.
 */
public enum SyncResult {
    OK, BUSY, SKIPPED, ERROR

}
