/*
 * Walks an SVN repository breadth-first from its root, using the pending queue of root-relative
 * paths. Each dequeued path is first given to every registered RootVisitor in registration order.
 * Then its child directories at HEAD are queued unless the depth limits stop the descent. After
 * the queue drains, each visitor's finish is called once. An SVNException is wrapped in
 * TranslatorException without calling finish, and the session is closed in finally.
 */
package org.tmatesoft.translator.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.TranslatorException;

/** Breadth-first walker for an SVN repository; visits dir nodes and notifies listeners. */
class RepositoryWalker {

    /**
     * A path with this many segments or more is still dispatched, but its children are not listed.
     */
    private static final int DEEP_LIMIT = 8;
    /**
     * From this depth on, a directory that holds any file counts as a leaf and contributes no
     * children.
     */
    private static final int SHALLOW_LIMIT = 4;

    private final List listeners = new ArrayList();
    /**
     * walk does not clear this queue, so paths left by a failed walk stay queued for the next walk
     * call.
     */
    private final Queue pending = new LinkedList();
    private final RepositoryCleaner progress;

    RepositoryWalker(RepositoryCleaner cleaner) {
        // A null cleaner falls back to RepositoryCleaner.DEFAULT, so progress is never null.
        this.progress = cleaner == null ? RepositoryCleaner.DEFAULT : cleaner;
    }

    public void addListener(RootVisitor listener) {
        listeners.add(listener);
    }

    /**
     * SneakyThrows lets the wrapped TranslatorException leave without a throws clause.
     */
    @SneakyThrows
    public void walk(com.miratra.svngitkit.core.fetch.RepositoryLocation location) {
        SVNRepository repository = null;
        try {
            repository = openRepository(location);
            walkTree(repository);
            notifyFinished();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    private SVNRepository openRepository(com.miratra.svngitkit.core.fetch.RepositoryLocation location) throws SVNException {
        return SVNRepositoryFactory.create(location.getSvnUrl());
    }

    private void walkTree(SVNRepository repository) throws SVNException {
        pending.add("");
        while (!pending.isEmpty()) {
            // cleanup runs once per dequeued path, before that path is dispatched.
            progress.cleanup();
            final String path = (String) pending.remove();
            dispatch(path);
            
            if (isTooDeep(path)) {
                continue;
            }

            final Collection collection = listChildDirs(repository, path);
            pending.addAll(collection);
        }
    }

    private Collection listChildDirs(SVNRepository repository, String path) throws SVNException {
        // Lists at HEAD's revision number. getDir fills entries alongside the directory entry it
        // returns.
        final long number = SVNRevision.HEAD.getNumber();
        final List entries = new ArrayList();
        final SVNDirEntry dir = repository.getDir(path, number, false, entries);
        // A null result or a non-directory node yields no children.
        if (dir == null || dir.getKind() != SVNNodeKind.DIR) {
            return Collections.emptyList();
        }

        if (isFileLevel(path, entries)) {
            return Collections.emptyList();
        }

        final List children = new ArrayList(entries.size());
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            final SVNDirEntry entry = (SVNDirEntry) iterator.next();
            if (entry.getKind() == SVNNodeKind.DIR) {
                // Children are joined onto the parent path and only directories are kept, so files
                // never reach the queue.
                children.add(com.miratra.svngitkit.core.internal.PathUtils.join(path, entry.getName()));
            }
        }

        return children;
    }

    private void dispatch(String path) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            RootVisitor listener = (RootVisitor) iterator.next();
            listener.accept(path);
        }
    }

    private boolean isTooDeep(String path) {
        return com.miratra.svngitkit.core.internal.PathUtils.countSegments(path) >= DEEP_LIMIT;
    }

    private boolean isFileLevel(String path, List entries) {
        return com.miratra.svngitkit.core.internal.PathUtils.countSegments(path) >= SHALLOW_LIMIT && containsFile(entries);
    }

    private boolean containsFile(List entries) {
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            SVNDirEntry entry = (SVNDirEntry) iterator.next();
            if (entry.getKind() == SVNNodeKind.FILE) {
                return true;
            }
        }
        return false;
    }

    private void notifyFinished() {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            RootVisitor listener = (RootVisitor) iterator.next();
            listener.finish();
        }
    }

}
