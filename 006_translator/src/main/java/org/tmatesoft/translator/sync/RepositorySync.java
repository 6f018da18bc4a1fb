/*
 * Drives Subversion–Git synchronization for the single configured remote location. fetch pulls
 * remote revisions into Git and returns path conflicts, and push sends pushed commit records to
 * Subversion. synchronize fetches, retries conflicts through automatic sync and refetch, then
 * pushes. Each public entry point opens the Git repository, wraps the listener in a
 * TranslationRelay that receives start, done and fail events per direction, and closes the
 * repository at the end. Credentials are cached per location id, and the conflict policy and
 * identity resolver set on the instance apply to every later call. After a fetch that collected
 * commit records, the configured post-receive hooks run with them.
 */
package org.tmatesoft.translator.sync;

import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.fetch.RefStrategy;
import com.miratra.svngitkit.core.fetch.ExecutionTiming;
import com.miratra.svngitkit.core.fetch.TransactionTiming;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.RefChangeListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.CommandDaemon;
import org.tmatesoft.translator.daemon.DaemonSession;
import org.tmatesoft.translator.daemon.SyncDaemon;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.HookInstaller;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.repository.RevisionMetadataMode;
import org.tmatesoft.translator.chook.CommitMapping;
import org.tmatesoft.translator.hook2.PathConflict;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.repository.FetchProgress;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.hook2.UnsyncedBranch;
import org.tmatesoft.translator.hook2.SyncSession;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.chook.LocationReport;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Instances come from create; the constructor only stores the configurator and settings, starts an
 * empty auth cache and sets the default conflict policy.
 */
public class RepositorySync implements RepositoryAccess {

    /**
     * Loop bound in synchronize. The check uses <= before the increment, so counts 0 through 3 all
     * pass and at most four resolve-and-refetch rounds run.
     */
    private static final int SYNC_ROUNDS = 3;
    /**
     * Attempt depth shared by the options from createSyncOptions and the SyncSession from
     * createSyncContext.
     */
    private static final int DEFAULT_DEPTH = 3;

    @NotNull
    public static RepositorySync create(@NotNull AbstractRepositoryConfigurator config, @NotNull SvnGitSettings repoConfig) {
        return new RepositorySync(config, repoConfig);
    }

    @NotNull
    private final AbstractRepositoryConfigurator config;
    @NotNull
    private final SvnGitSettings repoConfig;
    /**
     * Auth providers keyed by location id. resolveAuth fills it lazily and only clearCache empties
     * it, so changed credentials take effect only after clearing.
     */
    @NotNull
    private final Map<String, SvnAuthProvider> cache;
    /**
     * Read on every fetch, automatic sync and push rather than captured, so setSyncMode changes
     * the policy for later calls. It starts as ConflictPolicy.DEFAULT.
     */
    @NotNull
    private ConflictPolicy syncMode;
    /**
     * Optional; getRemoteLocation applies it each time the location is looked up.
     */
    @Nullable
    private IdentityResolver identityResolver;

    private RepositorySync(@NotNull AbstractRepositoryConfigurator config, @NotNull SvnGitSettings repoConfig) {
        this.config = config;
        this.repoConfig = repoConfig;
        this.cache = new HashMap<>();
        this.syncMode = ConflictPolicy.DEFAULT;
    }

    public void setIdentityResolver(@Nullable IdentityResolver identityResolver) {
        this.identityResolver = identityResolver;
    }

    @NotNull
    public AbstractRepositoryConfigurator getConfig() {
        return config;
    }

    @NotNull
    public SvnGitSettings getRepoConfig() {
        return repoConfig;
    }

    @NotNull
    public RepositoryInfo getRuntime() {
        return config.getSettings();
    }

    @NotNull
    @Override
    public File getDirectory() {
        return config.getDirectory();
    }

    @Override
    public DaemonSession openSession(CommandDaemon daemon) {
        return new SyncDaemon(daemon, this);
    }

