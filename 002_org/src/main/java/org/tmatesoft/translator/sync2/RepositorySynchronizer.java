/*
 * Runs synchronization for every location configured for an SvnGitRepository and serves as the
 * daemon's SyncQueueFactory. createSyncQueue gives the daemon a SyncQueueThread bound to this
 * object. sync lists the locations from the stored config, syncs them in order with fixed options
 * and logs the time of each and of the whole run. The first failure is reported through that
 * location's error reporter and stops the run. notifyLocations hands one list of refs to every
 * location's up-to-date check.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncQueue;
import org.tmatesoft.translator.daemon.SyncQueueThread;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySynchronizer implements SyncQueueFactory {

    public static RepositorySynchronizer create(SvnGitRepository context, RepositoryConfig config) {
        return new RepositorySynchronizer(context, config);
    }

    private final SvnGitRepository context;
    /**
     * The RepositoryConfig given at creation; each call derives the SyncLocation list from it.
     */
    private final RepositoryConfig locations;

    private RepositorySynchronizer(SvnGitRepository context, RepositoryConfig config) {
        this.context = context;
        this.locations = config;
    }

    public SvnGitRepository getContext() {
        return context;
    }

    public RepositoryConfig getLocations() {
        return locations;
    }

    public RepositoryLocation getRepositoryInfo() {
        return context.getRepositoryLocation();
    }

    @Override
    public File getBaseDir() {
        // The base directory is the context's root directory.
        return getRootDir();
    }

    public File getRootDir() {
        return context.getRootDir();
    }

    @Override
    public SyncQueue createSyncQueue(Daemon daemon) {
        return new SyncQueueThread(daemon, this);
    }

    public void sync(SyncListener listener) throws TranslatorException {
        Log.get().log("Repository sync started.");

        long syncStart = System.currentTimeMillis();
        // Recomputed from the config on every sync, so no location list is cached between runs.
        List<SyncLocation> locations = context.listLocations(this.locations);
        for (SyncLocation location : locations) {
            long locationSyncStart = System.currentTimeMillis();
            try {
                // Fixed options for each location: CHECK_FAIL_SAFE_MODE, -1L, no value for the
                // null argument and the default cleaner; only the listener comes from the caller.
                location.sync(
                    RecoveryMode.CHECK_FAIL_SAFE_MODE,
                    false,
                    false,
                    -1L,
                    null,
                    listener,
                    RepositoryCleaner.DEFAULT
                );

                // Elapsed time: a start at 1000 and a clock of 1450 give 450 ms.
                long locationSyncTook = System.currentTimeMillis() - locationSyncStart;
                Log.get().logf("Location '%s' sync completed, sync took %s ms.",
                    location.getGitDir(), locationSyncTook
                );
            } catch (Throwable e) {
                // Catches any Throwable, Errors included, reports it through the location's
                // reporter and rethrows it wrapped, so later locations are not synced and the
                // completion line is not logged.
                location.createErrorReporter().setError(e).report();
                throw TranslatorException.wrap(e);
            }
        }

        long syncEnd = System.currentTimeMillis() - syncStart;
        Log.get().logf("Repository sync completed, sync took %s ms.", syncEnd);
    }

    public void notifyLocations(List locations) {
        List<SyncLocation> syncLocations = context.listLocations(this.locations);
        for (SyncLocation location : syncLocations) {
            // Every location receives the same list passed in by the caller.
            location.checkRefsUpToDate(locations);
        }
    }

}
