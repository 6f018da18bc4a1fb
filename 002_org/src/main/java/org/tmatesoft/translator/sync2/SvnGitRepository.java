package org.tmatesoft.translator.sync2;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.command.HookReportListener;
import org.tmatesoft.translator.command.SyncCallback;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfigFactory;
import org.tmatesoft.translator.hook2.CancelCheck;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.repository.AbstractInstaller;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.HookInstaller;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryCleanupOption;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.repository.TranslationRoot;
import org.tmatesoft.translator.repository.TranslationRoots;
import org.tmatesoft.translator.rollback.DeleteFileAction;
import org.tmatesoft.translator.rollback.LoadAction;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * A Subversion repository configured for translation: the layout of {@link RepositoryLocator}
 * opened on a platform, with the tasks that configure, install and uninstall it.
 */
public class SvnGitRepository extends AbstractRepository {

    static {
        FSRepositoryFactory.setup();
    }

    public static SvnGitRepository openWith(RepositoryLocator locator, PlatformSupport platform) {
        return new SvnGitRepository(locator, platform);
    }

    /**
     * Same as the other overload with the arguments in the other order.
     */
    public static SvnGitRepository openWith(PlatformSupport platform, RepositoryLocator locator) {
        return openWith(locator, platform);
    }

    private SvnGitRepository(RepositoryLocator locator, PlatformSupport platform) {
        super(platform, locator);
    }

    public RepositoryLocator getLocator() {
        return (RepositoryLocator) getSettings();
    }

    public File getRootDir() {
        return getDirectory();
    }

    /**
     * True only when the directory exists and a session to it connects; failures are logged and
     * reported as false.
     */
    public boolean isSvnRepository() {
        File directory = getDirectory();
        if (!directory.isDirectory()) {
            return false;
        }
        try {
            // Only a session that connects counts; an existing directory alone is not enough.
            SVNRepositoryFactory.create(RepositoryLocation.fromFile(directory).getSvnUrl()).testConnection();
            return true;
        } catch (SVNException e) {
            // A missing repository is an expected answer, so only the message is logged; a pattern
            // error is logged in full.
            Log.getInstance().logFormatted("SVN repository does not exist: %s", e.getMessage());
        } catch (PatternException e) {
            Log.getInstance().logException(e);
        }
        return false;
    }

    public boolean isCreated() {
        return isSvnRepository();
    }