    @NotNull
    private SvnAuthProvider resolveAuth(@NotNull LocationOptions options) {
        // A configured translation relay takes precedence for every location id. In that case all
        // ids map to the same relay instance, and SvnAuthProvider.create is never called.
        if (!cache.containsKey(options.getLocationId())) {
            SvnAuthProvider auth;
            if (config.getSyncAuth() != null) {
                auth = config.getSyncAuth();
            } else {
                auth = SvnAuthProvider.create(getDirectory(), getRepoConfig(), options, getConfig().getAuthStorage());
            }
            // The first lookup for an id decides the provider. Later calls return the cached one
            // even if getSyncAuth changes, until clearCache runs.
            cache.put(options.getLocationId(), auth);
        }
        return cache.get(options.getLocationId());
    }

    public void clearCache() {
        cache.clear();
    }

    @Nullable
    private TranslationLocation getRemoteLocation() throws TranslatorException {
        // Exactly one location is supported. None yields null so that callers skip their work; two
        // or more throw.
        final List<TranslationLocation> locations = config.getLocations(repoConfig);
        if (locations.isEmpty()) {
            Logger2.getInstance().info("No location found in configuration file; skipping fetch");
            return null;
        }
        if (locations.size() > 1) {
            throw TranslatorException.of("Too many repository locations specified for remote mirror mode");
        }
        final TranslationLocation location = locations.iterator().next();
        // The resolver is attached only when set; otherwise the location keeps whatever resolver it
        // already had.
        if (identityResolver != null) {
            location.setIdentityResolver(identityResolver);
        }
        return location;
    }

    @SneakyThrows
    public void synchronize(@NotNull SyncListener listener, @Nullable List<CommitRecord> pushedRecords) {
        final Repository gitDir = getConfig().getRepositoryFactory().openRepository(getConfig().getGitDirectory(), true);
        try {
            final TranslationRelay relay = new TranslationRelay(listener);
            // The initial fetch is reported as an SVN_TO_GIT translation. A failure goes through
            // failTranslation and is rethrown wrapped, so no conflict rounds or push follow.
            relay.startTranslation(SyncDirection.SVN_TO_GIT);
            List<PathConflict> conflicts;
            try {
                conflicts = fetchChanges(relay);
                relay.doneTranslation(SyncDirection.SVN_TO_GIT);
            } catch (Throwable th) {
                relay.failTranslation(SyncDirection.SVN_TO_GIT, th);
                throw TranslatorException.wrap(th);
            }

            int syncRounds = 0;
            // Each round runs syncAutomatically for the current conflicts, then fetches again, and
            // that fetch's result becomes the next round's conflicts. Example: if conflicts remain
            // after every fetch, rounds run with syncRounds 1, 2, 3 and 4, then 4 <= 3 ends the
            // loop. A refetch error here propagates without a failTranslation event.
            while (syncRounds <= SYNC_ROUNDS && !conflicts.isEmpty()) {
                syncRounds++;
                relay.startConflictResolution(SyncDirection.GIT_TO_SVN, conflicts);
                syncAutomatically(gitDir, relay, conflicts);
                relay.doneConflictResolution(SyncDirection.GIT_TO_SVN, conflicts);

                relay.startConflictResolution(SyncDirection.SVN_TO_GIT, conflicts);
                final List<PathConflict> newConflicts = fetchChanges(relay);
                // Completion is reported with the conflicts the round started with, before they
                // are replaced by the refetch result.
                relay.doneConflictResolution(SyncDirection.SVN_TO_GIT, conflicts);
                conflicts = newConflicts;
            }

            // The push happens only after the conflict rounds, and only when records were given. A
            // null or empty list goes straight to finishSync.
            if (pushedRecords != null && !pushedRecords.isEmpty()) {
                relay.startTranslation(SyncDirection.GIT_TO_SVN);
                // The ref checks run before the try block, so a rejection from them propagates
                // without failTranslation being reported.
                applyChangeFilter(pushedRecords);
                try {
                    pushChanges(relay, pushedRecords);
                    relay.doneTranslation(SyncDirection.GIT_TO_SVN);
                } catch (Throwable th) {
                    relay.failTranslation(SyncDirection.GIT_TO_SVN, th);
                    throw TranslatorException.wrap(th);
                }
            }
            // Reached only when every phase succeeded, since each failure path throws first.
            relay.finishSync();
        } finally {
            gitDir.close();
        }
    }

