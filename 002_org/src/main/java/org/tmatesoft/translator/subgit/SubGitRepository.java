/*
 * Repository operations for a tree described by a SubGitLayout. The factories build the layout and
 * platform, and the create methods return fresh sync, install, import and cleanup helpers bound to
 * this repository. onSync reloads the configuration, validates every sync location and cleans
 * those the listener approves. createRepositoryInfo and initializeRepository open an SVN session,
 * write the repository uuid file only when it is absent and close the session in finally.
 * uninstall takes an exclusive lock, stops the daemon, cleans the repository and deletes the db
 * directory before releasing the lock.
 */
package org.tmatesoft.translator.subgit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.command.HookReportListener;
import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfigFactory;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.hook2.CancelCheck;
import org.tmatesoft.translator.repository.AbstractInstaller;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryCleanupOption;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitRepository extends AbstractRepository {

    /**
     * Canonicalizes dir through SubGitLayout.of and builds a new platform for each call.
     */
    public static SubGitRepository create(File dir) {
        SubGitLayout layout = SubGitLayout.of(dir);
        return of(layout, PlatformSupport.createPlatform());
    }

    public static SubGitRepository of(SubGitLayout layout, PlatformSupport platform) {
        return new SubGitRepository(layout, platform);
    }

    public SubGitRepository(SubGitLayout layout, PlatformSupport platform) {
        super(platform, layout);
    }

    public DirectoryUtil createCleanupTask() {
        return new DirectoryUtil(this);
    }

    @Override
    public SyncQueueFactory createRepositoryHandle() {
        return RepositorySync.create(this, getConfigModel());
    }

    @Override
    protected void onSync(CancelCheck listener) {
        // Reloaded on every call from the layout's config directory, so edits to the files take
        // effect on the next sync.
        RepositoryConfig config = RepositoryConfigFactory.load(SubGitStorage.fromLocation(getLayout()));
        List<SyncLocation> locations = listLocations(config);
        for (SyncLocation repoLocation : locations) {
            // Validation comes before the check, so every location is validated even when none is
            // cleaned.
            repoLocation.validateConfig(-1L, true);
            // The listener is polled once per location, and only locations it approves are
            // cleaned.
            if (listener.check()) {
                cleanupLocation(config, getLayout(), repoLocation.getSvnLocation(), null);
            }
        }
    }

    @Override
    @SneakyThrows
    public RepositoryId createRepositoryInfo() {
        RepositoryConfig config = getRepositoryModel();
        SVNRepository repository = null;
        try {
            repository = openSvnRepository(config);
            // Writes the uuid only if the file is absent, so an existing uuid is never
            // overwritten.
            writeRepositoryUuid(repository);
            String configContents = readConfigContents();
            String root = repository.getRepositoryRoot(true).getPath();
            // Strips the root path from the configured URL path: root /svn with URL path
            // /svn/project/trunk gives /project/trunk; a URL path shorter than the root makes
            // substring throw.
            String path = config.getUrl().getPath().substring(root.length());
            String destPath = config.getFirstLocation().getGitRepositoryRoot().toString();
            // The seed is the config text, the relative path and the Git root joined by
            // semicolons.
            return RepositoryId.fromSeed(configContents + ";" + path + ";" + destPath);
        } catch (SVNException e) {
            throw ContextException.wrap(e);
        } catch (GitKitException2 e) {
            throw ContextException.wrap(e);
        } finally {
            // Null until openSvnRepository succeeds; the session is closed on success and on
            // failure.
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    @Override
    public AbstractInstaller createInstaller() {
        return new SyncCommand(this);
    }

    @Override
    public AbstractInstaller createImporter() {
        return new SvnToGitSync(this);
    }

    @SneakyThrows
    public void initializeRepository(RepositoryConfig config) {
        File uuidFile = getLayout().getUuidFile();
        // Returns without contacting the server when the uuid file already exists.
        if (!uuidFile.isFile()) {
            FileUtil.ensureDirectory(uuidFile.getParentFile());
            SVNRepository repository = null;
            try {
                repository = openSvnRepository(config);
                writeRepositoryUuid(repository);
            } catch (SVNException e) {
                throw ContextException.wrap(e);
            } catch (GitKitException2 e) {
                throw ContextException.wrap(e);
            } finally {
                if (repository != null) {
                    repository.closeSession();
                }
            }
        }
    }

    /**
     * The second argument of getRepositoryUUID makes SVNKit contact the server, and getBytes
     * encodes the uuid in the platform default charset.
     */
    private void writeRepositoryUuid(SVNRepository repository) throws SVNException {
        File uuidFile = getLayout().getUuidFile();
        if (!uuidFile.isFile()) {
            FileUtil.ensureDirectory(uuidFile.getParentFile());
            final String uuid = repository.getRepositoryUUID(true);
            FileUtil.writeBytes(getLayout().getUuidFile(), uuid.getBytes());
        }
    }

    @Override
    public void uninstall(boolean cleanupRepo, HookReportListener reportListener, ErrorListener errorListener, RepositoryCleaner cleaner) throws TranslatorException {
        // Null listeners are replaced with the defaults so the later calls need no null checks.
        if (reportListener == null) {
            reportListener = HookReportListener.DEFAULT;
        }
        if (errorListener == null) {
            errorListener = ErrorListener.DEFAULT;
        }
        // The tree must have a data file or a passwd file, or uninstall stops before taking any
        // lock.
        if (!hasDataFile() && !hasPasswdFile()) {
            throw FormattedMessageException.create("'%s' is not a SubGit configured repository.", getRepositoryDir());
        }
        LockHandle lock = null;
        RepositoryConfig config;
        try {
            // The data file wins: its config model is used, and the config file is loaded only
            // when just the passwd file exists.
            if (hasDataFile()) {
                config = getConfigModel();
            } else if (hasPasswdFile()) {
                config = RepositoryConfigFactory.load(getConfigFile());
            } else {
                config = null;
            }

            if (config != null) {
                lock = acquireLock(config.getRepoDir(), errorListener, cleaner);
                // A null lock is treated as failure rather than waiting.
                if (lock == null) {
                    throw ContextException.fromMessage("Failed to obtain exclusive lock on '%s'.", getRepositoryDir());
                }

                DaemonClient command = new DaemonClient(config.getRepoDir(), getLayout().getRootDir(), getPlatform(), cleaner, "uninstall command");
                // Waits up to 30000 ms, 30 seconds, for the daemon; if shutdown reports false,
                // uninstall returns with nothing cleaned and the finally block still releases the
                // lock.
                if (!command.shutdown(true, 30000L, errorListener)) {
                    return;
                }
            }

            EnumSet<RepositoryCleanupOption> options;
            // Full cleanup uses every RepositoryCleanupOption, otherwise none.
            if (cleanupRepo) {
                options = EnumSet.allOf(RepositoryCleanupOption.class);
            } else {
                options = EnumSet.noneOf(RepositoryCleanupOption.class);
            }
            // Cleanup, state reset and removal of the db directory all run while the lock is held,
            // in that order.
            cleanupRepository(config, options, reportListener);
            resetRepositoryState();
            deleteDirectory(getLayout().getDbDir());
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
        if (cleanupRepo) {
            // Runs after the lock is released, and only when full cleanup was asked for.
            deleteStaleFiles(config);
        }
    }

    @Override
    public RepositoryTask createTask() {
        return createCleanupTask();
    }

}