    /**
     * Creates the directory and an empty Subversion repository in it when there is none yet; what
     * was created is deleted on rollback.
     */
    public void createIfAbsent(Rollback rollback) throws TranslatorException {
        // A null rollback is allowed and replaced by the default.
        if (rollback == null) {
            rollback = Rollback.DEFAULT;
        }
        File directory = getDirectory();
        if (!directory.exists()) {
            // mkdirs can return false when the directory appeared in the meantime; that case is
            // accepted.
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw ContextException.create("Failed to create directory '%s'.", directory);
            }
            // Only a directory created here is deleted on rollback; one that already existed is
            // never removed.
            rollback.push(new DeleteFileAction(directory));
        }
        // An initialized directory without a working repository is refused rather than
        // overwritten.
        if (isInitialized() && !isSvnRepository()) {
            throw FormattedMessageException.create("'%s' directory already exists and it is not a Subversion repository.", directory);
        }
        if (!isSvnRepository()) {
            createRepository();
        }
    }

    /**
     * Builds an empty repository in a temporary directory and copies it into place.
     */
    @SneakyThrows
    private void createRepository() {
        File tmp = null;
        try {
            // The repository is built in a fresh temporary directory and then copied over the
            // target, which may already exist from above.
            tmp = SVNFileUtil.createTempDirectory(Version.getInstance().getName());
            SVNRepositoryFactory.createLocalRepository(tmp, null, false, true, false, false, false,
                    false, false, true);
            SVNFileUtil.copy(tmp, getDirectory(), false, false);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // tmp stays null when the temporary directory could not be made, so there is nothing
            // to delete; otherwise it is removed on success and failure alike.
            if (tmp != null) {
                SVNFileUtil.deleteAll(tmp, true);
            }
        }
    }

    /**
     * -1 for a minimal revision of 0 or less (no lower bound), else the minimal revision, which
     * must not exceed the latest revision of the repository at url (this repository when null).
     */
    @SneakyThrows
    public long checkMinRevision(long minRevision, RepositoryLocation url) {
        // Zero or a negative value means no lower bound and returns -1 without opening a session.
        if (minRevision <= 0) {
            return -1;
        }
        SVNRepository repository = null;
        try {
            repository = SVNRepositoryFactory.create(resolveUrl(url).getSvnUrl());
            long latest = repository.getLatestRevision();
            // For example, a minimum of 120 with latest revision 100 is refused; a minimum of 100
            // returns 100.
            if (latest < minRevision) {
                throw FormattedMessageException.create("Minimal revision %s exceeds the latest repository revision %s.", minRevision, latest);
            }
            return minRevision;
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // The session is closed even when reading the latest revision fails.
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    private RepositoryLocation resolveUrl(RepositoryLocation url) throws PatternException {
        if (url != null) {
            return url;
        }
        return RepositoryLocation.fromFile(getDirectory());
    }

    /**
     * One Git repository per project root of the Subversion repository: a single root maps to
     * "default" at ".git", several roots to "git/&lt;name&gt;.git" with unique names. The callback
     * is told when detection starts and, even on failure, what was found.
     */
    @SneakyThrows
    public List listGitRepositories(RepositoryLocation url, SyncCallback callback, RepositoryCleaner cleaner) {
        // A null callback is replaced by one that does nothing.
        if (callback == null) {
            callback = SyncCallback.NO_OP;
        }
        callback.finish();
        List<GitRepositoryInfo> repositories = new ArrayList<GitRepositoryInfo>();
        try {
            List roots = TranslationRoots.create(resolveUrl(url), cleaner).getRoots();
            // Exactly one root maps to ".git"; no roots at all take the other branch and give an
            // empty list.
            if (roots.size() == 1) {
                repositories.add(new GitRepositoryInfo(this, "default", ".git", (TranslationRoot) roots.get(0)));
            } else {
                Set<String> names = new HashSet<String>();
                for (Object root : roots) {
                    // Each name is picked against the names already taken and then added, so later
                    // roots get distinct names and distinct "git/<name>.git" paths.
                    String name = TranslationRoots.pickShortName(names, ((TranslationRoot) root).getName());
                    names.add(name);
                    repositories.add(new GitRepositoryInfo(this, name, "git/" + name + ".git", (TranslationRoot) root));
                }
            }
        } finally {
            // In finally, so the callback gets the repositories found so far even when detection
            // throws. It gets an unmodifiable view and cannot change the returned list.
            callback.addFiles(Collections.unmodifiableList(repositories));
        }
        return repositories;
    }

    /**
     * Writes the sample scripts shipped with the program into the samples directory.
     */
    @SneakyThrows
    public void copySamples() {
        File samplesDir = getSettings().getSamplesDir();
        for (String resource : new String[] {MessageCatalog.AUTHORS_SCRIPT_PATH, MessageCatalog.CREDENTIAL_HELPER_SCRIPT_PATH}) {
            // The target keeps only the part after the last '/', e.g. "a/b/c.sh" becomes "c.sh". A
            // name with no '/' is used whole.
            File target = new File(samplesDir, resource.substring(resource.lastIndexOf('/') + 1));
            InputStream in = SvnGitRepository.class.getResourceAsStream(resource);
            if (in == null) {
                throw ContextException.create("Sample script '%s' is missing from the program.", resource);
            }
            try {
                // Existing files are replaced, so running this again writes the current scripts.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                // Closed even when the copy fails.
                in.close();
            }
            // Made executable after the copy, because the copy replaces the file.
            getPlatform().setExecutable(true, target);
        }
    }

    /**
     * Writes the sample scripts again, so an upgrade brings the current ones.
     */
    public void refreshSamples() {
        File samplesDir = getSettings().getSamplesDir();
        // copySamples does not create the directory, so a missing one is skipped instead of
        // failing.
        if (samplesDir.isDirectory()) {
            copySamples();
        }
    }

    /**
     * The authors file named by the configuration must be readable when it exists.
     */
    public void checkAuthorsFile() throws TranslatorException {
        File authorsFile = getSettings().getAuthorsFile();
        // A missing authors file is accepted; only an existing one that is not a readable regular
        // file is refused.
        if (authorsFile.exists() && (!authorsFile.isFile() || !authorsFile.canRead())) {
            throw ContextException.create("Authors file '%s' is not a readable file.", authorsFile);
        }
    }

    /**
     * Makes the Subversion repository writable for every user, as a shared ([core] shared)
     * configuration needs; each location does the same for its Git repository.
     */
    public void cleanupTemporaryFiles() {
        getPlatform().setWritable(true, getDirectory());
    }

    /**
     * Which side the first synchronization goes from: Subversion to Git when a clone target is
     * given, else the side of the first location that has content while the other side is
     * empty. Content on both sides is an error, unless a report run asks for a rebuild.
     */
    public SyncDirection detectSyncDirection(File cloneTarget, long headRevision, boolean rebuild, RepositoryConfig config) throws TranslatorException {
        // A clone target decides the direction before any location is looked at.
        if (cloneTarget != null) {
            return SyncDirection.SVN_TO_GIT;
        }
        for (SyncLocation location : getLocations(config)) {
            // Revision 0 is the empty initial revision, so only a head of 1 or more counts as
            // content.
            boolean svnHasContent = headRevision > 0;
            boolean gitHasContent = hasGitContent(location.getGitDir());
            // The first location with content on either side decides. Locations empty on both
            // sides are passed over.
            if (svnHasContent && gitHasContent) {
                if (rebuild) {
                    return SyncDirection.SVN_TO_GIT;
                }
                throw FormattedMessageException.create(
                        "Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\n" +
                                "Run the following command to rebuild Git repositories from scratch:\n\t%s install --rebuild %s",
                        getDirectory(), location.getGitDir(), Version.getInstance().getScriptName(), getDirectory());
            } else if (svnHasContent) {
                return SyncDirection.SVN_TO_GIT;
            } else if (gitHasContent) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        // With no locations, or all of them empty, Subversion to Git is used.
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * True when the Git repository exists and has at least one branch or tag.
     */
    private static boolean hasGitContent(File gitDir) {
        // A missing directory is reported as empty without opening anything.
        if (gitDir == null || !gitDir.isDirectory()) {
            return false;
        }
        Repository repository = null;
        try {
            // setMustExist makes a directory that is not a Git repository throw rather than be
            // treated as new. That IOException is logged and reported as no content.
            repository = new RepositoryBuilder().setGitDir(gitDir).setMustExist(true).build();
            // Only branches and tags count; other refs do not.
            return !repository.getRefDatabase().getRefsByPrefix("refs/heads/").isEmpty()
                    || !repository.getRefDatabase().getRefsByPrefix("refs/tags/").isEmpty();
        } catch (IOException e) {
            Log.getInstance().logException(e);
            return false;
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Creates the Subversion repository when the directory holds none yet.
     */
    public void initLayout(Rollback rollback) throws TranslatorException {
        createIfAbsent(rollback);
    }

    /**
     * Installs the Subversion hooks of the installed configuration; they are removed again on
     * rollback.
     */
    public void install(Rollback rollback) throws TranslatorException {
        // A null rollback is allowed and replaced by the default.
        if (rollback == null) {
            rollback = Rollback.DEFAULT;
        }
        RepositoryConfig config = getConfigModel();
        HookInstaller hooks = HookInstaller.forSvn(getDirectory(), getPlatform().getOperatingSystem(), config);
        // The command path is resolved against the repository directory.
        ClassPath classPath = ClassPath.resolvePath(getDirectory(), config.getRepoDir().getCommandPath());
        hooks.installSvnCommitHooks(classPath, config.getRepoDir().getArguments(), false, config.isHooksDebug());
        // Pushed only after the hooks are installed, so a failed installation leaves nothing of
        // its own on the rollback.
        rollback.push(new LoadAction(getDirectory(), getPlatform(), config));
    }

    @Override
    public RepositoryTask createTask() {
        return new RepositoryInitializer(this);
    }

    @Override
    public AbstractInstaller createInstaller() {
        return new SynchronizeTask(this);
    }

    @Override
    public AbstractInstaller createImporter() {
        return new InitialSynchronizeTask(this);
    }

    /**
     * Derived from the UUID of the Subversion repository.
     */
    @Override
    @SneakyThrows
    public RepositoryId createRepositoryInfo() {
        try {
            // Trimmed so a trailing newline in the UUID file does not change the id.
            return RepositoryId.fromSeed(SVNFileUtil.readFile(getSettings().getUuidFile()).trim());
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Override
    public SyncQueueFactory createRepositoryHandle() {
        return RepositorySynchronizer.create(this, getConfigModel());
    }

    /**
     * Validates every location of the configuration the user edits and, when asked, writes its
     * configuration again.
     */
    @Override
    protected void onSync(CancelCheck listener) throws TranslatorException {
        RepositoryConfig config = RepositoryConfigFactory.load(getConfigFile());
        for (SyncLocation location : getLocations(config)) {
            location.validateConfig(-1L, false);
            // Asked once per location after that location validated. An invalid configuration
            // throws before anything is written.
            if (listener.check()) {
                cleanupLocation(config, getSettings(), location.getSvnLocation(), null);
            }
        }
    }

    /**
     * Stops the daemon, removes translation from every Git repository and the hooks from the
     * Subversion repository; with cleanupRepo also the files install created.
     */
    @Override
    public void uninstall(boolean cleanupRepo, HookReportListener reportListener, ErrorListener errorListener,
                          RepositoryCleaner cleaner) throws TranslatorException {
        // Null listeners and cleaner are allowed and replaced by the defaults.
        if (reportListener == null) {
            reportListener = HookReportListener.DEFAULT;
        }
        if (errorListener == null) {
            errorListener = ErrorListener.DEFAULT;
        }
        if (cleaner == null) {
            cleaner = RepositoryCleaner.DEFAULT;
        }
        // Refused before any lock is taken or the daemon is contacted.
        if (!isSvnRepository()) {
            throw FormattedMessageException.create("'%s' is not a Subversion repository.", getDirectory());
        }
        boolean modified = false;
        LockHandle lock = null;
        RepositoryConfig config = null;
        try {
            // Without either file, config stays null: no lock is taken, no daemon is stopped, and
            // cleanup runs with a null configuration.
            if (hasDataFile()) {
                config = getConfigModel();
            } else if (hasPasswdFile()) {
                config = RepositoryConfigFactory.load(getConfigFile());
            }
            if (config != null) {
                lock = acquireLock(config.getRepoDir(), errorListener, cleaner);
                if (lock == null) {
                    throw FormattedMessageException.create("Failed to obtain exclusive lock on '%s'.", getDirectory());
                }
                DaemonClient client = new DaemonClient(config.getRepoDir(), getSettings().getRootDir(), getPlatform(), cleaner, "uninstall command");
                // The daemon gets 30 seconds to stop; if it does not, nothing is removed.
                if (!client.shutdown(true, 30 * 1000L, errorListener)) {
                    // Leaves without reporting to the listener; the lock is still released in
                    // finally.
                    return;
                }
            }
            // cleanupRepo selects every cleanup option, otherwise none.
            EnumSet<RepositoryCleanupOption> options = cleanupRepo
                    ? EnumSet.allOf(RepositoryCleanupOption.class)
                    : EnumSet.noneOf(RepositoryCleanupOption.class);
            cleanupRepository(config, options, reportListener);
            // Both run: removing the hooks is a side effect of the first.
            modified |= (uninstallHooks(config) | resetRepositoryState());
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
        // Runs after the lock has been released.
        if (cleanupRepo) {
            modified |= deleteStaleFiles(config);
        }
        // The listener hears "removed" only if some step changed something, else "already
        // removed".
        if (modified) {
            reportListener.subversionRemoved();
        } else {
            reportListener.subversionAlreadyRemoved();
        }
    }

    /**
     * Removes the Subversion hooks; true when they were installed.
     */
    private boolean uninstallHooks(RepositoryConfig config) {
        HookInstaller hooks = HookInstaller.forSvn(getDirectory(), getPlatform().getOperatingSystem(), config);
        // Read before uninstalling, since afterwards the hooks are gone.
        boolean installed = hooks.hasSvnHooks();
        hooks.uninstallSvnHooks();
        return installed;
    }

    /**
     * The directories of this Subversion repository that a commit writes (the shard of the next
     * revision file and of its revision properties, the revisions and revision properties roots),
     * plus the unwritable files of every location's Git repository, which the translation of the
     * commit writes. Checked before a commit is queued (006 twin: SyncContext.getNonWritableSvnFiles).
     */
    public List<File> getSvnUnwritableFiles() throws TranslatorException {
        final List<File> files = new ArrayList<File>();
        final FSFS fsfs = new FSFS(getDirectory());
        long youngest = 0L;
        try {
            // When the youngest revision cannot be read, it is logged and 0 is used for the shard
            // paths below.
            youngest = fsfs.getYoungestRevision();
        } catch (SVNException e) {
            Log.getInstance().logException(e);
        }
        // The parent of the next revision file is the shard directory the commit writes into.
        addIfUnwritable(files, fsfs.getNewRevisionFile(youngest).getParentFile());
        addIfUnwritable(files, fsfs.getNewRevisionPropertiesFile(youngest).getParentFile());
        addIfUnwritable(files, fsfs.getDBRevsDir());
        addIfUnwritable(files, fsfs.getRevisionPropertiesRoot());
        for (SyncLocation location : getLocations(getConfigModel())) {
            location.collectRemovableFiles(files);
        }
        return Collections.unmodifiableList(files);
    }

    /**
     * The unwritable files of every location's Git repository (objects, refs, logs and the svn
     * metadata), checked before a push is translated (006 twin: SyncContext.getNonWritableGitFiles).
     */
    public List<File> getGitUnwritableFiles() throws TranslatorException {
        final List<File> files = new ArrayList<File>();
        for (SyncLocation location : getLocations(getConfigModel())) {
            location.collectRemovableFiles(files);
        }
        return Collections.unmodifiableList(files);
    }

    private static void addIfUnwritable(List<File> files, File location) {
        if (!org.tmatesoft.translator.util.FileUtil.isWritableLocation(location)) {
            files.add(location);
        }
    }
}
