/*
 * Starts and stops the shared daemon for a directory. launch sends a start command that names the
 * directory, checks the reply and reads back the pid information. getInfo launches first and then
 * asks the base client what is running. runWithin passes the base shutdown's progress reports on
 * to an error listener. When the daemon process is built, the same absolute directory fills both
 * the svn option and the shared daemon option.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitSharedDaemon;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketListener;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The <code>start-shared-daemon</code> service command launcher.
 */
public class SharedDaemonLauncher extends DaemonClient {

    /**
     * The command name that the start packet carries.
     */
    private static final String SHARED_DAEMON_COMMAND = "start-shared-daemon";

    public SharedDaemonLauncher(DaemonOptions options, File daemonDir, Config2 platform, ConflictPolicy config, String svnDir) {
        super(options, daemonDir, platform, config, svnDir);
    }

    public DaemonInfo launch() throws TranslatorException {
        final Packet packet = buildStartCommand();
        // No packet listener is passed, and the reply is checked before the pid information is
        // read.
        checkResponse(packet, sendCommand(packet, (PacketListener) null));
        return readPidInfo();
    }

    @Override
    protected Class<?> getDaemonClass() {
        return SubGitSharedDaemon.class;
    }

    @Override
    protected CommandLine buildLaunchArguments(long timeout) {
        // The timeout goes in as the limit option as decimal text, so 30000 becomes "30000".
        final CommandLineBuilder arguments = new CommandLineBuilder();
        arguments.addOptionWithValue(SubGitDaemon.svnOption, getDirectory().getAbsolutePath());
        arguments.addOptionWithValue(SubGitDaemon.limitOption, String.valueOf(timeout));
        arguments.addOptionWithValue(SubGitDaemon.sharedDaemonOption, getDirectory().getAbsolutePath());
        return arguments.build();
    }

    @NotNull
    private Packet buildStartCommand() {
        final CommandLineBuilder arguments = new CommandLineBuilder();
        arguments.setCommand(SHARED_DAEMON_COMMAND);

        // The directory, in the form toSlashPath gives it, is the command's single argument.
        arguments.addArgument(toSlashPath(getDirectory()));

        return Packet.fromArguments(arguments.build());
    }

    /**
     * Stops the running shared daemon, waiting up to timeout milliseconds and killing it when
     * force is set; the steps are reported to the listener. False when the daemon refused.
     */
    public boolean runWithin(boolean force, long timeout, @NotNull final ErrorListener listener) throws TranslatorException {
        // Each ConflictOptions callback forwards its pid and other arguments to the matching
        // listener method. Two callbacks change name on the way: reportExiting goes to
        // onExitRequested, and reportNothing goes to onComplete.
        return shutdown(force, timeout, new ConflictOptions() {
            @Override
            public void reportAboutToShutdown() {
                listener.onShutdownStart();
            }

            @Override
            public void reportNotRunning(int pid) {
                listener.onNotRunning(pid);
            }

            @Override
            public void reportShutdownRequested(int pid) {
                listener.onShutdownRequested(pid);
            }

            @Override
            public void reportBusy(int pid, long msLeft) {
                listener.onBusy(pid, msLeft);
            }

            @Override
            public void reportShutdownError(int pid, TranslatorException error) {
                listener.onShutdownError(pid, error);
            }

            @Override
            public void reportTimeout(int pid) {
                listener.onTimeout(pid);
            }

            @Override
            public void reportKilled(int pid) {
                listener.onKilled(pid);
            }

            @Override
            public void reportKillFailed(int pid) {
                listener.onKillFailed(pid);
            }

            @Override
            public void reportExiting(int pid) {
                listener.onExitRequested(pid);
            }

            @Override
            public void reportNothing() {
                listener.onComplete();
            }
        });
    }

    /**
     * Launches the shared daemon unless it runs, has it poll the repositories of its directory
     * (start-shared-daemon), then tells what runs (the 006 shared daemon start reports it).
     */
    @Override
    @NotNull
    public RunningDaemon getInfo() throws TranslatorException {
        // launch runs first, so the base class reports on a daemon that has just been asked to
        // start; if launch throws, no state is read.
        launch();
        return super.getInfo();
    }
}