    @SneakyThrows
    public void fetch(@NotNull SyncListener listener) {
        final Repository gitDir = getConfig().getRepositoryFactory().openRepository(getConfig().getGitDirectory(), true);
        try {
            final TranslationRelay relay = new TranslationRelay(listener);
            relay.startTranslation(SyncDirection.SVN_TO_GIT);
            try {
                fetchChanges(relay);
                relay.doneTranslation(SyncDirection.SVN_TO_GIT);
            } catch (Throwable th) {
                relay.failTranslation(SyncDirection.SVN_TO_GIT, th);
                throw TranslatorException.wrap(th);
            } finally {
                // Unlike synchronize and push, fetch sends finishSync in finally, so the listener
                // gets it after failTranslation too.
                relay.finishSync();
            }
        } finally {
            gitDir.close();
        }
    }

    @SneakyThrows
    public void push(@NotNull SyncListener listener, @Nullable List<CommitRecord> pushedRecords) {
        final Repository gitDir = getConfig().getRepositoryFactory().openRepository(getConfig().getGitDirectory(), true);
        try {
            final TranslationRelay relay = new TranslationRelay(listener);
            relay.startTranslation(SyncDirection.GIT_TO_SVN);

            try {
                // The record list goes to pushChanges as given, null included. Here finishSync is
                // sent only on success.
                pushChanges(relay, pushedRecords);
                relay.doneTranslation(SyncDirection.GIT_TO_SVN);
                relay.finishSync();
            } catch (Throwable th) {
                relay.failTranslation(SyncDirection.GIT_TO_SVN, th);
                throw TranslatorException.wrap(th);
            }
        } finally {
            gitDir.close();
        }
    }


    @NotNull
    private List<PathConflict> fetchChanges(HookOptions options) throws TranslatorException {
        Logger2.getInstance().info("Repository fetch started.");
        // startTime covers the whole call, including the location lookup. fetchStart below times
        // only the remote work for the per-location log line.
        final long startTime = System.currentTimeMillis();

        final TranslationLocation location = getRemoteLocation();
        if (location == null) {
            return Collections.emptyList();
        }

        final long fetchStart = System.currentTimeMillis();
        final SvnAuthProvider auth = resolveAuth(location.getLocation());
        // The collector forwards every event to options while keeping the reported commit records,
        // which the finally block hands to the hooks.
        final ChangeCollector collector = new ChangeCollector(options);
        FetchProgress revisionState = null;
        List<PathConflict> conflicts;
        try {
            revisionState = location.checkRemote(auth);

            // When remote revisions are pending, the location is first asked about preventing
            // fetch-back, then progress is reported as fetched out of last, then syncUntil runs
            // with the collector. Otherwise the conflicts come from collectUnsynced.
            if (revisionState.hasUnfetched()) {
                location.canPreventFetchBack(revisionState.getLast(), false, auth, options, getSyncMode());
                options.onProgress(revisionState.getFetched(), revisionState.getLast());
                conflicts = location.syncUntil(-1L, auth, collector,
                        getSyncMode(), openSyncContext(location, null, auth));
            } else {
                conflicts = location.collectUnsynced(auth, collector);
            }
            final long deltaTime = System.currentTimeMillis() - fetchStart;
            Logger2.getInstance().info("Location '%s' fetch completed, fetch took %s ms.",
                    location.getGitDir(), deltaTime);
        } catch (Throwable th) {
            // The failure is reported for the location and then wrapped. The finally block still
            // runs the hooks for records gathered before the failure.
            new LocationReport(location).setFailure(th).report();
            throw TranslatorException.wrap(th);
        } finally {
            // The hooks need revisionState for the revision passed as SVN_LAST_FETCHED_REVISION. A
            // failure inside checkRemote therefore runs no hooks, and neither does a fetch that
            // recorded nothing.
            if (!collector.collected.isEmpty() && revisionState != null) {
                runHooks(location, collector.collected, revisionState.getLast());
            }
        }

        final long deltaTime = System.currentTimeMillis() - startTime;
        Logger2.getInstance().info("Repository fetch completed, fetch took %s ms.", deltaTime);

        return conflicts;
    }

