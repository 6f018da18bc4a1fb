/*
 * Gives why a shutdown was requested; for NO_PID_FILE, Daemon.requestShutdown skips its lock,
 * connection and idle checks.
 */
package org.tmatesoft.translator.daemon;

public enum ShutdownReason {

    UNKNOWN, SHUTDOWN_COMMAND, IDLE, NO_PID_FILE

}
