/*
 * Lists a Subversion repository's directories at HEAD breadth-first, reports every visited path to
 * the registered PathVisitor listeners, then calls finish on each. walk opens a session for the
 * URL, walkDirectories drains a queue seeded with the root "", and listSubdirectories supplies the
 * children to enqueue. Expansion stops at MAX_DEPTH segments, and also at directories
 * MIN_DEPTH_FOR_FILE_CHECK or deeper that hold a file.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.hook2.ConflictPolicy;

class RepositoryTreeWalker {

    /**
     * Paths with this many segments are still reported but never listed.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * From this depth on, a directory containing any file is treated as a leaf.
     */
    private static final int MIN_DEPTH_FOR_FILE_CHECK = 4;
    private final List<PathVisitor> listeners = new ArrayList<PathVisitor>();
    /**
     * Holds paths found but not yet reported; the queue is empty again after a completed walk.
     */
    private final Queue<String> pendingPaths = new LinkedList<String>();
    private final ConflictPolicy progressMonitor;

    RepositoryTreeWalker(ConflictPolicy progressMonitor) {
        // A null policy falls back to ConflictPolicy.DEFAULT so that checkCancelled can be called
        // unconditionally.
        this.progressMonitor = progressMonitor == null ? ConflictPolicy.DEFAULT : progressMonitor;
    }

    public void addListener(@NotNull PathVisitor pathVisitor) {
        listeners.add(pathVisitor);
    }

    @SneakyThrows
    public void walk(@NotNull RepositoryLocation url) {
        SVNRepository repository = null;
        try {
            repository = openRepository(url);
            walkDirectories(repository);
            // finish is sent only after the whole tree has been walked; an exception skips it.
            notifyFinished();
        } catch (SVNException ex) {
            throw org.tmatesoft.translator.util.TranslatorException.wrapCause(ex);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    @NotNull
    private SVNRepository openRepository(@NotNull RepositoryLocation url) throws SVNException {
        return SVNRepositoryFactory.create(url.getSvnUrl());
    }

    private void walkDirectories(@NotNull SVNRepository repository) throws SVNException {
        // start from the root directory
        pendingPaths.add("");

        while (!pendingPaths.isEmpty()) {
            // Cancellation is checked once per directory, before it is reported or listed.
            progressMonitor.checkCancelled();

            String path = pendingPaths.remove();
            // Listeners see each path before its depth check, so the reported set includes the
            // depth limit's own level.
            for (PathVisitor listener : listeners) {
                listener.addPath(path);
            }

            if (isDepthExceeded(path)) {
                continue;
            }

            Collection<String> subdirs = listSubdirectories(repository, path);
            pendingPaths.addAll(subdirs);
        }
    }

    @NotNull
    private Collection<String> listSubdirectories(@NotNull SVNRepository repository, @NotNull String path)
            throws SVNException {
        // HEAD's number is negative, which SVNRepository takes as the latest revision.
        long head = SVNRevision.HEAD.getNumber();
        List entries = new ArrayList();
        SVNDirEntry current = repository.getDir(path, head, false, entries);
        // A missing path or a file yields no children.
        if (current == null || current.getKind() != SVNNodeKind.DIR) {
            return Collections.emptyList();
        }

        // Example: a directory at depth four or more that holds a file and a subdirectory is
        // reported, but its subdirectory is never queued.
        if (isDirSkipped(path, entries)) {
            return Collections.emptyList();
        }

        List<String> subdirs = new ArrayList<String>(entries.size());
        for (Object entry1 : entries) {
            SVNDirEntry entry = (SVNDirEntry)entry1;
            if (entry.getKind() == SVNNodeKind.DIR) {
                // Children are joined onto the parent path, so queued paths stay relative to the
                // session URL.
                subdirs.add(PathUtils.join(path, entry.getName()));
            }
        }
        return subdirs;
    }

    private boolean isDepthExceeded(@NotNull String path) {
        return PathUtils.countSegments(path) >= MAX_DEPTH;
    }

    private boolean isDirSkipped(@NotNull String path, @NotNull List<SVNDirEntry> entries) {
        return PathUtils.countSegments(path) >= MIN_DEPTH_FOR_FILE_CHECK && containsFile(entries);
    }

    private boolean containsFile(@NotNull List<SVNDirEntry> entries) {
        for (SVNDirEntry entry : entries) {
            if (entry.getKind() == SVNNodeKind.FILE) {
                return true;
            }
        }
        return false;
    }

    private void notifyFinished() {
        for (PathVisitor listener : listeners) {
            listener.finish();
        }
    }
}