    private void runHooks(TranslationLocation location, List<CommitRecord> commitRecords, long actualRevision) {
        runHooks(location, commitRecords, actualRevision, getRepoConfig(), getDirectory());
    }

    protected static void runHooks(TranslationLocation location, List<CommitRecord> commitRecords, long actualRevision,
                                   SvnGitSettings repoConfig, File directory) {
        // The two hooks are independent: either, both or neither may run, with the GitLab one
        // first.
        if (repoConfig.isFollowBranches()) {
            runGitLabHook(location, commitRecords, actualRevision, repoConfig, directory);
        }
        if (repoConfig.isIgnoreExternals()) {
            runUserPostReceiveHook(location, commitRecords, actualRevision, directory);
        }
    }

    private static void runGitLabHook(TranslationLocation location, List<CommitRecord> commitRecords,
                                      long actualRevision, SvnGitSettings repoConfig, File directory) {
        ServiceType serviceType = null;
        try {
            // A detection failure leaves serviceType null, which only skips the GitLab hook
            // instead of failing the fetch.
            serviceType = location.getSettings().getServiceType();
        } catch (TranslatorException e) {
            Logger2.getInstance().warn(e, "Couldn't detect Git service, assuming no service is used");
        }
        if (serviceType == ServiceType.GITLAB) {
            String userId = repoConfig.getAuthorsScript();
            String repositoryId = repoConfig.getAuthorsArgs();
            // The descriptor is read only when one of the two ids is missing from the settings.
            // Values already configured are never replaced by it.
            if (userId == null || repositoryId == null) {
                ProjectContext context = readGitLabDescriptor(location);
                if (userId == null) {
                    userId = context.getString(OptionName.GITLAB_USER_ID);
                }
                // GL_ID is always put into the environment, so a missing user id falls back to
                // user-1. The repository id may stay null and is then left out.
                if (userId == null) {
                    userId = "user-1";
                }
                if (repositoryId == null) {
                    repositoryId = context.getString(OptionName.GITLAB_REPOSITORY_ID);
                }
            }

            // The commit records are formatted once and handed to the hook as its UTF-8 input,
            // with no command-line arguments.
            final String input = CommitRecord.formatRecords(commitRecords);
            final File hookFile = new File(directory, "hooks/post-receive");
            final Map<String, String> envp = new HashMap<>();
            envp.put("GL_ID", userId);
            if (repositoryId != null) {
                envp.put("GL_REPOSITORY", repositoryId);
            }
            envp.put("GIT_DIR", ".");
            // Both hooks receive the last remote revision seen by the fetch as a decimal string.
            envp.put("SVN_LAST_FETCHED_REVISION", Long.toString(actualRevision));

            final String output = location.getSystemReader().triggerHook(hookFile, Collections.<String>emptyList(),
                    input, "UTF-8", envp, directory);
            Logger2.getInstance().info("Triggered GitLab post-receive hook, user: '%s', %s", userId,
                    output == null ? "no output" : "output: \n" + output);
        }
    }

    @NotNull
    private static ProjectContext readGitLabDescriptor(TranslationLocation location) {
        final File gitLabFile = location.getContext().getSettings().getGitlabDir();
        final ProjectContext gitLabContext = ProjectContext.openGitConfig(gitLabFile, location.getContext().getDirectory());
        try {
            // A failed reload is only logged, and the context is still returned for the id
            // lookups.
            gitLabContext.reload();
        } catch (TranslatorException e) {
            Logger2.getInstance().warn(e, "Failed to read GitLab descriptor file at %s", gitLabFile);
        }
        return gitLabContext;
    }

