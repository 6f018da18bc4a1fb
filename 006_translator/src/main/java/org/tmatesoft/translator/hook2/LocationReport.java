/*
 * Writes a diagnostic dump for one translation location to Logger2. It logs any recorded failure,
 * up to 16 recent SVN log entries, up to 16 Git commits walked through the translation graph, the
 * user and active config files, registration data and the error report file. A caller stores a
 * failure with withFailure and then calls printReport, which logs each section after its header.
 * The two history sections and the registration section catch their own Throwables, so a failure
 * there does not stop the rest of the report; the config and error-file sections have no such
 * guard.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.File;
import java.util.Collections;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.chook.GitCommitReporter;
import org.tmatesoft.translator.chook.RefMapper;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.chook.SvnLogEntryPrinter;
import org.tmatesoft.translator.push.GraphTranslator;
import org.tmatesoft.translator.push.PushedRefListener;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RemoteProvider;
import org.tmatesoft.translator.push.RootRelativeRefResolver;
import org.tmatesoft.translator.util.TranslatorException;

public class LocationReport {
    /**
     * Single cap shared by the SVN log query and the Git graph walk.
     */
    private static final int MAX_LOG_ENTRIES = 16;

    private final TranslationLocation context;
    /**
     * Optional; when null, printReport logs no exception section.
     */
    private Throwable failure;

    public LocationReport(TranslationLocation context) {
        this.context = context;
    }

    public LocationOptions getConfig() {
        return context.getLocation();
    }

    private AbstractRepositoryConfigurator getRepository() {
        return context.getContext();
    }

    public Throwable getFailure() {
        return failure;
    }

    /**
     * Returns this so the call can be chained straight into printReport.
     */
    public LocationReport withFailure(Throwable failure) {
        this.failure = failure;
        return this;
    }

    public void printReport() {
        Logger2.getInstance().logMessage("######### LOCATION STATE REPORT ############");
        Throwable failure = getFailure();
        if (failure != null) {
            Logger2.getInstance().logException(failure);
        }

        Logger2.getInstance().logMessage("############## SVN LOG #############");
        // Catching Throwable keeps the report going; only the error's message is logged here, not
        // its stack trace.
        try {
            logSvnHistory(MAX_LOG_ENTRIES, new SvnLogEntryPrinter());
        } catch (Throwable e) {
            Logger2.getInstance().logMessage("ERROR FETCHING SVN LOG: " + e.getMessage());
        }

        Logger2.getInstance().logMessage("############## GIT LOG #############");
        try {
            logGitHistory();
        } catch (Throwable e) {
            Logger2.getInstance().logMessage("ERROR FETCHING GIT LOG: " + e.getMessage());
        }

        Logger2.getInstance().logMessage("#########  USER VISIBLE REPOSITORY CONFIG  ############");
        reportUserConfig();

        Logger2.getInstance().logMessage("#########  ACTIVE REPOSITORY CONFIG  ############");
        reportActiveConfig();

        Logger2.getInstance().logMessage("#########  REGISTRATION DATA  ############");
        reportRegistration();

        Logger2.getInstance().logMessage("#########  ERROR REPORT  ############");
        reportErrors();

        Logger2.getInstance().logMessage("#########  GIT TO SVN FAILURE REPORT END  ############");
    }

    /**
     * Queries the location's path relative to the translation root, starting at HEAD and going
     * backwards, for at most limit entries, and passes each entry to handler.
     */
    private void logSvnHistory(long limit, @NotNull ISVNLogEntryHandler handler) throws TranslatorException {
        String mappingId = getConfig().getLocationId();
        Logger2.getInstance().logFormatted("Start svn log for location '%s'", mappingId);
        RepositoryLogQuery command = getRepository().createCommand();
        command.addPath(LogScope.FROM_TRANSLATION_ROOT, mappingId);
        command.setLimit(limit);
        command.setStartRevision(SVNRevision.HEAD);
        command.applyDefaultBindings();
        command.runLog(handler);
    }

    private void logGitHistory() {
        // The session is opened with no-op hook options and is closed in the finally block whether
        // or not the walk succeeds.
        RepositorySession repo = context.openSession(HookOptions.NO_OP, null);
        ObjectReader objectReader = null;
        TreeWalk treeWalk = null;
        RevWalk revWalk = null;
        try {
            // One ObjectReader backs both walks; the walks are closed before the reader, and the
            // session is closed last.
            objectReader = repo.getContext().getRepository().newObjectReader();
            treeWalk = new TreeWalk(objectReader);
            // Recursive so the tree walk descends into subtrees rather than stopping at top-level
            // entries.
            treeWalk.setRecursive(true);
            revWalk = new RevWalk(objectReader);

            GitCommitReporter collector = new GitCommitReporter(treeWalk, revWalk);
            runTranslation(repo.getContext(), MAX_LOG_ENTRIES, collector);
        } finally {
            if (treeWalk != null) {
                Resources.closeQuietly(treeWalk);
            }
            if (revWalk != null) {
                Resources.closeQuietly(revWalk);
            }
            if (objectReader != null) {
                objectReader.close();
            }
            repo.close();
        }
    }

    @SneakyThrows
    private void runTranslation(@NotNull GitSvnRepository gitContext, int limit, PushedRefListener listener) {
        try {
            RepositoryLayout mapping = getConfig().getLayout();
            RootRelativeRefResolver plan = new RootRelativeRefResolver(gitContext, mapping);
            RemoteProvider remoteSource = new RefMapper(mapping);

            RefIndex gitSource = context.getRefIndex(gitContext, null);
            RefIndex svnSource = remoteSource.createRemote(gitContext);

            GraphTranslator run = new GraphTranslator(context.getGitDir(), gitContext, CommitHandler.NONE, plan, Collections.emptyList(), gitSource, svnSource);
            run.walk(limit, listener);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void reportUserConfig() {
        File file = getRepository().getSettings().getUserConfigFile();
        Logger2.getInstance().logFile(file);
    }

    private void reportActiveConfig() {
        File file = getRepository().getSettings().getActiveConfigFile();
        Logger2.getInstance().logFile(file);
    }

    /**
     * Prefers the error report file from the Git-side settings; when those are null it logs that
     * fact and falls back to the repository's own error file.
     */
    private void reportErrors() {
        SvnGitSettings settings = context.getGitConfig();
        File file;
        if (settings != null) {
            file = settings.getErrorReportFile();
        } else {
            Logger2.getInstance().logMessage("Repository options are not available.");
            file = getRepository().getSettings().getErrorFile();
        }

        Logger2.getInstance().logFile(file);
    }

    /**
     * Loads registration settings from the repository info and logs repository-wide values, adding
     * license-specific ones only when a license is active. Any Throwable is logged together with
     * the info file path, which prints as "null" if the failure happens before the path is read.
     */
    private void reportRegistration() {
        File infoFile = null;
        try {
            AbstractRepositoryConfigurator repositoryConfigurator = getRepository();
            RepositoryInfo info = repositoryConfigurator.getSettings();
            infoFile = info.getInfoFile();
            RepositorySettings registration = RepositorySettings.load(repositoryConfigurator.getContext(), info);
            registration.load();

            Logger2.getInstance().logFormatted("Repository id: %s", registration.getRepositoryId());
            Logger2.getInstance().logFormatted("Initial revision: %s", Long.valueOf(registration.getInitialRevision()));
            Logger2.getInstance().logFormatted("Installation time: %s", registration.getInstallationTime());
            String licenseId = registration.getActiveLicenseId();
            Logger2.getInstance().logFormatted("Active license id: %s", licenseId);

            if (licenseId != null) {
                Logger2.getInstance().logFormatted("User name: %s", registration.getUserName(licenseId));
                Logger2.getInstance().logFormatted("Purchase id: %s", registration.getPurchaseId(licenseId));
                Logger2.getInstance().logFormatted("Registration date: %s", registration.getRegistrationDate(licenseId));
                Logger2.getInstance().logFormatted("Expiration date: %s", registration.getExpirationDate(licenseId));
                Logger2.getInstance().logFormatted("Supported versions: %s", registration.getSupportedVersions(licenseId));
                Logger2.getInstance().logFormatted("Supported repository id: %s", registration.getSupportedRepositoryId(licenseId));
            }

            Logger2.getInstance().logFormatted("Registries: %s", registration.getRegistries());
        } catch (Throwable e) {
            Logger2.getInstance().logExceptionFormatted(e, "Failed to read repository info file '%s'", String.valueOf(infoFile));
        }
    }
}
