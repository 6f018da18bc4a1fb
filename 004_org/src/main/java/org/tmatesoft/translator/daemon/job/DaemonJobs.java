package org.tmatesoft.translator.daemon.job;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.CommandRequest;
import org.tmatesoft.translator.daemon.DaemonConfigBuilder;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.daemon.DaemonServer;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.Session;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The in-process daemon that answers requests with the jobs of this package (moved out of the
 * 004 DaemonLauncher, whose server part is DaemonServer).
 */
public class DaemonJobs {

  /**
   * The launch deadline is 10 s after launch() is called; the Daemon receives it as an absolute
   * time in ms.
   */
  private static final int LAUNCH_TIMEOUT = 10*1000;

  /**
   * Entry point for daemon mode: the daemon thread is marked as a daemon thread, the REST servlet
   * is never added, and the launch deadline starts now.
   */
  public static CommandDaemon launch(@NotNull Platform2 platform, @NotNull DaemonOptions options) throws TranslatorException {
    CommandRegistry<CommandRequest> commands = createCommands();
    Session env = new Session(platform, new ConsolePrinter());
    // From here on only the prepared options are used: no lock file and NO_TIMEOUT.
    options = prepareOptions(options);

    // Taken after the registry and options are built, so their setup time does not count. E.g. at
    // 1000 ms the deadline is 11000.
    long deadline = System.currentTimeMillis() + LAUNCH_TIMEOUT;

    // true marks the thread as a daemon thread and keeps the REST servlet out.
    DaemonServer launcher = new DaemonServer(env, options, commands, deadline, true);
    // Returns once the daemon thread has started; serving is not awaited.
    return launcher.start();
  }

  /**
   * Copies the options and overrides them for daemon mode. With no lock file, start() derives its
   * idle timeout from NO_TIMEOUT: -1 * 1000 = -1000 ms.
   */
  @NotNull
  private static DaemonOptions prepareOptions(DaemonOptions options) {
    DaemonConfigBuilder builder = new DaemonConfigBuilder(options);
    // no timeout for daemon mode
    builder.setTimeoutSeconds(DaemonOptions.NO_TIMEOUT);
    // Clearing the lock file makes start() take the timeout branch instead of the 0 branch.
    builder.setLockFile(null);

    return builder.build();
  }

  /**
   * Only the jobs registered here can be dispatched by a daemon created through launch().
   */
  @NotNull
  private static CommandRegistry<CommandRequest> createCommands() {
    // A new registry on each launch(), so jobs are not shared between launched daemons.
    CommandRegistry<CommandRequest> commands = new CommandRegistry<CommandRequest>();
    commands.register(ProbeJob.factory());
    commands.register(VerifyJob.factory());
    commands.register(GitCheckJob.factory());
    commands.register(NoRepositoryJob.factory());
    commands.register(SkipJob.factory());
    commands.register(CancelJob.factory());
    commands.register(UnavailableJob.factory());
    commands.register(DisabledJob.factory());
    return commands;
  }

}
