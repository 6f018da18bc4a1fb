/*
 * Runs one client request that has already been read, on a pool thread: Daemon.processCommand
 * sends the reply, then the connection is closed and the count taken in handleConnection is
 * released.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.protocol.ClientConnection;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.log.Log;

/**
 * Processes a client command within the {@link Daemon} and closes the
 * connection afterwards.
 */
class CommandTask implements Runnable {

    final Daemon daemon;
    final ClientConnection connection;
    final CommandResponse response;

    CommandTask(Daemon daemon, ClientConnection connection, CommandResponse request) {
        this.daemon = daemon;
        this.connection = connection;
        this.response = request;
    }

    public void run() {
        try {
            daemon.processCommand(connection, response);
        } finally {
            // The decrement must come before requestShutdown, because a count still above zero
            // makes that non-forced request return without shutting down.
            int commandsRunning = daemon.runningCommands.decrementAndGet();
            Log.getInstance().log("Command completed, commands running: %s.", commandsRunning);
            connection.close();
            daemon.requestShutdown(false);
        }
    }
}
