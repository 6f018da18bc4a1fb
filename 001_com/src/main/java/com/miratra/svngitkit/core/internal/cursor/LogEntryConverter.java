/*
 * Turns raw SVNKit log entries, pulled one at a time from another EntryIterator, into
 * RevisionEntry objects whose changed paths are relative to a tracked path. Each next call reads
 * one entry, filters and rewrites its changed paths, and maps the author to a PersonIdent through
 * IdentityResolver. It also flags entries that copy from outside the tracked path. A mutable
 * latest-revision value carries across calls and sets the threshold for treating copy sources as
 * internal.
 */
package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.Date;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

class LogEntryConverter implements EntryIterator<RevisionEntry> {

    private final EntryIterator<SVNLogEntry> source;
    private final String path;
    private final RepositoryLocation repositoryUrl;
    private final String emailDomain;
    private final IdentityResolver options;

    private final boolean trackLatest;

    /**
     * Copy sources under path at or above this revision are made relative; older ones are kept as
     * external copies.
     */
    private long latestRevision;
    private boolean revisionReported;

    public LogEntryConverter(final EntryIterator<SVNLogEntry> source, final String path, final long latestRevision, final RepositoryLocation repositoryUrl, final String emailDomain, final IdentityResolver options, boolean trackLatest) {
        this.source = source;
        this.path = path;
        this.latestRevision = latestRevision;
        this.revisionReported = false;
        this.repositoryUrl = repositoryUrl;
        this.emailDomain = emailDomain;
        this.options = options;
        this.trackLatest = trackLatest;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    @SneakyThrows
    public RevisionEntry next() {
        final SVNLogEntry entry = source.next();
        if (entry == null) {
            return null;
        }

        final long revision = entry.getRevision();

        // Finding the latest revision available in the process
        if (latestRevision < entry.getRevision() && !revisionReported && trackLatest) {
            latestRevision = entry.getRevision();
            revisionReported = true;
        }

        final Map<String, SVNLogEntryPath> changedPathsSvn = entry.getChangedPaths();
        final String svnAuthor = entry.getAuthor();
        final Date date = entry.getDate();
        final String message = entry.getMessage();

        if (revision < 0) {
            throw new GitKitException("Invalid log entry received from the server: its revision is set to " + revision);
        }

        // Converting paths
        final ChangedPaths changedPaths = new ChangedPaths();
        boolean externalChanges = false;
        for (String changedPathName : changedPathsSvn.keySet()) {
            final SVNLogEntryPath entryPath = changedPathsSvn.get(changedPathName);

            final String allChangedPathName = PathUtils.stripLeadingSlash(changedPathName);

            final String currentPath;
            // A changed path that isAncestorPath places under path is rewritten with path stripped
            // as prefix; a copied ancestor of path is recorded as the empty root path; unrelated
            // paths are dropped.
            if (PathUtils.isAncestorPath(allChangedPathName, path, false)) {
                currentPath = PathUtils.stripPrefix(path, allChangedPathName);
            } else if (PathUtils.isAncestorPath(path, allChangedPathName, false) && entryPath.getCopyPath() != null) {
                currentPath = "";
            } else {
                continue;
            }

            String copyPath = entryPath.getCopyPath();
            final long copyRevision = entryPath.getCopyRevision();

            boolean keepPath = false;
            if (copyPath != null) {
                copyPath = PathUtils.stripLeadingSlash(copyPath);
                // Example with latestRevision 10 and path trunk: a copy from trunk/x at revision
                // 12 is made relative, while one at revision 5, or one from branches/y, keeps its
                // full path and marks the whole entry as having external changes.
                if (copyRevision >= latestRevision && PathUtils.isAncestorPath(copyPath, path, false)) {
                    copyPath = PathUtils.stripPrefix(path, copyPath);
                } else {
                    keepPath = true;
                    externalChanges = true;
                }
            }

            final ChangedPath changedPath = new ChangedPath(currentPath, revision, copyPath, copyRevision, entryPath.getType(), false);
            changedPath.setExternalCopy(keepPath);
            changedPaths.add(changedPath);
        }

        // Mapping the author
        final Date authorDateFinal = date != null ? date : new Date(0);
        final PersonIdent authorIdent = options.mapIdent(svnAuthor, emailDomain, authorDateFinal);
        final RevisionEntry revisionEntry = new RevisionEntry(
                revision,
                changedPaths,
                authorIdent,
                svnAuthor,
                message,
                repositoryUrl,
                emailDomain
        );

        revisionEntry.setExternalChanges(externalChanges);
        return revisionEntry;
    }
}
