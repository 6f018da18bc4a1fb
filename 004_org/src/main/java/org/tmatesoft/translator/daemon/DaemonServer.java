/*
 * Starts the command daemon. It binds a server socket on a preferred local address, then records
 * the process pid, the bound port and the address in a DaemonInfo. It then runs a CommandDaemon on
 * its own thread, with the command registry, the deadline and the idle timeout. localAddress uses
 * AddressComparator to prefer loopback IPv4 addresses.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.http.TsRestServlet;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.Session;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonServer {

  /**
   * Socket accept timeout in milliseconds: 5 * 1000 = 5000.
   */
  public static final int DEFAULT_TIMEOUT = 5*1000;
  @NotNull
  private final Session env;
  @NotNull
  private final DaemonOptions options;
  @NotNull
  private final CommandRegistry<CommandRequest> commands;
  private final long deadline;
  private final boolean asDaemon;

  public DaemonServer(Session env, DaemonOptions options, CommandRegistry<CommandRequest> commands, long deadline, boolean asDaemon) {
    this.env = env;
    this.options = options;
    this.commands = commands;
    this.deadline = deadline;
    this.asDaemon = asDaemon;
  }

  @NotNull
  public Session getEnv() {
    return env;
  }

  @NotNull
  public Platform2 getPlatform() {
    return getEnv().getContext();
  }

  @NotNull
  public DaemonOptions getOptions() {
    return options;
  }

  public long getDeadline() {
    return deadline;
  }

  /**
   * Opens the daemon socket and starts the daemon in a new thread.
   * @throws TranslatorException
   */
  public CommandDaemon start() throws TranslatorException {
    Log2.getInstance().info("Launching daemon.");
    // open socket
    ServerSocket socket = openSocket();

    // With port 0 the system picks the port at bind time, so the real port is read back here for
    // DaemonInfo.
    int port = socket.getLocalPort();
    Log2.getInstance().info("Daemon socket opened for port: %s.", port);

    // read pid
    int pid = getPlatform().getPid();
    Log2.getInstance().info("Daemon process pid obtained: %s.", pid);

    File addrFile = options.getFile();
    byte[] address = socket.getInetAddress().getAddress();
    DaemonInfo daemonInfo = new DaemonInfo(pid, port, address, getPlatform().getUserName());

    // A lock file turns the idle timeout off (0); otherwise seconds become milliseconds, for
    // example 30 gives 30000.
    long timeoutMillis;
    if (options.getLockFile() != null) {
      timeoutMillis = 0;
    } else {
      timeoutMillis = options.getTimeoutSeconds() * 1000;
    }

    CommandDaemon daemon = new CommandDaemon(daemonInfo, addrFile, socket, deadline,
                                timeoutMillis, getEnv(), commands, asDaemon);

    if (daemonInfo.isValid()) {
      File dir = addrFile.getParentFile();
      Log2.getInstance().info("Daemon (%s) at (%s).", daemonInfo, dir);

      // The REST servlet is added only when not running as a daemon and an HTTP port is
      // configured (getThreads, the [http] port).
      if (! asDaemon) {
        if (options.getThreads() > 0) {
          daemon.addListener(new TsRestServlet(options));
        }
      }

      // run daemon
      Thread thread = new Thread(daemon, getClass().getSimpleName());
      // When running as a daemon the thread is a JVM daemon thread and does not keep the process
      // alive on its own; otherwise it does.
      thread.setDaemon(asDaemon);
      thread.start();
      return daemon;
    } else {
      throw TranslatorException.of("Cannot start daemon at port '%s'.", port);
    }
  }

  private ServerSocket openSocket() throws TranslatorException {
    try {
      ServerSocket socket = new ServerSocket();
      Log2.getInstance().info("Server socket instance created.");

      InetAddress address = localAddress();
      Log2.getInstance().info("Local loopback address found: %s.", address);

      int port = getOptions().getPort();
      InetSocketAddress socketAddress = new InetSocketAddress(address, port);

      // Reuse and timeout are set before bind. Reuse lets a restarted daemon bind the same port
      // while old connections linger. The timeout makes accept throw SocketTimeoutException after
      // 5 seconds instead of blocking.
      socket.setReuseAddress(true);
      socket.setSoTimeout(DEFAULT_TIMEOUT);
      if (port == DaemonOptions.FREE_PORT) {
        Log2.getInstance().info("Trying to use a free port for address '%s'.",
                address.getHostAddress());
      } else {
        Log2.getInstance().info("The daemon is configured to listen '%s' port %s.",
                address.getHostAddress(), port);
      }
      socket.bind(socketAddress);
      return socket;
    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    }
  }

  /**
   * Collects every address of every interface into a set sorted by AddressComparator and returns
   * the first one. That is a loopback IPv4 address when one exists, else a loopback of another
   * family, else a non-loopback IPv4, else any other. Throws when no interface reports an address.
   */
  public static InetAddress localAddress() throws TranslatorException {
    Collection<InetAddress> addresses = new TreeSet<InetAddress>(new AddressComparator());
    Enumeration<NetworkInterface> enIfaces;

    try {
      enIfaces = NetworkInterface.getNetworkInterfaces();
      Log2.getInstance().info("List of network interfaces obtained.");
    } catch (SocketException e) {
      throw TranslatorException.wrapCause(e);
    }
    // getNetworkInterfaces may return null when no interfaces are found, which then leads to the
    // empty-set error below.
    if (enIfaces != null) {
      while (enIfaces.hasMoreElements()) {
        NetworkInterface face = enIfaces.nextElement();
        Log2.getInstance().info("Network interface: %s", face);
        // Get all addresses
        for (Enumeration<InetAddress> enAddress = face.getInetAddresses();
             enAddress.hasMoreElements(); ) {
          InetAddress address = enAddress.nextElement();
          Log2.getInstance().info("Processing address: %s", address);
          addresses.add(address);
        }
      }
    }
    if (addresses.isEmpty()) {
      throw TranslatorException.of("Cannot locate local network address");
    }
    return addresses.iterator().next();
  }

}
