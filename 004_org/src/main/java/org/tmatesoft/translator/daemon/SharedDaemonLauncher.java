package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitSharedDaemon;
import org.tmatesoft.translator.chook.RepositoryConfig;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketListener;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.util.PlatformInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The <code>start-shared-daemon</code> service command launcher.
 */
public class SharedDaemonLauncher extends DaemonLauncher {

    private static final String SHARED_DAEMON_COMMAND = "start-shared-daemon";

    public SharedDaemonLauncher(DaemonOptions options, File daemonDir, PlatformInfo platform, RepositoryConfig config, String svnDir) {
        super(options, daemonDir, platform, config, svnDir);
    }

    /**
     * Sends the start-shared-daemon packet over a connection opened without a listener, then reads
     * back the daemon's info.
     */
    public DaemonInfo launch() throws TranslatorException {
        final Packet packet = buildStartCommand();
        sendPacket(packet, openConnection(packet, (PacketListener) null));
        return readDaemonInfo();
    }

    @Override
    protected Class<?> getMainClass() {
        return SubGitSharedDaemon.class;
    }

    @Override
    protected CommandLineParser createSystemProperties(long timeout) {
        final CommandLineBuilder arguments = new CommandLineBuilder();
        arguments.setSystemProperty(SubGitDaemon.svnOption, getDaemonDirectory().getAbsolutePath());
        arguments.setSystemProperty(SubGitDaemon.limitOption, String.valueOf(timeout));
        arguments.setSystemProperty(SubGitDaemon.sharedDaemonOption, getDaemonDirectory().getAbsolutePath());
        return arguments.build();
    }

    @NotNull
    private Packet buildStartCommand() {
        final CommandLineBuilder arguments = new CommandLineBuilder();
        arguments.setCommandName(SHARED_DAEMON_COMMAND);

        // The only argument is the formatted daemon directory path.
        arguments.addArgument(formatPath(getDaemonDirectory()));

        return Packet.fromCommandLine(arguments.build());
    }

}
