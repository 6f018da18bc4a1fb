/*
 * Polls the repositories whose files the LicenseStore lists under the hooks directory for this
 * task's root. In round-robin mode each poll handles the next file in the list, and getInterval
 * divides the store's poll interval among the files; otherwise every file is polled in one call
 * and the interval is 0. A repository is fetched through a DaemonClient only when its UUID matches
 * the optional filter and its settings' repository directory does not exist. Each outcome is
 * reported to the listener as OK, BUSY, SKIPPED or ERROR.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.SvnRepositoryInitializer;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryPollTask extends SyncTask {
    /**
     * Optional filter; null polls every repository. Otherwise it is trimmed and compared with each
     * repository's UUID, ignoring case.
     */
    private final String uuid;

    private SyncListener listener;
    private boolean roundRobin;
    /**
     * Starts at -1 so the first round-robin poll handles index 0. With 3 files, successive polls
     * visit 0, 1, 2, 0.
     */
    private int nextIndex;

    public RepositoryPollTask(String uuid) {
        this.uuid = uuid;

        listener = SyncListener.NONE;
        roundRobin = false;
        nextIndex = -1;
    }

    public void setListener(SyncListener listener) {
        // A null listener is replaced by NONE, so pollRepository can call it without checks.
        this.listener = listener == null ? SyncListener.NONE : listener;
    }

    public void setRoundRobin(boolean flag) {
        roundRobin = flag;
    }

    public Void poll() throws TranslatorException {
        HooksInstaller hooks = HooksInstaller.forRoot(getRoot());
        LicenseStore licenses = new LicenseStore(hooks.getDirectory());
        List<File> files = licenses.getFiles();

        if (roundRobin) {
            nextIndex++;
            // An index past the end wraps to 0, which also covers a list that shrank between
            // calls. With an empty list the following check fails and nothing is polled.
            if (nextIndex < 0 || nextIndex >= files.size()) {
                nextIndex = 0;
            }

            if (nextIndex < files.size()) {
                Logger2.getInstance().logFormatted("polling repository %s of %s", nextIndex + 1, files.size());
                Logger2.getInstance().logFormatted("polling: %s", files.get(nextIndex));

                File file = files.get(nextIndex);
                pollRepository(file, uuid);
            }
        } else {
            if (uuid != null) {
                Logger2.getInstance().logFormatted("polling repositories matching SVN UUID '%s'",
                        uuid.trim().toUpperCase());
            } else {
                Logger2.getInstance().logMessage("polling all repositories");
            }

            for (File file : files) {
                Logger2.getInstance().logFormatted("polling: %s", file);
                pollRepository(file, uuid);
            }
        }

        return null;
    }

    /**
     * A TranslatorException is reported for this file only, so the loop in poll goes on to the
     * remaining files.
     */
    private void pollRepository(File file, String uuid) {
        try {
            RepositoryInfo info = RepositoryLocator.locateRepository(file);
            String actualUuid = SvnRepositoryInitializer.readUuid(info);
            // Start is reported before the UUID check, so skipped repositories also receive a
            // start and a done event.
            listener.onRepositorySyncStart(file, actualUuid);

            if (uuid == null || uuid.trim().equalsIgnoreCase(actualUuid)) {
                CommandDaemon daemon = getDaemonHolder().getDaemon();
                SvnGitSettings settings = info.getSettings(daemon.getConfig()).build();

                // Only a missing repository directory leads to a fetch; an existing one is
                // reported as BUSY and skipped.
                if (!settings.getRepository().getDirectory().exists()) {
                    Logger2.getInstance().logFormatted("repository at '%s' is idle, will poll", file);

                    DaemonClient client = new DaemonClient(settings.getRepository(),
                            info.getUrl(),
                            daemon.getConfig(),
                            ConflictPolicy.DEFAULT_POLICY, "fetch command");
                    client.fetchWithHandler(listener);

                    listener.onRepositorySyncDone(file, SyncStatus.OK, null);
                } else {
                    listener.onRepositorySyncDone(file, SyncStatus.BUSY, null);
                    Logger2.getInstance().logFormatted("repository at '%s' is not idle, skipping poll task", file);
                }
            } else {
                listener.onRepositorySyncDone(file, SyncStatus.SKIPPED, null);
                Logger2.getInstance().logFormatted("repository at '%s' does not match UUID '%s' ('%s')",
                        file, uuid, actualUuid);
            }
        } catch (TranslatorException e) {
            listener.onRepositorySyncDone(file, SyncStatus.ERROR, e);
            Logger2.getInstance().logExceptionFormatted(e, "error while polling repository at '%s'", file);
        }
    }

    /**
     * Not in round-robin mode, the interval is 0. Otherwise the poll interval is split over the
     * files with a floor of 1000: 60000 over 4 files gives 15000, while 2000 over 5 files gives
     * 400, which is raised to 1000. A non-positive interval or an empty list returns the raw poll
     * interval.
     */
    @Override
    public long getInterval() {
        if (!roundRobin) {
            return 0;
        }

        try {
            HooksInstaller hooks = HooksInstaller.forRoot(getRoot());
            LicenseStore licenses = new LicenseStore(hooks.getDirectory());

            long pollInterval = licenses.getPollInterval();
            int numFiles = licenses.getFiles().size();

            if (pollInterval > 0 && numFiles > 0) {
                return Math.max(1000, pollInterval / numFiles);
            }

            return pollInterval;
        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
            return super.getInterval();
        }
    }

    @Override
    public Object call() throws TranslatorException {
        return poll();
    }
}
