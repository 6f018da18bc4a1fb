/*
 * Configures a Subversion repository for translation the first time. It checks the directory,
 * registers and cleans the state directories, and installs libraries. It then writes a default
 * authors file and builds the translation config with one settings section per Git repository
 * found. DeleteFileAction entries are added for the config directory and the samples directory so
 * they can be rolled back. The minimal revision comes from ConfigureOptions or defaults to -1,
 * meaning none set. The context must be a SvnGitRepository, which getSettings casts to.
 */
package org.tmatesoft.translator.sync2;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ConfigureOptions;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.rollback.DeleteFileAction;
import org.tmatesoft.translator.config.SubgitConfig;
import org.tmatesoft.translator.config.TextNormalizer;
import org.tmatesoft.translator.config.TranslationSettings;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FileOwner;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryInitializer extends RepositoryTask {
    /**
     * Any negative value means no minimal revision; getRevision reports all of them as -1.
     */
    private long revision;
    private RepositoryLocation gitRepository;

    public RepositoryInitializer(SvnGitRepository context) {
        super(context);
        reset();
    }

    public long getRevision() {
        if (revision < 0) {
            return -1;
        }
        return revision;
    }

    public RepositoryInitializer setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public RepositoryLocation getGitRepository() {
        return gitRepository;
    }

    private SvnGitRepository getSettings() {
        return (SvnGitRepository) getContext();
    }

    /**
     * Restores the base defaults and clears the revision; the constructor calls it, so a new task
     * starts with no minimal revision.
     */
    public RepositoryInitializer reset() {
        // Must call the super method: withDefaults is overridden to call reset, so an unqualified
        // call would recurse without end.
        super.withDefaults();
        return setRevision(-1);
    }

    public RepositoryInitializer configureFrom(ConfigureOptions settingsFrom) {
        // Calls super for the same reason as reset: withFlags is overridden to call configureFrom.
        super.withFlags(settingsFrom);
        return setRevision(settingsFrom.getMinimalRevision());
    }

    @Override
    public void execute() throws TranslatorException {
        // Both checks run before any path is registered or written, so a non-repository or an
        // already configured one leaves the disk untouched.
        if (!getSettings().isSvnRepository()) {
            throw FormattedMessageException.create("'%s' is not a Subversion repository.", getDirectory());
        }
        if (getSettings().hasPasswdFile()) {
            throw ContextException.create("The repository at '%s' is already configured.", getDirectory());
        }

        getOptions().addPath(getConfig().getBackupDir());
        getOptions().addPath(getConfig().getStateDir());
        getOptions().addPath(getConfig().getLockDir());
        getOptions().addPath(getConfig().getLibDir());

        getCleaner().run();

        final File gitDir = getConfig().getLibDir();
        final boolean tryUpdate;
        // When enabled, tryUpdate is true only if a LibraryInstallation exists and its update of
        // the library directory succeeds; when disabled it is always true. writeSubgitConfig then
        // uses the library directory as the classpath when true and the logger's class path
        // otherwise.
        if (isEnabled()) {
            final LibraryInstallation jars = LibraryInstallation.of(getLogger());
            tryUpdate = jars != null && jars.tryUpdate(gitDir);
        } else {
            tryUpdate = true;
        }

        final File authorsFile = getConfig().getOutputDir();
        // An existing authors file is kept as is; only a missing one is created, registered with
        // the options and filled with the commented template.
        if (!authorsFile.exists()) {
            getOptions().createFile(authorsFile);
            writeAuthors(authorsFile);
        }

        // checkMinRevision receives -1 when no revision was set; its result is written into every
        // repository section below.
        long minRevision = getSettings().checkMinRevision(getRevision(), getGitRepository());

        // applyGitSettings returns the same object it is given, so globalConfig and
        // translationConfig are one config over the getCacheDir file, loaded before any setting is
        // changed.
        final GitSvnConfig globalConfig = GitSvnConfig.ofCache(getConfig());
        globalConfig.load();
        final GitSvnConfig translationConfig = applyGitSettings(globalConfig, isSharedGroupWritable());
        final List tasks = getSettings().listGitRepositories(getGitRepository(), getCallback(), getCleaner());
        // Each listed GitRepositoryInfo becomes one GIT section named after that repository.
        for (int i = 0, n = tasks.size(); i < n; i++) {
            final GitRepositoryInfo task = (GitRepositoryInfo) tasks.get(i);
            addRepositorySettings(translationConfig, task, minRevision);
        }

        writeSubgitConfig(globalConfig.getConfig(), gitDir, tryUpdate);

        getCleaner().run();

        // Saved only after the second cleaner run, then closed, which releases any lock the config
        // holds.
        translationConfig.save();
        globalConfig.close();

        getOptions().addAction(new DeleteFileAction(translationConfig.getWorkingDir()));

        getConfig().getSpoolDir().mkdirs();

        getSettings().copySamples();
        getOptions().addAction(new DeleteFileAction(getConfig().getSpoolDir()));

        getSettings().clearLicenseStore();
    }

    /**
     * Write errors are logged and ignored, so a failed template write does not stop configuration;
     * the file has already been created and registered by then.
     */
    private void writeAuthors(File authors) {
        final String config = MessageCatalog.getInstance().getSection("authors");
        final String text = TextNormalizer.comment(config);
        try {
            SVNFileUtil.writeToFile(authors, text + "\n", "UTF-8");
        } catch (SVNException e) {
            Log.getInstance().logException(e);
        }
    }

    /**
     * The log directory is the location's lock-directory path and the authors file is its
     * output-dir path, the same file execute fills with the template.
     */
    private GitSvnConfig applyGitSettings(GitSvnConfig translation, boolean isSharedRepository) {
        translation.setShared(isSharedRepository);
        translation.setLogDir(getConfig().getLockDir());
        translation.setAuthorsFile(getConfig().getOutputDir());
        translation.setDefaultDomain(localHostName());
        return translation;
    }

    private void addRepositorySettings(GitSvnConfig translation, GitRepositoryInfo gitRepository, long minRevision) {
        final TranslationSettings currentSettings = translation.toEntry(gitRepository.getName());
        currentSettings.setTranslationRoot(gitRepository.getWorkingPath());
        currentSettings.setRepository(gitRepository.getGitPath());
        currentSettings.setPathEncoding("UTF-8");

        currentSettings.setTrunk(gitRepository.getSvnRoot() + ":" + "refs/heads/master");

        currentSettings.setBranches(gitRepository.getRefPath() + "/" + "*" + ":" + "refs/heads/" + "*");

        currentSettings.setShelves(gitRepository.getBarePath() + "/" + "*" + ":" + "refs/shelves/" + "*");

        currentSettings.setTags(gitRepository.getHooksPath() + "/" + "*" + ":" + "refs/tags/" + "*");

        currentSettings.setMinimalRevision(minRevision);
        currentSettings.setKeepGitCommitTime(false);
    }

    private void writeSubgitConfig(TranslatorConfig config, File classDir, boolean updateClassPath) {
        final SubgitConfig subgitConfig = new SubgitConfig(config);
        subgitConfig.setPidFileNullable(getConfig().getIndexDir());

        subgitConfig.setIdleTimeout(0);

        if (updateClassPath) {
            subgitConfig.setClasspath(classDir);
        } else {
            subgitConfig.setClasspath(getLogger().getClassPath());
        }

        subgitConfig.applyEnvironmentOptions();
    }

    @SneakyThrows
    private boolean isSharedGroupWritable() {
        final boolean isWindows = this.getLogger().getOperatingSystem() == OperatingSystem.WINDOWS;
        if (isWindows) {
            return false;
        }
        final String currentUserName;
        final String currentGroupName;
        final String directoryOwnerName;
        final String directoryGroupName;
        try {
            final FileOwner currentUser = FileUtil.currentOwner();
            currentUserName = currentUser.getName();
            currentGroupName = currentUser.getGroup();

            final FileOwner directoryOwner = FileUtil.fileOwner(this.getDirectory());
            directoryOwnerName = directoryOwner.getName();
            directoryGroupName = directoryOwner.getGroup();

            // For example, root in any group gives false, and user u of group g on a directory
            // owned by v:g gives true.
            final boolean isRoot = "root".equals(currentUserName);
            final boolean isUserConfigurator = java.util.Objects.equals(currentUserName, directoryOwnerName);
            final boolean isGroupConfigurator = java.util.Objects.equals(currentGroupName, directoryGroupName);
            if (isUserConfigurator || isRoot) {
                this.getCallback().logOwnership(false, currentUserName, currentGroupName, directoryOwnerName, directoryGroupName);
                return false;
            }
            if (isGroupConfigurator) {
                this.getCallback().logOwnership(true, currentUserName, currentGroupName, directoryOwnerName, directoryGroupName);
                return true;
            }
        } catch (TranslatorException ex) {
            Log.getInstance().logException(ex);
            return false;
        }
        throw ContextException.create("Unable to configure repository at %s: current user and group (%s:%s) do not match repository owner (%s:%s).\n" +
                        "Either change current user primary group to '%s', or change repository owner user and/or group to %s:%s.",
                ConsolePrinter.quotePath(this.getDirectory().getAbsolutePath()), currentUserName, currentGroupName,
                directoryOwnerName, directoryGroupName,
                directoryGroupName, currentUserName, currentGroupName);
    }

    @Override
    public RepositoryTask withFlags(ConfigureOptions settings) {
        return configureFrom(settings);
    }

    @Override
    public RepositoryTask withDefaults() {
        return reset();
    }
}
