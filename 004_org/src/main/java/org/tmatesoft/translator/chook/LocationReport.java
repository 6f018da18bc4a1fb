/*
 * Logs a diagnostic report for one translation location, section by section. The sections are the
 * recorded failure, recent Subversion log entries, recent Git commits with their changed paths,
 * the user and active configuration files, registration data and the error report file. The
 * Subversion part runs a log query whose entries SvnLogEntryPrinter prints. The Git part opens a
 * repository session, walks the commit graph and hands each commit to GitCommitReporter. Call
 * setFailure before report to include an exception.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.util.Collections;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.GraphTranslator;
import org.tmatesoft.translator.push.RootRelativeRefResolver;
import org.tmatesoft.translator.push.PushedRefListener;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RemoteProvider;
import org.tmatesoft.translator.util.TranslatorException;

public class LocationReport {
   /**
    * Limit passed to both the Subversion log query and the Git walk.
    */
   private static final int LOG_LIMIT = 16;
   private final TranslationLocation sync;
   /**
    * Optional; when it is null, report logs no exception under its banner.
    */
   private Throwable failure;

   public LocationReport(TranslationLocation sync) {
      this.sync = sync;
   }

   public LocationOptions getLocation() {
      return this.sync.getLocation();
   }

   private AbstractRepositoryConfigurator getSession() {
      return this.sync.getContext();
   }

   public Throwable getFailure() {
      return this.failure;
   }

   /**
    * Returns this, so report() can be chained straight after it.
    */
   public LocationReport setFailure(Throwable failure) {
      this.failure = failure;
      return this;
   }

   public void report() {
      Log2.getLogger().info("######### LOCATION STATE REPORT ############");
      Throwable thrown = this.getFailure();
      if (thrown != null) {
         Log2.getLogger().error(thrown);
      }

      Log2.getLogger().info("############## SVN LOG #############");

      // Both log sections catch Throwable and log only its message, so a failing log read does not
      // stop the configuration and registration sections that follow.
      try {
         this.logSvnLog(LOG_LIMIT, new SvnLogEntryPrinter());
      } catch (Throwable e) {
         Log2.getLogger().info("ERROR FETCHING SVN LOG: " + e.getMessage());
      }

      Log2.getLogger().info("############## GIT LOG #############");

      try {
         this.logGitLog();
      } catch (Throwable e) {
         Log2.getLogger().info("ERROR FETCHING GIT LOG: " + e.getMessage());
      }

      Log2.getLogger().info("#########  USER VISIBLE REPOSITORY CONFIG  ############");
      // These file sections have no catch around them, so an exception from a settings lookup or
      // from dumpFile propagates out of report.
      this.reportUserConfig();
      Log2.getLogger().info("#########  ACTIVE REPOSITORY CONFIG  ############");
      this.reportActiveConfig();
      Log2.getLogger().info("#########  REGISTRATION DATA  ############");
      this.reportRegistration();
      Log2.getLogger().info("#########  ERROR REPORT  ############");
      this.reportErrors();
      Log2.getLogger().info("#########  GIT TO SVN FAILURE REPORT END  ############");
   }

   private void logSvnLog(long limit, @NotNull ISVNLogEntryHandler handler) throws TranslatorException {
      String svnUrl = this.getLocation().getLocationId();
      Log2.getLogger().info("Start svn log for location '%s'", svnUrl);
      // The query takes the location id as a path relative to the translation root and starts at
      // HEAD with the given limit. applyDefaults is called after these explicit settings.
      LogQuery query = new LogQuery(this.getSession());
      query.addPath(LogPathType.FROM_TRANSLATION_ROOT, svnUrl);
      query.setLimit(limit);
      query.setStartRevision(SVNRevision.HEAD);
      query.applyDefaults();
      query.run(handler);
   }

   private void logGitLog() {
      // No progress argument is passed. The session is closed in the finally block on every path.
      com.miratra.svngitkit.core.fetch.RepositorySession session = this.sync.openSession(HookOptions.DEFAULT, null);
      ObjectReader reader = null;
      TreeWalk treeWalk = null;
      RevWalk walk = null;

      try {
         // One object reader backs both the tree walk and the rev walk.
         reader = session.getContext().getRepository().newObjectReader();
         treeWalk = new TreeWalk(reader);
         // Recursive mode makes the tree walk step into subtrees, so GitCommitReporter lists file
         // paths and not bare directories.
         treeWalk.setRecursive(true);
         walk = new RevWalk(reader);
         PushedRefListener listener = new GitCommitReporter(treeWalk, walk);
         this.walkGitLog(session.getContext(), LOG_LIMIT, listener);
      } finally {
         // Resources are released in reverse order of creation, with the reader after the walks
         // that use it. Each is null-checked because creation may have failed part way.
         if (treeWalk != null) {
            com.miratra.svngitkit.core.internal.Resources.closeQuietly(treeWalk);
         }

         if (walk != null) {
            com.miratra.svngitkit.core.internal.Resources.closeQuietly(walk);
         }

         if (reader != null) {
            reader.close();
         }

         session.close();
      }

   }

   /**
    * SneakyThrows lets the checked TranslatorException from wrapCause escape without a throws
    * clause. report catches it as a Throwable.
    */
   @SneakyThrows
   private void walkGitLog(@NotNull com.miratra.svngitkit.core.internal.GitSvnRepository session, int limit, PushedRefListener listener) {
      try {
         // The location layout feeds both the ref resolver and the remote ref mapper.
         RepositoryLayout svnPrefixRef = this.getLocation().getLayout();
         RootRelativeRefResolver refResolver = new RootRelativeRefResolver(session, svnPrefixRef);
         RemoteProvider remoteProvider = new RefMapper(svnPrefixRef);
         RefIndex localIndex = this.sync.getRefIndex(session, null);
         RefIndex remoteIndex = remoteProvider.createRemote(session);
         // walk receives the limit and the listener. Here the listener is the GitCommitReporter
         // built in logGitLog.
         GraphTranslator traversal = new GraphTranslator(this.sync.getGitDir(), session, CommitHandler.NONE, refResolver, Collections.emptyList(), localIndex, remoteIndex);
         traversal.walk(limit, listener);
      } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
         throw TranslatorException.wrapCause(e);
      }
   }

   private void reportUserConfig() {
      File userConfig = this.getSession().getSettings().getUserConfigFile();
      Log2.getLogger().dumpFile(userConfig);
   }

   private void reportActiveConfig() {
      File activeConfig = this.getSession().getSettings().getActiveConfigFile();
      Log2.getLogger().dumpFile(activeConfig);
   }

   private void reportErrors() {
      SvnGitSettings config = this.sync.getGitConfig();
      File logFile;
      // The per-repository error report file is preferred. Without repository options, the code
      // logs that fact and falls back to the settings' error file.
      if (config != null) {
         logFile = config.getErrorReportFile();
      } else {
         Log2.getLogger().info("Repository options are not available.");
         logFile = this.getSession().getSettings().getErrorFile();
      }

      Log2.getLogger().dumpFile(logFile);
   }

   private void reportRegistration() {
      // Declared outside the try so the failure message can name the info file. It prints as null
      // if the failure came before the file was resolved.
      File file = null;

      try {
         AbstractRepositoryConfigurator session = this.getSession();
         RepositoryInfo locator = session.getSettings();
         file = locator.getInfoFile();
         RepositorySettings settings = session.loadLicenseConfig();
         settings.reset();
         Log2.getLogger().info("Repository id: %s", settings.getRootUrl());
         Log2.getLogger().info("Initial revision: %s", settings.getLastRevision());
         Log2.getLogger().info("Installation time: %s", settings.getCreatedDate());
         String uuid = settings.getUuid();
         Log2.getLogger().info("Active license id: %s", uuid);
         // Per-license details are looked up by the license id, so they are skipped when no id is
         // recorded.
         if (uuid != null) {
            Log2.getLogger().info("User name: %s", settings.getExtraValue(uuid));
            Log2.getLogger().info("Purchase id: %s", settings.getAltValue(uuid));
            Log2.getLogger().info("Registration date: %s", settings.getDate(uuid));
            Log2.getLogger().info("Expiration date: %s", settings.getPushedDate(uuid));
            Log2.getLogger().info("Supported versions: %s", settings.getProductVersion(uuid));
            Log2.getLogger().info("Supported repository id: %s", settings.getRootUrlFor(uuid));
         }

         Log2.getLogger().info("Registries: %s", settings.getRegisteredRefs());
      } catch (Throwable e) {
         // Any failure while reading registration data is logged and swallowed, so the error
         // report section still runs.
         Log2.getLogger().error(e, "Failed to read repository info file '%s'", String.valueOf(file));
      }

   }
}
