/*
 * Background task that polls each repository listed in the scheduler config. For each path it
 * reads the SVN UUID and reports the start. If the path matches the optional UUID filter and its
 * daemon pid file is absent, it runs a fetch through a DaemonClient. Each path that reaches the
 * start event then gets one done event carrying OK, BUSY, SKIPPED or ERROR.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.SvnRepositoryInitializer;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryPollTask extends BackgroundTask<Void> {

    /**
     * A null uuid polls every repository. Otherwise the filter is compared after trimming and
     * ignoring case.
     */
    private final String uuid;
    private RepositorySyncListener listener;
    /**
     * When true, getDelay reports the configured fetch interval instead of zero.
     */
    private boolean useFetchInterval;

    public RepositoryPollTask(String uuid) {
        this.uuid = uuid;
        listener = RepositorySyncListener.DEFAULT_LISTENER;
        useFetchInterval = false;
    }

    public void setListener(RepositorySyncListener listener) {
        // Null is replaced with the no-op default, so the loop never needs a null check.
        this.listener = listener == null ? RepositorySyncListener.DEFAULT_LISTENER : listener;
    }

    public void setUseFetchInterval(boolean useFetchInterval) {
        this.useFetchInterval = useFetchInterval;
    }

    public Void execute() throws TranslatorException {
        SchedulerDirectory dir = SchedulerDirectory.open(getDirectory());
        DaemonConfig config = new DaemonConfig(dir.getConfigFile());
        List<File> dirs = config.getRepositories();
        
        if (uuid != null) {
            Log2.getInstance().logFormatted("filtering repositories to poll by SVN UUID '%s'", uuid.trim().toUpperCase());
        }
        
        for (File d : dirs) {
            // The config is reread for every path, so a repository removed during the loop is
            // skipped. For example, with [a, b] where b is removed while a is polled, b is only
            // logged and gets no events.
            if (!config.getRepositories().contains(d)) {
                Log2.getInstance().logFormatted("repository removed from the list: %s", d);
                continue;
            }

            Log2.getInstance().logFormatted("polling: %s", d);
            
            // A TranslatorException here is not caught, so it ends the whole poll and the later
            // paths are not visited.
            RepositoryInfo loc = RepositoryLocator.locateRepository(d);

            // A failed read leaves the repository UUID null, which matches only when no filter is
            // set.
            String repositoryUuid = null;
            try {
                repositoryUuid = SvnRepositoryInitializer.readUuid(loc);
            } catch (TranslatorException e) {
                Log2.getInstance().logThrowable(e);
            }
            
            listener.onRepositorySyncStart(d, repositoryUuid);
            
            // For example, a filter of ' abcd-ef ' matches the UUID 'ABCD-EF'.
            if (this.uuid == null || this.uuid.trim().equalsIgnoreCase(repositoryUuid)) {
                try {
                    // Requires setDaemon to have been called before the task runs.
                    CommandDaemon daemon = getDaemon().getOwner();
                    SvnGitSettings settings = SettingsLoader.loadFromSource(loc);
                    // An existing daemon pid file marks the repository as busy.
                    if (!settings.getDaemon().getFile().exists()) {
                        Log2.getInstance().logFormatted("repository at '%s' is idle, will poll", d);
                        DaemonClient fetch = new DaemonClient(settings.getDaemon(), loc.getDirectory(), daemon.getConfig(), ConflictPolicy.DEFAULT, "fetch command");
                        // The listener receives fetch progress only if it also implements
                        // SyncListener; otherwise null is passed.
                        fetch.fetch(listener instanceof SyncListener ? (SyncListener) listener : null);
                        listener.onRepositorySyncDone(d, SyncResult.OK, null);
                    } else {
                        listener.onRepositorySyncDone(d, SyncResult.BUSY, null);
                        Log2.getInstance().logFormatted("repository at '%s' is not idle, skipping poll task", d);
                    }
                } catch (TranslatorException e) {
                    // The failure is reported and logged, and the loop moves on to the next path.
                    listener.onRepositorySyncDone(d, SyncResult.ERROR, e);
                    Log2.getInstance().logWithCause(e, "error while polling repository at '%s'", d);
                }
            } else {
                listener.onRepositorySyncDone(d, SyncResult.SKIPPED, null);
            }
        }

        return null;
    }

    @Override
    public long getDelay() {
        if (!useFetchInterval) {
            return 0L;
        }
        
        try {
            SchedulerDirectory dir = SchedulerDirectory.open(getDirectory());
            DaemonConfig config = new DaemonConfig(dir.getConfigFile());
            return config.getFetchIntervalMillis();
        } catch (TranslatorException e) {
            Log2.getInstance().logThrowable(e);
            // Falls back to zero when the directory is not a configured scheduler directory.
            return super.getDelay();
        }
    }

    @Override
    public Void call() throws TranslatorException {
        return execute();
    }

}
