/*
 * Runs the server log query for one repository location and hands every entry to a caller-supplied
 * SVNKit handler. fetchLog asks for the range directly. If the server reports the path as not
 * found, the fallback looks up, from the repository root, the revision inside the range at which
 * the path was deleted. It then reads the log only up to just before that revision. SVNException
 * failures are rethrown wrapped as GitKitException.
 */
package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SvnConnector;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Request the requested log range from the server
 */
public class LogFetcher {

    private final SvnConnector connector;
    private final RepositoryLocation location;

    public LogFetcher(final @NotNull SvnConnector connector, final @NotNull RepositoryLocation location) {
        this.connector = connector;
        this.location = location;
    }

    /**
     * Each call opens a new repository session through the connector; limit is passed to the
     * server as the maximum number of entries.
     */
    public void fetchLog(
            final long fromRevision,
            final long toRevision,
            final long limit,
            final @NotNull ISVNLogEntryHandler handler) {
        final SVNRepository repo = openRepository(location);

        fetchWithFallback(repo, fromRevision, toRevision, limit, handler);
    }

    @SneakyThrows
    private void fetchWithFallback(
            final @NotNull SVNRepository repository,
            final long fromRevision,
            final long toRevision,
            final long limit,
            final @NotNull ISVNLogEntryHandler handler) {
        // Only FS_NOT_FOUND takes the deletion fallback; any other error, and any error raised
        // inside the fallback, surfaces as GitKitException.
        try {
            invokeLog(repository, fromRevision, toRevision, limit, handler);
        } catch (final SVNException svnException) {
            // The path is missing in the requested range: read the log up to its deletion
            if (isNotFound(svnException)) {
                fetchDeleted(fromRevision, toRevision, limit, handler);
                return;
            }

            throw GitKitException.wrap(svnException);
        }
    }

    private SVNRepository openRepository(final @NotNull RepositoryLocation location) {
        return connector.createRepository(location, true);
    }

    private void fetchDeleted(
            final long fromRevision,
            final long toRevision,
            final long limit,
            final @NotNull ISVNLogEntryHandler handler) throws GitKitException {
        // The root is needed because the deletion search runs against the root location with the
        // tracked path made relative to it.
        final SVNRepository rootRepo = openRepository(location);
        final RepositoryLocation rootUrl = rootLocation(rootRepo);

        final long deletedRevision = findDeletedRevision(rootUrl, location, fromRevision, toRevision);
        // When the deletion revision equals fromRevision, there is no revision before the deletion
        // inside the range, so nothing is fetched.
        // When no deletion is found in the range, the path never existed there, so nothing is fetched.
        if (deletedRevision < 0 || deletedRevision == fromRevision) {
            return;
        }

        final SVNRepository repository = openRepository(location);
        fetchChecked(repository, fromRevision, deletedRevision - 1, limit, handler);
    }

    @SneakyThrows
    private long findDeletedRevision(
            final @NotNull RepositoryLocation rootUrl,
            final @NotNull RepositoryLocation url,
            final long fromRevision,
            final long toRevision) {
        // The search covers fromRevision..toRevision for that relative path; fetchDeleted treats a
        // negative result as no deletion found.
        final String commonRootPath = commonRootPath(rootUrl, url);

        final SVNRepository repository = openRepository(rootUrl);
        try {
            return repository.getDeletedRevision(commonRootPath, fromRevision, toRevision);
        } catch (SVNException e1) {
            throw GitKitException.wrap(e1);
        }
    }

    private static void fetchChecked(
            final @NotNull SVNRepository repository,
            final long fromRevision,
            final long toRevision,
            final long limit,
            final @NotNull ISVNLogEntryHandler handler) throws GitKitException {
        try {
            invokeLog(repository, fromRevision, toRevision, limit, handler);
        } catch (final SVNException svnException) {
            throw GitKitException.wrap(svnException);
        }
    }

    private static void invokeLog(
            final @NotNull SVNRepository repository,
            final long fromRevision,
            final long toRevision,
            final long limit,
            final @NotNull ISVNLogEntryHandler handler) throws SVNException {
        Log.getLogger().debug("Getting log for [" + fromRevision + "," + toRevision + "]; limit=" + limit);
        // The empty target path means the location itself; the two true flags ask SVNKit to report
        // changed paths and to keep strict node history, and entries stream to handler as they
        // arrive.
        repository.log(new String[]{""}, fromRevision, toRevision, true, true, limit, handler);
    }

    private static String commonRootPath(
            final @NotNull RepositoryLocation rootUrl,
            final @NotNull RepositoryLocation url) {
        final String rootPath = rootUrl.getPath();
        final String subPath = url.getPath();

        // Precondition: the location must lie under the repository root, checked by Log.assertTrue
        // before relativizing.
        Log.assertTrue(PathUtils.isAncestorPath(subPath, rootPath, true));
        return PathUtils.relativize(rootPath, subPath);
    }

    @SneakyThrows
    private static RepositoryLocation rootLocation(final @NotNull SVNRepository repository) {
        final SVNURL rootUrl;
        try {
            // Passing true makes SVNKit ask the server for the root instead of using a cached
            // value.
            rootUrl = repository.getRepositoryRoot(true);
        } catch (SVNException e1) {
            throw GitKitException.wrap(e1);
        }
        return RepositoryLocation.fromUrl(rootUrl);
    }

    private static boolean isNotFound(final @NotNull SVNException e) {
        return e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND;
    }
}
