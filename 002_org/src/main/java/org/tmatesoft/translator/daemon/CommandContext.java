/*
 * Daemon-side context for one client connection: it holds the daemon configuration, the Daemon
 * instance and the connection, and answers the process context calls from the configuration.
 * Progress lines written to it are wrapped as MESSAGE packets, which the client's sendRequest
 * passes to its handler.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.protocol.ClientConnection;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Delegates the process CommandContext calls to a DaemonConfig. As a MessageSink it sends each line as a
 * MESSAGE packet over the client connection.
 */
public class CommandContext implements MessageSink, org.tmatesoft.translator.process.CommandContext {

  private final DaemonConfig processContext;
  private final Daemon factory;
  private final ClientConnection connection;

  public CommandContext(DaemonConfig context, Daemon factory, ClientConnection connection) {
    this.processContext = context;
    this.factory = factory;
    this.connection = connection;
  }

  @Override
  public ConsolePrinter getLog() {
    return processContext.getLog();
  }

  @Override
  public PlatformSupport getContext() {
    return processContext.getContext();
  }

  @Override
  public void start() {
    processContext.start();
  }

  @Override
  public void stop() {
    processContext.stop();
  }

  public Daemon getFactory() {
    return factory;
  }

  public ClientConnection getConnection() {
    return connection;
  }

  @Override
  public void write(String line) {
    // A failed send is only logged, so a lost progress line never aborts the running command.
    CommandResponse response = CommandResponse.fromKind(Status.MESSAGE, line);
    try {
      getConnection().send(response);
    } catch (TranslatorException e) {
      Log.getInstance().logException(e, "Failed to send progress packet " + response);
    }
  }

  /**
   * Returns the same object as getFactory.
   */
  public Daemon getDaemon() {
    return getFactory();
  }
}
