/*
 * Writes a diagnostic report about one sync location to the log: the recorded failure, recent
 * Subversion history, recent Git-to-Subversion replay, the user and active configuration files,
 * registration data and the error report file, in that fixed order. Each section catches its own
 * errors and logs them, so one broken section does not stop the ones after it. The failure is
 * attached beforehand through withFailure or its aliases, which return this for chaining, and
 * report is an alias of writeReport.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.graph.CommitConsumer;
import org.tmatesoft.translator.graph.GraphFactory;
import org.tmatesoft.translator.graph.PushProcessor;
import org.tmatesoft.translator.graph.PushedCommitResolver;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class LocationReport {

    /**
     * Caps both the Subversion log entries and the replayed Git commits in a report.
     */
    private static final int LOG_LIMIT = 16;

    private final SyncLocation context;
    /**
     * Null means no failure is reported; set only through withFailure.
     */
    private Throwable failure;

    public LocationReport(SyncLocation context) {
        this.context = context;
    }

    public LocationOptions getLocation() {
        return context.getSvnLocation();
    }

    private AbstractRepository getRepositoryState() {
        return context.getContext();
    }

    public Throwable getFailure() {
        return failure;
    }

    public LocationReport withFailure(Throwable failure) {
        this.failure = failure;
        return this;
    }

    public void writeReport() {


        Log.get().write("######### LOCATION STATE REPORT ############");

        final Throwable failure = getFailure();
        if (failure != null) {
            Log.get().error(failure);
        }

        Log.get().write("############## SVN LOG #############");

        // Catches Throwable, not just the declared exception, so that any failure here becomes a
        // one-line note and the Git section still runs.
        try {
            logSvnHistory(LOG_LIMIT, new LogEntryReporter());
        } catch (Throwable e) {
            Log.get().write("ERROR FETCHING SVN LOG: " + e.getMessage());
        }

        Log.get().write("############## GIT LOG #############");
        try {
            logGitHistory();
        } catch (Throwable e) {
            Log.get().write("ERROR FETCHING GIT LOG: " + e.getMessage());
        }

        Log.get().write("#########  USER VISIBLE REPOSITORY CONFIG  ############");
        reportUserConfig();

        Log.get().write("#########  ACTIVE REPOSITORY CONFIG  ############");
        reportActiveConfig();

        Log.get().write("#########  REGISTRATION DATA  ############");
        reportRegistration();

        Log.get().write("#########  ERROR REPORT  ############");
        reportErrors();

        Log.get().write("#########  GIT TO SVN FAILURE REPORT END  ############");


    }

    /**
     * Builds a log query on the location's path relative to the translation root, starting at HEAD
     * and limited to logLimit entries, then streams each entry to the handler.
     */
    private void logSvnHistory(long logLimit, ISVNLogEntryHandler logHandler) throws TranslatorException {
        final String svnLocationPath = getLocation().getLocationId();

        Log.get().info("Start svn log for location '%s'", svnLocationPath);

        final LogQuery repositoryContext = new LogQuery(getRepositoryState());
        repositoryContext.addPath(LogPathType.FROM_TRANSLATION_ROOT, svnLocationPath);
        repositoryContext.setLimit(logLimit);
        repositoryContext.setFromRevision(SVNRevision.HEAD);
        // Fills the settings not given above; it runs after them and before streaming.
        repositoryContext.fillDefaults();

        repositoryContext.streamLog(logHandler);
    }

    /**
     * Opens the location's Git directory and shares one object reader between a recursive tree
     * walk and a commit walk; both walks are closed in the finally block even when the replay
     * fails.
     */
    private void logGitHistory() throws IOException {
        RepositoryBuilder builder = (RepositoryBuilder) new RepositoryBuilder().setGitDir(context.getGitDir());
        CommitBuilders.configure(builder);
        builder.setup();

        ObjectReader objectReader = builder.build().newObjectReader();
        TreeWalk treeWalk = new TreeWalk(objectReader);
        treeWalk.setRecursive(true);

        RevWalk commitWalk = new RevWalk(objectReader);

        try {
            walkGitHistory(LOG_LIMIT, new CommitStateReporter(treeWalk, commitWalk));
        } finally {
            Resources.closeQuietly(treeWalk);
            Resources.closeQuietly(commitWalk);
        }


    }

    /**
     * Opens a session on the location, builds Subversion and Git ref snapshots for the location's
     * layout, and replays up to limit commits through a push processor into the consumer. The
     * session is closed on every path, and GitKitException2 is rethrown as a TranslatorException.
     */
    private void walkGitHistory(int limit, CommitConsumer commitConsumer) {
        RepositorySession svnSession = context.openSession(EditorSink.DEFAULT, null);

        try {
            GitSvnRepository syncContext = svnSession.getContext();

            RepositoryLayout translationLayout = getLocation().getLayout();
            final PushedCommitResolver resolver = new PushedCommitResolver(syncContext, translationLayout);

            GraphFactory git2svnMapper = new RefMapper(translationLayout);

            RefSnapshot svnRefs = context.getRefMapping(syncContext, null);
            RefSnapshot gitSnapshot = git2svnMapper.createGraph(syncContext);

            PushProcessor processor = new PushProcessor(
                    syncContext,
                    resolver,
                    Collections.emptyList(),
                    svnRefs,
                    gitSnapshot);

            processor.replay(limit, commitConsumer);

        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            svnSession.close();
        }
    }

    private void reportUserConfig() {
        reportFile(getRepositoryState().getSettings().getUserConfigFile());
    }


    private void reportActiveConfig() {
        reportFile(getRepositoryState().getSettings().getActiveConfigFile());
    }


    private void reportErrors() {
        // Without repository options the error report path comes from the repository settings
        // instead, and the report says so first.
        RepositoryConfig layout = context.getLayout();
        File logDir;
        if (layout != null) {
            logDir = layout.getErrorReportFile();
        } else {
            Log.get().write("Repository options are not available.");
            logDir = getRepositoryState().getSettings().getErrorReportFile();
        }
        reportFile(logDir);
    }


    /**
     * A missing file is logged at info level, not as an error; read failures are caught and logged
     * with the file path so the report continues.
     */
    private void reportFile(File file) {
        try {
            if (!file.exists()) {
                Log.get().info("File '%s' does not exist", file);
            } else {
                String repositoryInfo = SVNFileUtil.readFile(file);
                Log.get().write(repositoryInfo);
            }
        } catch (Throwable e2) {
            Log.get().error(e2, "Failed to load file '%s'", file);
        }
    }


    private void reportRegistration() {
        // Starts as null so that a failure before the path is read logs 'null' as the file name.
        File path = null;
        try {
            AbstractRepository state = getRepositoryState();
            RepositoryLocation settings = state.getSettings();
            path = settings.getRepositoryInfoFile();
            PathMapper registration = PathMapper.fromLocation(state.getUtil(), settings);
            registration.load();
            Log.get().info("Repository id: %s", registration.getRepositoryId());
            Log.get().info("Initial revision: %s", registration.getInitialRevision());
            Log.get().info("Installation time: %s", registration.getRepositoryInstallTime());
            String activeLicenseId = registration.getRepositoryLicense();
            Log.get().info("Active license id: %s", activeLicenseId);
            // License details are looked up only when a license id is active; with none, the
            // report goes straight to the registries.
            if (activeLicenseId != null) {
                Log.get().info("User name: %s", registration.getLicenseName(activeLicenseId));
                Log.get().info("Purchase id: %s", registration.getLicensePurchaseId(activeLicenseId));
                Log.get().info("Registration date: %s", registration.getRegisterTime(activeLicenseId));
                Log.get().info("Expiration date: %s", registration.getExpireTime(activeLicenseId));
                Log.get().info("Supported versions: %s", registration.getLicenseVersion(activeLicenseId));
                Log.get().info("Supported repository id: %s", registration.getLicenseRepositoryId(activeLicenseId));
            }
            Log.get().info("Registries: %s", registration.getRegistryUrls());
        } catch (Throwable e2) {
            Log.get().error(e2, "Failed to read repository info file '%s'", path);
        }
    }

    // The names under which the sync callers (RepositorySync, RepositorySynchronizer) use it.

    public LocationReport setError(Throwable failure) {
        return withFailure(failure);
    }

    public LocationReport withError(Throwable failure) {
        return withFailure(failure);
    }

    public void report() {
        writeReport();
    }
}