    private static void runUserPostReceiveHook(TranslationLocation location, List<CommitRecord> commitRecords,
                                               long actualRevision, File directory) {
        // The location's own hooks directory wins; without one, the hooks folder under the
        // repository directory is used.
        File userHooksDir = location.getLocation().getHooksDirectory();
        if (userHooksDir == null) {
            userHooksDir = new File(directory, "hooks");
        }
        // The hook run is the file HookInstaller.getBackupFile maps post-receive to, not
        // post-receive itself. Unlike the GitLab hook, it gets no GL_ID or GL_REPOSITORY.
        final File userHookFile = HookInstaller.getBackupFile(new File(userHooksDir, "post-receive"));

        final String input = CommitRecord.formatRecords(commitRecords);
        final Map<String, String> envp = new HashMap<>();
        envp.put("GIT_DIR", ".");
        envp.put("SVN_LAST_FETCHED_REVISION", Long.toString(actualRevision));

        final String output = location.getSystemReader().triggerHook(userHookFile, Collections.<String>emptyList(),
                input, "UTF-8", envp, directory);
        Logger2.getInstance().info("Triggered user-post-receive hook with %s", output == null ? "no output" : "output: \n" + output);
    }

    private void syncAutomatically(@SuppressWarnings("UnusedParameters") Repository gitDir,
                                   HookOptions options, @NotNull List<PathConflict> conflicts)
            throws TranslatorException {
        // Both early returns leave the conflicts untouched, and synchronize then refetches anyway.
        if (conflicts.isEmpty()) {
            return;
        }

        final TranslationLocation location = getRemoteLocation();
        if (location == null) {
            return;
        }

        Logger2.getInstance().info("Trying to automatically sync %s", conflicts);
        final long startTime = System.currentTimeMillis();

        final SvnAuthProvider auth = resolveAuth(location.getLocation());
        RepositoryLocation svnLocation = location.getGitConfig().getSvnUrl();
        // Sync failures are not rethrown. They are recorded on the matching Subversion commits so
        // that synchronize can go on to refetch.
        try {
            location.syncWithFallback(auth, options, getSyncMode(), createSyncOptions(svnLocation, null, true));
            final long deltaTime = System.currentTimeMillis() - startTime;
            Logger2.getInstance().info("Location '%s' %s, automatic sync took %s ms.",
                    location.getGitDir(), conflicts, deltaTime);
        } catch (Throwable th) {
            // A set, so each path is looked up once. For example, conflicts on paths a, a and b
            // give two findSvnCommit calls. Paths with no matching commit are skipped without a
            // log line.
            final Set<String> failedPaths = new HashSet<>();
            for (PathConflict conflict : conflicts) {
                failedPaths.add(conflict.getPath());
            }

            for (String failedPath : failedPaths) {
                UnsyncedBranch conflictCommit = location.findSvnCommit(failedPath, true);
                if (conflictCommit != null) {
                    Logger2.getInstance().warn(th, "Failed to automatically sync %s", conflictCommit);
                    conflictCommit.setFailureMessage(th.getMessage());
                    location.saveCommit(conflictCommit);
                }
            }
        }
    }

    private void pushChanges(HookOptions options, @Nullable List<CommitRecord> pushedRecords)
            throws TranslatorException {
        // With no configured location the push does nothing and logs nothing.
        final TranslationLocation location = getRemoteLocation();
        if (location == null) {
            return;
        }

        Logger2.getInstance().info("Repository push started.");
        final long startTime = System.currentTimeMillis();

        final long pushStart = System.currentTimeMillis();
        try {
            SvnAuthProvider auth = resolveAuth(location.getLocation());
            RepositoryLocation svnLocation = location.getGitConfig().getSvnUrl();
            // Unlike syncAutomatically, fetching is false here and the pushed records go into the
            // options.
            location.syncWithFallback(auth, options, getSyncMode(), createSyncOptions(svnLocation, pushedRecords, false));

            final long deltaTime = System.currentTimeMillis() - pushStart;
            Logger2.getInstance().info("Location '%s' push completed, push took %s ms.",
                    location.getGitDir(), deltaTime);
        } catch (Throwable th) {
            new LocationReport(location).setFailure(th).report();
            throw TranslatorException.wrap(th);
        }

        final long deltaTime = System.currentTimeMillis() - startTime;
        Logger2.getInstance().info("Repository push completed, push took %s ms.", deltaTime);
    }

