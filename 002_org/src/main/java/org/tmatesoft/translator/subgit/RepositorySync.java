/*
 * Drives sync for a mirror with exactly one configured location: fetch from Subversion into Git,
 * automatic re-push of commits the fetch leaves unsynced, and a push of Git refs to Subversion.
 * synchronize, fetch and push wrap their phases in an EventRecorder that reports begin, finish or
 * fail and complete to the given listener; fetchRemote, autoSync and pushRemote each find the
 * location through findSingleLocation and return quietly when none is configured. Auth providers
 * are cached per location name, and the RepositoryCleaner from setSyncPolicy goes to every fetch
 * and push.
 */
package org.tmatesoft.translator.subgit;

import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.ExecutionTiming;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.TransactionTiming;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.fetch.ProgressListener;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.SyncQueue;
import org.tmatesoft.translator.daemon.SyncThread;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.repository.SyncConflict;
import org.tmatesoft.translator.repository.UnsyncedCommit;
import org.tmatesoft.translator.repository.RefSyncContext;
import org.tmatesoft.translator.repository.FetchProgress;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.repository.RevisionMetadataMode;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.HookInstaller;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.repository.EditorSink;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Synchronizes the single location of a remote mirror.
 */
public class RepositorySync implements SyncQueueFactory {

    public static RepositorySync create(SubGitRepository location, RepositoryConfig config) {
        return new RepositorySync(location, config);
    }

    /**
     * Keyed by location name and filled lazily by getAuthProvider, so a provider built once is
     * reused by every later fetch and push until clearDirectoryCache empties it.
     */
    private final Map<String, SvnAuthProvider> directoryCache;

    private final SubGitRepository context;
    private final RepositoryConfig config;
    private ProgressListener progressListener;
    /**
     * Starts as RepositoryCleaner.DEFAULT and is passed unchanged to fetchBack, fetch and
     * pushToSvn.
     */
    private RepositoryCleaner syncPolicy;

