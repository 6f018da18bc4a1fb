package org.tmatesoft.translator;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.translator.hook2.SyncHelper;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.shared.SharedDaemonConfig;
import org.tmatesoft.translator.shared.SharedDaemonSettings;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Serves several repositories from a shared config file instead of a single svn repository.
 */
public class SubGitSharedDaemon extends SubGitDaemon {

    static {
        SyncHelper.configureRepositoryCache();
        SyncHelper.resetCaches();
    }

    public static void main(String[] args) {
        new SubGitSharedDaemon().runSafely(args);
    }

    @Override
    protected int runDaemon(DaemonContext args) throws TranslatorException {
        getContext().configure(args.getArguments().getSystemProperties());

        // The shared-daemon option must be present; DaemonContext does not require it, so a
        // missing value fails here.
        final SharedDaemonConfig sharedArgs = SharedDaemonConfig.load(new File(args.getOptionValue(sharedDaemonOption)));

        final File sharedDir = sharedArgs.getDirectory();
        final File sharedLog = sharedArgs.getLogDirectory();
        final File sharedPid = sharedArgs.getPidFile();
        final String sharedPrefix = "shared-daemon";
        // Unlike the per-repository daemon, the log level is fixed to ALL instead of coming from a
        // launch config.
        final Level sharedLevel = Level.ALL;

        Log2.setupConsole(sharedPrefix, args.isDebug() ? sharedLevel : null);
        Log2.setupFile(sharedPrefix, sharedLog, sharedLevel, true, true);
        Log2.get().logStartup();

        final SharedDaemonSettings hookHandler = new SharedDaemonSettings(sharedArgs.getSettings());

        // The pid is registered under the shared directory, not under an svn repository.
        getContext().register(sharedPid, hookHandler.getDaemonOptions().forRepository(sharedDir));

        serveRequests(hookHandler.getDaemonOptions(), args.getDeadline());

        return 0;
    }
}