    /**
     * Only the commit author and date modes differ between the branches. A local repository (a file://
     * location, or none) is committed to with the Git author as the user name
     * (FSFS_BASIC_AUTH_MANAGER, which a local repository records as the author) and the date within
     * the commit; a server (http(s), svn, svn+ssh, ...) is committed to with the configured
     * credentials, the author and the date being set after the commit where the repository's
     * pre-revprop-change hook allows it (AFTER_TRANSACTION): a server refuses the author with an
     * empty password, and records its own commit time.
     */
    @Nullable
    public static TranslationOptions createSyncOptions(RepositoryLocation svnLocation, @Nullable List<CommitRecord> pushedRecords, boolean fetching) {
        // A null protocol fails the equals check and takes the server branch. Only an exact
        // lowercase file selects the local branch.
        if (svnLocation != null && !"file".equals(svnLocation.getProtocol())) {
            return new TranslationOptions(pushedRecords,
                    true, false, true, false, true, true,
                    true,
                    fetching,
                    ExecutionTiming.AFTER_TRANSACTION,
                    TransactionTiming.AFTER_TRANSACTION,
                    RefChangeListener.NOOP, RevisionMetadataMode.METADATA_OF_PARENTS, DEFAULT_DEPTH, false, true);
        } else {
            return new TranslationOptions(pushedRecords,
                    true, false, true, false, true, true,
                    true,
                    fetching,
                    ExecutionTiming.FSFS_BASIC_AUTH_MANAGER,
                    TransactionTiming.FSFS_WITHIN_TRANSACTION,
                    RefChangeListener.NOOP, RevisionMetadataMode.METADATA_OF_PARENTS, DEFAULT_DEPTH, false, true);
        }
    }

    @Nullable
    private static SyncSession openSyncContext(@NotNull TranslationLocation location, @Nullable RefStrategy revisionContext, @Nullable SvnAuthProvider auth) {
        // The session is needed only to build the commit mapping from its repository. It is closed
        // in finally whether or not applying the configuration succeeds.
        final RepositorySession session = location.openSession(HookOptions.DEFAULT, auth != null ? auth.getTunnelProvider() : null);
        try {
            location.applyRepositoryConfig(session, auth);
            boolean useGlueFetch = location.getLocation().isUseGlueFetch();
            return createSyncContext(CommitMapping.fromRevision(session.getRepository()), revisionContext, useGlueFetch);
        } finally {
            session.close();
        }
    }

    @Nullable
    public static SyncSession createSyncContext(RevisionNoteStore nodeStorage, @Nullable RefStrategy revisionContext, boolean useGlueFetch) {
        return new SyncSession(nodeStorage, revisionContext, useGlueFetch, DEFAULT_DEPTH);
    }

    private void applyChangeFilter(@Nullable List<CommitRecord> records) throws TranslatorException {
        if (records == null || records.isEmpty()) {
            return;
        }

        TranslationLocation location;
        // Unlike getRemoteLocation, every configured location is checked here. The first check
        // that throws stops the loop and, through synchronize, the push.
        for (TranslationLocation translationLocation : config.getLocations(repoConfig)) {
            location = translationLocation;
            location.checkRefUpdates(records);
            // The pushed refs' checks (deletions, replacements, force push), as 002 SyncQueueThread.preReceive runs them.
            location.checkRefs(records);
        }
    }

    /**
     * Taken straight from the repository settings on each call, so it is not cached here.
     */
    public long getFetchTimeout() {
        return getRepoConfig().getTimeout();
    }

    @NotNull
    public ConflictPolicy getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(@NotNull ConflictPolicy syncMode) {
        this.syncMode = syncMode;
    }


    /**
     * The fetch pass settings TranslationLocation hands its fetch (the 002 twin's newFetchContext):
     * the pending Git-made revisions, the expected ref values, the glue fetch switch of the
     * location (useGlueFetch) and the same attempt depth the push uses.
     */
    @NotNull
    public static org.tmatesoft.translator.hook2.SyncSession createSyncSession(@NotNull com.miratra.svngitkit.core.internal.RevisionNoteStore cache,
                                                                                @Nullable com.miratra.svngitkit.core.internal.fetch.RefStrategy refStrategy,
                                                                                boolean useGlueFetch) {
        return createSyncContext(cache, refStrategy, useGlueFetch);
    }

}