    private RepositorySync(SubGitRepository context, RepositoryConfig config) {
        this.context = context;
        this.config = config;
        this.directoryCache = new HashMap<String, SvnAuthProvider>();
        syncPolicy = RepositoryCleaner.DEFAULT;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public SubGitRepository getContext() {
        return context;
    }

    public RepositoryConfig getConfig() {
        return config;
    }

    public org.tmatesoft.translator.repository.RepositoryLocation getOptions() {
        return context.getRepositoryLocation();
    }

    @Override
    public File getBaseDir() {
        return getLocationDirectory();
    }

    public File getLocationDirectory() {
        return context.getDirectory();
    }

    @Override
    public SyncQueue createSyncQueue(Daemon daemon) {
        return new SyncThread(daemon, this);
    }

    /**
     * Prefers the repository's default provider over building one from the location options;
     * either way the choice is cached, so a default provider set after the first call for a
     * location name is not picked up until the cache is cleared.
     */
    private SvnAuthProvider getAuthProvider(LocationOptions locationOptions) {
        if (!directoryCache.containsKey(locationOptions.getName())) {
            final SvnAuthProvider authProvider;
            if (context.getDefaultAuthProvider() != null) {
                authProvider = context.getDefaultAuthProvider();
            } else {
                authProvider = SvnAuthProvider.create(getLocationDirectory(), getConfig(),
                        locationOptions, getContext().getAuthOptions());
            }
            directoryCache.put(locationOptions.getName(),
                    authProvider);
        }
        return directoryCache.get(locationOptions.getName());
    }

    public void clearDirectoryCache() {
        directoryCache.clear();
    }

    /**
     * Returns null when the configuration has no locations, which callers treat as nothing to do,
     * and throws when it has more than one. The progress listener, when set, is attached again on
     * every lookup.
     */
    private SyncLocation findSingleLocation() throws TranslatorException {
        List<SyncLocation> locations = context.getLocations(config);
        if (locations.isEmpty()) {
            Log.getInstance().debug("No location found in configuration file; skipping fetch");
            return null;
        }
        if (locations.size() > 1) {
            throw TranslatorException.of("Too many repository locations specified for remote mirror mode");
        }
        SyncLocation location = locations.iterator().next();
        if (progressListener != null) {
            location.setProgressListener(progressListener);
        }
        return location;
    }

    /**
     * Bounds the automatic sync loop in synchronize; with its loop test the loop can run
     * RETRY_LIMIT + 1 times, that is 4 rounds.
     */
    private static final int RETRY_LIMIT = 3;

    /**
     * Handed to every RefSyncContext built by newFetchContext.
     */
    private static final int FETCH_RETRY_ATTEMPTS = 3;

    /**
     * Runs the first fetch, then the automatic sync loop, then the push of refsToPush; only the
     * first fetch and the push report fail on error, and complete is reported only after every
     * phase returns.
     */
    public void synchronize(SyncListener errorTracker, List refsToPush) throws TranslatorException {
        final EventRecorder rollback = new EventRecorder(errorTracker);
        List<UnsyncedCommit> created;
        rollback.begin(SyncDirection.SVN_TO_GIT);
        try {
            created = fetchRemote(rollback);
            rollback.finish(SyncDirection.SVN_TO_GIT);
        } catch (Throwable error) {
            rollback.fail(SyncDirection.SVN_TO_GIT,
                    error);
            throw TranslatorException.wrap(error);
        }

        //automatic sync of newly fetched commits is repeated a limited number of times
        int autoSyncRetryCount = 0;
        // Each round pushes the commits the last fetch left unsynced, then fetches again and loops
        // on whatever that fetch returns; an empty list ends the loop early. Example: if every
        // fetch keeps returning commits, rounds run with counts 0, 1, 2 and 3 and stop when the
        // count reaches 4.
        while (autoSyncRetryCount < RETRY_LIMIT + 1 &&
                !created.isEmpty()) {
            rollback.beginUnsynced(SyncDirection.GIT_TO_SVN,
                    created);
            autoSync(rollback, created);
            rollback.finishUnsynced(SyncDirection.GIT_TO_SVN,
                    created);
            rollback.beginUnsynced(SyncDirection.SVN_TO_GIT,
                    created);
            List<UnsyncedCommit> fetched = fetchRemote(rollback);
            rollback.finishUnsynced(SyncDirection.SVN_TO_GIT,
                    created);
            // The new fetch result replaces the list, so the next round works only on commits this
            // fetch reports.
            created = fetched;
            autoSyncRetryCount++;
        }

        if (refsToPush != null &&
                !refsToPush.isEmpty()) {
            rollback.begin(SyncDirection.GIT_TO_SVN);
            // The refs are registered with the configured locations before pushRemote runs.
            notifyLocations(refsToPush);
            try {
                pushRemote(rollback, refsToPush);
                rollback.finish(SyncDirection.GIT_TO_SVN);
            } catch (Throwable error) {
                rollback.fail(SyncDirection.GIT_TO_SVN,
                        error);
                throw TranslatorException.wrap(error);
            }
        }
        rollback.complete();
    }

    /**
     * Fetch only; complete is reported in the finally block, so the listener sees it after a
     * failure as well as after success.
     */
    public void fetch(SyncListener errorTracker) throws TranslatorException {
        final EventRecorder rollback = new EventRecorder(errorTracker);
        rollback.begin(SyncDirection.SVN_TO_GIT);
        try {
            fetchRemote(rollback);
            rollback.finish(SyncDirection.SVN_TO_GIT);
        } catch (Throwable error) {
            rollback.fail(SyncDirection.SVN_TO_GIT,
                    error);
            throw TranslatorException.wrap(error);
        } finally {
            rollback.complete();
        }
    }

    /**
     * Pushes updates from Git to Subversion.
     *
     * @param pushedRefs set of refs that were pushed to Git mirror to apply as SVN changes
     */
    public void push(SyncListener errorTracker,
                     List pushedRefs) throws TranslatorException {
        // Unlike fetch, complete is reported only on success; on failure the recorder gets fail
        // and the error is rethrown wrapped.
        final EventRecorder rollback = new EventRecorder(errorTracker);
        rollback.begin(SyncDirection.GIT_TO_SVN);
        try {
            pushRemote(rollback, pushedRefs);
            rollback.finish(SyncDirection.GIT_TO_SVN);
            rollback.complete();
        } catch (Throwable error) {
            rollback.fail(SyncDirection.GIT_TO_SVN,
                    error);
            throw TranslatorException.wrap(error);
        }
    }

    /**
     * Returns the commits the fetch found still unsynced, or an empty list when no location is
     * configured.
     */
    private List<UnsyncedCommit> fetchRemote(EditorSink rollback)
            throws TranslatorException {
        Log.getInstance().debug("Repository fetch started.");
        long fetchTotalStart = System.currentTimeMillis();

        SyncLocation location = findSingleLocation();
        if (location == null) {
            return Collections.emptyList();
        }

        long fetchStart = System.currentTimeMillis();
        List<UnsyncedCommit> created;
        SvnAuthProvider authProvider = getAuthProvider(location.getOptions());
        EventCollector callback = new EventCollector(rollback);
        FetchProgress progress = null;
        try {
            // The range decides the path: with unfetched revisions, fetchBack runs up to the last
            // revision, the fetched-to-last range is reported to the recorder, and fetch with -1
            // then gathers the result through the collector; otherwise only the unsynced refs are
            // listed through the collector.
            progress = location.getRevisionRange(authProvider);
            if (progress.hasUnfetched()) {
                location.fetchBack(progress.getLast(), authProvider, rollback,
                        getSyncPolicy());
                rollback.onRange(progress.getFetched(), progress.getLast());
                // fetchWithContext opens and closes its own session while building the context,
                // before fetch starts.
                created = location.fetch(-1, authProvider, callback, getSyncPolicy(),
                        fetchWithContext(location, null, authProvider));
            } else {
                created = location.getUnsyncedRefs(authProvider, callback);
            }
            long fetchElapsed = System.currentTimeMillis() - fetchStart;
            Log.getInstance().info("Location '%s' fetch completed, fetch took %s ms.",
                    location.getGitDirectory(), fetchElapsed);
        } catch (Throwable error) {
            // The error is reported through the location before being wrapped, so the report
            // happens even when the caller handles the exception.
            location.getErrorReporter().withError(error).report();
            throw TranslatorException.wrap(error);
        } finally {
            // Runs on failure as well: layout changes already collected still reach the
            // post-receive hook, labelled with the last revision of the range. If getRevisionRange
            // itself failed, progress is null and no hook runs.
            if (!callback.collected.isEmpty() && progress != null) {
                firePostReceive(location, callback.collected, progress.getLast());
            }
        }

        long fetchElapsedTotal = System.currentTimeMillis() - fetchTotalStart;
        Log.getInstance().info("Repository fetch completed, fetch took %s ms.", fetchElapsedTotal);
        return created;
    }

    private void firePostReceive(SyncLocation location, List<GitLayoutChange> layoutChanges, long svnRevision) {
        runPostReceiveHook(location, layoutChanges, svnRevision, getConfig(), getLocationDirectory(), getContext());
    }

    /**
     * Runs the mirror's post-receive hook with the given layout changes as its input.
     *
     * @param location        sync location
     * @param layoutChanges   layout changes passed to the hook
     * @param revision        revision exported to the hook as SVN_LAST_FETCHED_REVISION
     * @param config          subgit configuration
     * @param repositoryRoot  subgit mirror directory
     * @param repositoryPolicy repository that runs the hook
     */
    protected static void runPostReceiveHook(SyncLocation location, List<GitLayoutChange> layoutChanges, long revision, RepositoryConfig config, File repositoryRoot, AbstractRepository repositoryPolicy) {
        // Nothing runs unless post-receive triggering is enabled in the configuration.
        if (!config.isTriggerSvnPostReceive()) {
            return;
        }
        ServiceType svnGitConfig = null;
        try {
            // A failed detection is logged and leaves the type null, which takes the non-GitLab
            // branch below.
            svnGitConfig = location.getLocator().detectHostingType();
        } catch (TranslatorException e) {
            Log.getInstance().log(e, "Couldn't detect Git service, assuming no service is used");
        }

        // The layout changes become text lines given to the hook as its input, with UTF-8 passed
        // to runHook as the encoding.
        final String input = GitLayoutChange.toLines(layoutChanges);
        File hook = new File(repositoryRoot, "hooks/post-receive");
        File workingDirectory = repositoryRoot;
        Map<String, String> env = new HashMap<String, String>();
        File hookToRun;

        // For GitLab the plain hooks/post-receive runs with a GL_ID entry in its environment; any
        // other service runs the file that HookInstaller.withPrefix derives from it.
        if (svnGitConfig == ServiceType.GITLAB) {
            env.put("GL_ID",
                    "user-1");
            hookToRun = hook;
        } else {
            hookToRun = HookInstaller.withPrefix(hook);
        }
        // GIT_DIR is relative and resolves against the working directory, which is the mirror
        // root.
        env.put("GIT_DIR", ".");
        env.put("SVN_LAST_FETCHED_REVISION", Long.toString(revision));

        final String output = repositoryPolicy.getHookRunner().runHook(hookToRun, Collections.<String>emptyList(), input, "UTF-8", env, workingDirectory);
        if (output != null) {
            Log.getInstance().info("Triggered post-receive hook with output:\n%s",
                    output);
        }
    }

    /**
     * Does nothing for an empty list or when no location is configured. A failed push is not
     * rethrown: each distinct commit name in the list is looked up as a ref group, and any group
     * found gets the error message as its ref id and is passed to applyBackup, after which
     * synchronize goes on with its next fetch.
     */
    private void autoSync(EditorSink rollback, List<UnsyncedCommit> created) throws TranslatorException {
        if (created.isEmpty()) {
            return;
        }
        SyncLocation location = findSingleLocation();
        if (location == null) {
            return;
        }

        Log.getInstance().info("Trying to automatically sync %s",
                created);
        long incomingCommitsStart = System.currentTimeMillis();
        SvnAuthProvider authProvider = getAuthProvider(location.getOptions());
        RepositoryLocation svnUrl = location.getLayout().getUrl();
        try {
            location.pushToSvn(authProvider,
                    rollback, getSyncPolicy(),
                    createSyncOptions(svnUrl, null, true));
            long incomingCommitElapsed = System.currentTimeMillis() - incomingCommitsStart;

            Log.getInstance().info("Location '%s' %s, automatic sync took %s ms.",
                    location.getGitDirectory(), created, incomingCommitElapsed);
        } catch (Throwable error) {
            // The set drops duplicate names, so each ref group is looked up and handled once.
            Set<String> shasToMarkFailed = new HashSet<String>();
            for (UnsyncedCommit unsyncedCommit : created) {
                String sha = unsyncedCommit.getName();
                shasToMarkFailed.add(sha);
            }

            for (String shaToMarkFailed : shasToMarkFailed) {
                SyncConflict conflict = location.findRefGroup(shaToMarkFailed, true);
                if (conflict != null) {
                    Log.getInstance().log(error, "Failed to automatically sync %s", conflict);
                    conflict.setRefId(error.getMessage());
                    location.applyBackup(conflict);
                }
            }
        }
    }

    /**
     * Returns without pushing when no location is configured; errors are reported through the
     * location and rethrown wrapped.
     */
    private void pushRemote(EditorSink rollback, List refsToPush)
            throws TranslatorException {
        SyncLocation location = findSingleLocation();
        if (location == null) {
            return;
        }

        Log.getInstance().debug("Repository push started.");
        long pushTotalStart = System.currentTimeMillis();
        long pushStart = System.currentTimeMillis();
        try {
            SvnAuthProvider authProvider = getAuthProvider(location.getOptions());
            RepositoryLocation svnUrl = location.getLayout().getUrl();
            location.pushToSvn(authProvider,
                    rollback, getSyncPolicy(),
                    createSyncOptions(svnUrl, refsToPush, false));
            long pushElapsed = System.currentTimeMillis() - pushStart;
            Log.getInstance().info("Location '%s' push completed, push took %s ms.",
                    location.getGitDirectory(), pushElapsed);
        } catch (Throwable error) {
            location.getErrorReporter().withError(error).report();
            throw TranslatorException.wrap(error);
        }

        long pushTotalElapsed = System.currentTimeMillis() - pushTotalStart;
        Log.getInstance().info("Repository push completed, push took %s ms.", pushTotalElapsed);
    }

    /**
     * autoSync calls this with no ref list and versionRetrieval true; pushRemote passes the pushed
     * refs and false.
     */
    public static TranslationOptions createSyncOptions(RepositoryLocation svnUrl, List refsToPush,
                                                       boolean versionRetrieval) {
        // A server (any protocol but file, as http and https) is committed to with the configured
        // credentials and the author and date set after the commit (a server records its own commit
        // time); a local repository (file, or a null URL) takes the Git author as the user name and
        // the date within the commit. All other options are identical.
        if (svnUrl != null && !"file".equals(svnUrl.getProtocol())) {
            return new TranslationOptions(refsToPush, true, false, true,
                    false, true, true, true,
                    versionRetrieval, ExecutionTiming.AFTER_TRANSACTION, TransactionTiming.AFTER_TRANSACTION,
                    LockPropertyHook.LOCK_HOOK, RevisionMetadataMode.METADATA_OF_PARENTS, 3, false, true);
        } else {
            return new TranslationOptions(refsToPush, true, false, true,
                    false, true, true, true,
                    versionRetrieval,
                    ExecutionTiming.FSFS_BASIC_AUTH_MANAGER, TransactionTiming.FSFS_WITHIN_TRANSACTION,
                    LockPropertyHook.LOCK_HOOK,
                    RevisionMetadataMode.METADATA_OF_PARENTS, 3, false, true);
        }
    }

    /**
     * The session is needed only to build the commit mapping from its repository. It is opened
     * with EditorSink.NONE and the provider's tunnel provider, or none when there is no provider,
     * and is closed in the finally block even if configuring authentication throws.
     */
    private static RefSyncContext fetchWithContext(SyncLocation location, RepositoryListener refFilter,
                                                   SvnAuthProvider authProvider) {
        org.tmatesoft.svn.core.io.ISVNTunnelProvider tunnelProvider = authProvider != null ? authProvider.getTunnelProvider() : null;
        RepositorySession session = location.openSession(EditorSink.NONE, tunnelProvider);
        try {
            location.configureAuthentication(session, authProvider);
            boolean useGlueFetch = location.getOptions().isUseGlueFetch();
            return newFetchContext(org.tmatesoft.translator.chook.CommitMapping.fromRevision(session.getRepository()), refFilter, useGlueFetch);
        } finally {
            session.close();
        }
    }

    public static RefSyncContext newFetchContext(RevisionNoteStore index, RepositoryListener refFilter, boolean useGlueFetch) {
        // Every fetch context gets FETCH_RETRY_ATTEMPTS, which is 3.
        return new RefSyncContext(index, refFilter, useGlueFetch, FETCH_RETRY_ATTEMPTS);
    }

    /**
     * Does nothing for a null or empty list; otherwise registers the refs with every location in
     * the configuration.
     */
    private void notifyLocations(List mirrorRefs) {
        if (mirrorRefs == null || mirrorRefs.isEmpty()) {
            return;
        }
        List<SyncLocation> locations = context.getLocations(config);
        for (SyncLocation location : locations) {
            location.registerPushedRefs(mirrorRefs);
        }
    }

    public long getRevision() {
        return getConfig().getRevision();
    }

    public RepositoryCleaner getSyncPolicy() {
        return syncPolicy;
    }

    public void setSyncPolicy(RepositoryCleaner syncPolicy) {
        this.syncPolicy = syncPolicy;
    }
}
