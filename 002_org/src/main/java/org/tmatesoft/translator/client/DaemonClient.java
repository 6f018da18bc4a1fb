/*
 * Client side of a local daemon protocol: it finds the daemon through a pid file, launches a new
 * Java daemon process when none is alive, and exchanges command packets with it over a TCP socket.
 * startDaemon, fetch, push and test go through connect, which holds the pid-file lock while it
 * reads, checks or relaunches the daemon, then consumes the daemon's greeting before returning the
 * connection. sendRequest passes progress MESSAGE packets to an optional handler until a final
 * packet arrives, and checkResponse turns that packet into success or an exception. Shutdown runs
 * its own connection loop that retries while the daemon answers WARNING.
 */
package org.tmatesoft.translator.client;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.MessageForwarder;
import org.tmatesoft.translator.daemon.MessageSink;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.daemon.ResponseRouter;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.protocol.ClientConnection;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.protocol.PacketHandler;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.SyncMessageDispatcher;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonClient {

  /**
   * Used as the socket read timeout, where zero makes reads block without limit.
   */
  private static final int NONE = 0;
  private static final int CONNECT_TIMEOUT_MILLIS = 1000;

  /**
   * Ten minutes in milliseconds; launchDaemon uses it whenever the caller passes a timeout of zero
   * or less.
   */
  public static final int DEFAULT_LAUNCH_TIMEOUT = 10 * 60 * 1000;
  public static final String DEFAULT_CLIENT_NAME = "client";

  private static final String START_COMMAND = "start";
  private static final String SHUTDOWN_COMMAND = "shutdown";
  private static final String FETCH_COMMAND = "fetch";
  private static final String PUSH_COMMAND = "push";
  private static final String TEST_COMMAND = "test";

  /**
   * Uses forward slashes on every platform, so a Windows path such as C:\repo\x is sent as
   * C:/repo/x.
   */
  public static String toSlashPath(File file) {
    return file.getAbsolutePath().replace(File.separatorChar, '/');
  }

  public static String toPath(File file) {
    return toSlashPath(file);
  }

  /**
   * The client's working directory is the opened repository's temp directory, not workingDir
   * itself, and that temp directory is what requests and daemon launches later use.
   */
  public static DaemonClient createClient(File workingDir, PlatformSupport processManager, String clientName) {
    RepositoryLocation location = RepositoryOpener.open(workingDir);
    RepoDir settings = RepoDir.fromSession(location);
    RepositoryCleaner processMonitor = RepositoryCleaner.DEFAULT;
    return new DaemonClient(settings, location.getTempDir(), processManager, processMonitor, clientName);
  }

  private final String clientName;
  private final PlatformSupport processManager;
  private final File workingDir;

  private RepositoryCleaner monitor;
  private DaemonFile pidFile;
  private RepoDir settings;

  /**
   * A null monitor or a null client name falls back to the default; settings and workingDir are
   * stored as given.
   */
  public DaemonClient(RepoDir settings, File workingDir, PlatformSupport processManager,
                      RepositoryCleaner monitor, String clientName) {
    this.settings = settings;
    this.processManager = processManager;
    this.workingDir = workingDir;
    this.monitor = monitor != null ? monitor : RepositoryCleaner.DEFAULT;
    this.clientName = clientName != null ? clientName : DEFAULT_CLIENT_NAME;
  }

  /**
   * Overridable so a subclass can launch a different main class as the daemon process.
   */
  protected Class getMainClass() {
    return SubGitDaemon.class;
  }

  /**
   * Starts the daemon when none runs; the daemon serving afterwards.
   */
  public DaemonInfo startDaemon() throws TranslatorException {
    // sendRequest connects first, and connect launches a daemon when the pid file names none that
    // is alive, so the start command always reaches a running daemon; the pid file is then read
    // again for the result.
    CommandResponse request = createStartRequest();
    checkResponse(request, sendRequest(request, null));
    return readDaemonInfo();
  }

  /**
   * Returns true when no daemon is running or it accepted the shutdown, and false when it refused
   * or force-stopping reported failure. A WARNING reply means busy, and the loop reconnects and
   * retries. A timeout of zero or less waits without limit.
   */
  public boolean shutdown(boolean force, long timeout, ErrorListener listener) throws TranslatorException {
    if (listener == null) {
      listener = ErrorListener.DEFAULT;
    }

    listener.onShutdownStart();

    DaemonInfo info = readDaemonInfo();

    // A stale pid file, whose daemon is no longer alive, is deleted and treated as no daemon.
    if (info.isValid()) {
      if (!isAlive(info)) {
        listener.onNotRunning(info.getPid());
        getPidFile().deletePidFile();
        info = null;
      }
    } else {
      listener.onNotRunning(-1);
    }

    try {
      // info is null after a stale entry was removed, or invalid when the pid file held none; both
      // count as already stopped.
      if (info == null || !info.isValid()) {
        return true;
      }

      long start = System.currentTimeMillis();
      long currentTimeout = 1000;
      int pid = info.getPid();

      CommandResponse shutdownRequest = CommandResponse.build(SHUTDOWN_COMMAND, null);

      while (true) {
        getMonitor().cleanup();

        // Each round opens a fresh connection, and the daemon's greeting must be read before the
        // shutdown command is sent.
        ClientConnection connection = openConnection(info, NONE);
        try {
          Version daemonInfo = readDaemonVersion(connection);
          if (daemonInfo != null) {
            Log.getInstance().logFormatted("Daemon version is '%s-%s'.", daemonInfo.getBuildVersion(), daemonInfo.getBuildNumber());
          }

          getMonitor().cleanup();

          connection.send(shutdownRequest);
          listener.onShutdownRequested(pid);

          CommandResponse response = connection.receive();

          // Any reply other than WARNING ends the loop: OK means the daemon agreed to exit, while
          // null or any other kind is an error.
          if (response == null || response.getKind() != Status.WARNING) {
            if (response == null || response.getKind() != Status.OK) {
              if (force) {
                return stopDaemon(info, listener);
              }

              String message = response == null
                  ? "unknown error"
                  : extractMessage(response);
              listener.onShutdownError(pid, ContextException.create("Error occurred when trying to shutdown daemon: %s.", message));
              return false;
            }

            listener.onExitRequested(pid);
            return true;
          }

          long now = System.currentTimeMillis();
          long elapsed = now - start;

          // Elapsed time counts from the first attempt; with timeout 12000, busy replies at about
          // 0, 1000, 3000, 6000 and 10000 ms are retried, and the one at about 15000 ms times out.
          if (timeout > 0 && elapsed > timeout) {
            listener.onTimeout(pid);

            if (force) {
              return stopDaemon(info, listener);
            }

            throw ContextException.create("Timeout exceeded waiting for the daemon shutdown;\ndaemon is busy performing translation, try again later.");
          }

          listener.onBusy(pid, currentTimeout);
          getMonitor().cleanup();

          try {
            Thread.sleep(currentTimeout);
          } catch (InterruptedException e) {
            // never mind
          }

          // The pause grows by a second each round, giving sleeps of 1, 2, 3, 4 and then 5
          // seconds, and stays at 5000 ms after that.
          if (currentTimeout < 5000) {
            currentTimeout += 1000;
          }
        } finally {
          connection.close();
        }
      }
    } finally {
      listener.onComplete();
    }
  }

  /**
   * A null listener leaves no handler, so progress MESSAGE packets are read and dropped.
   */
  public void fetch(SyncListener listener) throws TranslatorException {
    ResponseRouter dispatcher = null;
    if (listener != null) {
      dispatcher = new ResponseRouter(new SyncMessageDispatcher(listener));
    }

    CommandResponse request = createFetchRequest();
    checkResponse(request, sendRequest(request, dispatcher));
  }

  /**
   * Sends the fetch with the ASYNC option and forwards each progress line as plain text.
   */
  public void fetch(MessageSink listener) throws TranslatorException {
    CommandResponse request = createFetchRequestWithOption();

    checkResponse(request,
        sendRequest(request, new MessageForwarder(listener)));
  }

  public void push(SyncListener listener) throws TranslatorException {
    ResponseRouter dispatcher = null;
    if (listener != null) {
      dispatcher = new ResponseRouter(new SyncMessageDispatcher(listener));
    }

    CommandResponse request = createPushRequest();
    checkResponse(request, sendRequest(request, dispatcher));
  }

  public void push(MessageSink listener) throws TranslatorException {
    CommandResponse request = createPushRequestWithOption();

    checkResponse(request,
        sendRequest(request, new MessageForwarder(listener)));
  }

  /**
   * The reported outcome depends only on whether the platform reports the pid alive; nothing is
   * sent to the daemon here.
   */
  private boolean stopDaemon(DaemonInfo info, ErrorListener listener) {
    if (getProcessManager().isProcessAlive(info.getPid())) {
      listener.onKilled(info.getPid());
      return true;
    }

    listener.onKillFailed(info.getPid());
    return false;
  }

  /**
   * Returns the first packet that is not a MESSAGE; MESSAGE packets are progress and go to
   * notifier when one is given. Returns null when the connection yields no packet, which
   * checkResponse reports as a read failure. connect receives the settings' retry count as its
   * timeout argument, and the connection is closed on every exit.
   */
  public CommandResponse sendRequest(CommandResponse request, PacketHandler notifier) throws TranslatorException {
    ClientConnection connection = connect(getSettings().getRetryCount());

    try {
      getMonitor().cleanup();
      connection.send(request);

      while (true) {
        getMonitor().cleanup();

        CommandResponse response = connection.receive();
        if (response == null) {
          return null;
        }

        if (response.getKind() != Status.MESSAGE) {
          return response;
        }

        if (notifier != null) {
          notifier.handle(response);
        }
      }
    } finally {
      connection.close();
    }
  }

  /**
   * Only OK passes. WARNING raises WarningException, while ERROR, SKIP and unknown kinds raise
   * TranslatorException.
   */
  public void checkResponse(CommandResponse request, CommandResponse response) throws TranslatorException {
    // A null response from sendRequest means the connection ended before a final packet arrived.
    if (response == null) {
      throw TranslatorException.of("%s failed to read daemon response", getClientName());
    }

    if (response.getKind() == Status.WARNING) {
      // The warning text is the packet's first field, or null when that field is blank.
      String message = extractWarning(response);
      throw new CommandWarningException(message);
    }

    if (response.getKind() == Status.ERROR) {
      throw TranslatorException.of(extractMessage(response));
    }

    if (response.getKind() == Status.SKIP) {
      throw TranslatorException.of("'%s' packet sent by %s has been rejected by the daemon",
          request.getCommandName(), getClientName());
    }

    if (response.getKind() != Status.OK) {
      throw TranslatorException.of("%s received packet of unknown type '%s'",
          getClientName(), response.getKind());
    }
  }

  /**
   * Lombok's SneakyThrows lets the checked TranslatorException escape without a throws clause.
   */
  @SneakyThrows
  public void test(ConsolePrinter log, int timeout) {
    long time = System.currentTimeMillis();
    try {
      // The timeout reaches launchDaemon when no daemon is alive, so a test may start one.
      ClientConnection connection = connect(timeout);

      if (connection == null) {
        throw TranslatorException.of("Failed to open socket");
      }

      try {
        log.printLine("Opened connection:");

        DaemonInfo info = readDaemonInfo();

        if (info == null || !info.isValid()) {
          throw TranslatorException.of("Failed to read pid file");
        }

        log.printLine("pid  = %s", info.getPid());
        log.printLine("port = %s", info.getPort());
      } finally {
        connection.close();
      }
    } finally {
      // Runs whether or not the probe succeeded: it reads the pid file again, logs an invalid
      // descriptor, deletes the pid file and prints the total elapsed milliseconds.
      try {
        DaemonInfo info = readDaemonInfo();
        if (!info.isValid()) {
          Log.getInstance().logFormatted("Daemon generated invalid descriptor %s", info);
        }
        if (info.isValid()) {
          getProcessManager().isProcessAlive(info.getPid());
        }
      } catch (TranslatorException e) {
        Log.getInstance().logException(e);
      }
      getPidFile().deletePidFile();

      long currentTime = System.currentTimeMillis();
      log.printLine("Total test time: %s milliseconds", currentTime - time);
    }
  }

  /**
   * Each request builder passes the working directory as a slash path, so the daemon gets the same
   * form on every platform.
   */
  private CommandResponse createStartRequest() {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(START_COMMAND);
    builder.addArgument(toSlashPath(getWorkingDirectory()));
    return CommandResponse.fromDescriptor(builder.build());
  }

  private CommandResponse createFetchRequest() {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(FETCH_COMMAND);
    builder.addArgument(toSlashPath(getWorkingDirectory()));
    return CommandResponse.fromDescriptor(builder.build());
  }

  private CommandResponse createPushRequest() {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(PUSH_COMMAND);
    builder.addArgument(toSlashPath(getWorkingDirectory()));
    return CommandResponse.fromDescriptor(builder.build());
  }

  /**
   * Same as the plain fetch request, plus the ASYNC option.
   */
  private CommandResponse createFetchRequestWithOption() {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(FETCH_COMMAND);
    builder.addArgument(toSlashPath(getWorkingDirectory()));
    builder.addOption(CommandOption.ASYNC);
    return CommandResponse.fromDescriptor(builder.build());
  }

  private CommandResponse createPushRequestWithOption() {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(PUSH_COMMAND);
    builder.addArgument(toSlashPath(getWorkingDirectory()));
    builder.addOption(CommandOption.ASYNC);
    return CommandResponse.fromDescriptor(builder.build());
  }

  /**
   * timeout is the read timeout; connecting itself is capped at CONNECT_TIMEOUT_MILLIS. An
   * IOException is rethrown wrapped in TranslatorException.
   */
  private ClientConnection openConnection(DaemonInfo info, int timeout) throws TranslatorException {
    try {
      Socket socket = openSocket(info.getPort(), info.getAddress(),
          CONNECT_TIMEOUT_MILLIS, timeout);
      return new ClientConnection(socket);
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    }
  }

  /**
   * The timeout is used only when a daemon has to be launched. The pid-file lock is held from
   * reading the descriptor until the connection is open, so the liveness check and any launch
   * happen under the same lock; it is released in finally even on failure.
   */
  private ClientConnection connect(int timeout) throws TranslatorException {
    LockHandle lock = null;
    try {
      lock = getPidFile().acquireLock();
      DaemonInfo info = readDaemonInfo();

      // A descriptor whose daemon is not alive is removed, so that a new daemon is launched below.
      if (info.isValid() && !isAlive(info)) {
        getPidFile().deletePidFile();
        info = null;
      }

      if (info == null || !info.isValid()) {
        info = launchDaemon(timeout);
      }

      // launchDaemon's result is checked again, since it may still be invalid.
      if (!info.isValid()) {
        throw TranslatorException.of("Failed to open connection to the daemon '%s'.", info);
      }

      getMonitor().cleanup();
      try {
        // NONE disables the read timeout, so later receives wait for the daemon without limit.
        ClientConnection connection = openConnection(info, NONE);

        Version daemonInfo = readDaemonVersion(connection);
        if (daemonInfo != null) {
          Log.getInstance().logFormatted("Daemon version is '%s-%s'.", daemonInfo.getBuildVersion(), daemonInfo.getBuildNumber());
        }

        return connection;
      } catch (TranslatorException e) {
        throw TranslatorException.ofCause(e,
            "Failed to open connection to the daemon '%s'.", info);
      }
    } finally {
      Log.getInstance().logFormatted("About to release lock: %s", lock);
      if (lock != null) {
        lock.release();
      }
    }
  }

  /**
   * A running pid means alive. If the pid is not running and the descriptor's user is the current
   * user, the daemon counts as dead. Otherwise it probes the port: a connection that yields a
   * greeting and accepts a test command counts as alive, and any TranslatorException counts as
   * dead.
   */
  private boolean isAlive(DaemonInfo info) {
    if (getProcessManager().isProcessRunning(info.getPid())) {
      return true;
    }

    String user = info.getUser();
    if (user != null && user.equals(getProcessManager().getUserName())) {
      Log.getInstance().logFormatted("Daemon was launched on behalf of current user: %s", user);
      return false;
    }

    ClientConnection connection = null;

    try {
      connection = this.openConnection(info, NONE);
      if (connection != null) {
        readDaemonVersion(connection);
        sendTest(connection);
        return true;
      }
    } catch (TranslatorException e) {
      Log.getInstance().logFormatted(e, "Failed to open connection to daemon: %s", info);
    } finally {
      // A failure to close is only logged, so it never changes the result.
      if (connection != null) {
        try {
          connection.close();
        } catch (Throwable e) {
          Log.getInstance().logException(e);
        }
      }
    }

    return false;
  }

  private void sendTest(ClientConnection connection) throws TranslatorException {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(TEST_COMMAND);

    connection.send(CommandResponse.fromDescriptor(builder.build()));
  }

  /**
   * The read timeout is set before connecting. address holds the raw IP bytes from the pid file;
   * an array that is not 4 or 16 bytes long makes getByAddress throw UnknownHostException, an
   * IOException.
   */
  private Socket openSocket(int port, byte[] address, int connectTimeout, int soTimeout)
      throws IOException {
    Socket socket = new Socket();
    socket.setSoTimeout(soTimeout);
    socket.setReuseAddress(true);
    socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), connectTimeout);
    return socket;
  }

  /**
   * The first packet on each new connection is the daemon's greeting, whose fields (1,0) and (1,1)
   * give the build version and build number.
   */
  private Version readDaemonVersion(ClientConnection connection) throws TranslatorException {
    final CommandResponse greeting = connection.receive();
    return Version.fromBuildInfo(greeting.getAt(1, 0), greeting.getAt(1, 1));
  }

  /**
   * timeout here is the absolute deadline in epoch milliseconds computed by launchDaemon, not a
   * duration.
   */
  protected CommandLine buildLaunchArgs(long timeout) {
    CommandLineBuilder connection = new CommandLineBuilder();

    connection.addOptionWithValue(SubGitDaemon.svnOption,
        getWorkingDirectory().getAbsolutePath());

    connection.addOptionWithValue(SubGitDaemon.limitOption,
        String.valueOf(timeout));

    return connection.build();
  }

  /**
   * Deletes any old pid file, starts a Java process for getMainClass in the working directory,
   * then waits until the deadline for the new daemon's descriptor. A timeout of zero or less
   * becomes ten minutes, so at time 1,000,000 ms the limit is 1,600,000.
   */
  private DaemonInfo launchDaemon(int timeout) throws TranslatorException {
    getMonitor().cleanup();
    getPidFile().deletePidFile();

    File workingDir = getWorkingDirectory();
    String classPath = getClasspath();

    timeout = timeout > 0 ? timeout : DEFAULT_LAUNCH_TIMEOUT;

    final long limit = System.currentTimeMillis() + timeout;

    final CommandLine commandLine = buildLaunchArgs(limit);

    List<String> buffer = new ArrayList<String>();
    // Settings arguments become JVM options: -Xmx512m stays as it is, while foo=bar becomes
    // -Dfoo=bar.
    for (String option : (List<String>) getSettings().getArguments()) {
      // add -D prefix if it is absent
      buffer.add(option.startsWith("-") ? option : "-D" + option);
    }

    Log.getInstance().logFormatted("Launching daemon, classpath: %s\n" +
        "java options: %s\n" +
        "working directory: %s\n" +
        "launch timeout: %s\n" +
        "arguments: %s",
        classPath, buffer, workingDir, timeout, commandLine);

    // A false return from startJava stops here, before any wait for a pid file.
    if (!getProcessManager().startJava(workingDir, buffer, getMainClass(), commandLine.getFullArguments(), classPath)) {
      throw TranslatorException.of("Failed to launch daemon process.");
    }

    getMonitor().cleanup();
    return getPidFile().waitForDaemonInfo(limit, getMonitor());
  }

  private String getClasspath() {
    String commandPath = getSettings().getCommandPath();
    return ClassPath.resolvePath(getWorkingDirectory(), commandPath).toPathString();
  }

  /**
   * Blank or whitespace-only text becomes null, so "  " gives null while "disk full" is returned
   * unchanged.
   */
  private static String extractMessage(CommandResponse response) {
    String at = response.getAt(1, 0);
    if (at != null && at.trim().length() == 0) return null;
    return at;
  }

  /**
   * Same rule as extractMessage, applied to WARNING packets.
   */
  private static String extractWarning(CommandResponse response) {
    String at = response.getAt(1, 0);
    if (at != null && at.trim().length() == 0) return null;
    return at;
  }

  private PlatformSupport getProcessManager() {
    return processManager;
  }

  private RepoDir getSettings() {
    return settings;
  }

  /**
   * Created on first use from the settings' base directory and reused for the client's lifetime.
   */
  private DaemonFile getPidFile() throws TranslatorException {
    if (pidFile == null) {
      pidFile = new DaemonFile(getSettings().getBaseDirectory());
    }
    return pidFile;
  }

  protected DaemonInfo readDaemonInfo() throws TranslatorException {
    DaemonInfo info = getPidFile().readDaemonInfo();

    Log.getInstance().logFormatted("Daemon info %s from file '%s'", info, getPidFile().getFile());
    return info;
  }

  protected File getWorkingDirectory() {
    return workingDir;
  }

  private RepositoryCleaner getMonitor() {
    return monitor;
  }

  private String getClientName() {
    return clientName;
  }

}
