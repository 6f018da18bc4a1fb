/*
 * Daemon variant that serves from a shared scheduler directory, given by --shared-daemon, instead
 * of a single repository. It takes its logs, pid file and daemon settings from that directory,
 * then starts serving through the inherited serveRequests and handler registry.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.translator.hook2.SyncHelper;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.scheduler.DaemonConfig;
import org.tmatesoft.translator.scheduler.SchedulerDirectory;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitSharedDaemon extends SubGitDaemon {

    static {
        SyncHelper.configureRepositoryCache();
        SyncHelper.resetCaches();
    }

    public static void main(String[] args) {
        exitOnFailure(new SubGitSharedDaemon().runSafely(args));
    }

    @Override
    protected int runDaemon(DaemonContext args) throws TranslatorException {
        getContext().configure(args.getArguments().getSystemProperties());

        // All paths come from the directory opened from --shared-daemon. Logging there always uses
        // Level.ALL, with console output only in debug mode.
        final SchedulerDirectory sharedArgs = SchedulerDirectory.open(new File(args.getOptionValue(sharedDaemonOption)));

        final File sharedDir = sharedArgs.getRoot();
        final File sharedLog = sharedArgs.getLogDirectory();
        final File sharedPid = sharedArgs.getPidFile();
        final String sharedPrefix = "shared-daemon";
        final Level sharedLevel = Level.ALL;

        Log2.setupConsole(sharedPrefix, args.isDebug() ? sharedLevel : null);
        Log2.setupFile(sharedPrefix, sharedLog, sharedLevel, true, true);
        Log2.get().logStartup();

        final DaemonConfig hookHandler = new DaemonConfig(sharedArgs.getConfigFile());

        // The pid file is registered, with settings bound to the shared root, before serving
        // starts, just as in the single-repository daemon.
        getContext().register(sharedPid, hookHandler.getDaemonSettings().forRepository(sharedDir));

        serveRequests(hookHandler.getDaemonSettings(), args.getDeadline());

        return 0;
    }
}
