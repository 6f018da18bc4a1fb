/*
 * Wraps another SvnEditor and holds back directory opens, file opens, some directory adds and some
 * directory property changes in a queue, while other calls go straight through. A call that must
 * reach the delegate first replays the whole queue in order, so the delegate sees the opens and
 * adds that lead to its path. Closing a directory or file while entries are queued drops the
 * innermost queued open or add instead of forwarding the close, so a subtree in which nothing was
 * forwarded never reaches the delegate. The immediate flag, and the node lookup and state given
 * through the setters, decide which adds and property changes may wait.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class DeferredEditor implements SvnEditor {

    private final SvnEditor delegate;
    /**
     * Every path passed to deleteEntry; it is never cleared and is consulted only when a directory
     * property change might be queued.
     */
    private final Set deletedPaths;
    /**
     * Queued calls in arrival order with the newest at the tail; it works as a stack of open or
     * added nodes, each possibly followed by property changes queued for it.
     */
    private final LinkedList pendingOperations;
    /**
     * When true, addDir and changeDirProperty forward at once, but openDir and openFile still
     * queue.
     */
    private final boolean immediate;

    /**
     * When unset, existsInBase is false, so every plain new directory add can be queued.
     */
    private BranchSpec nodeLookup;
    /**
     * When unset, changeDirProperty always forwards.
     */
    private GitSvnSettings nodeState;

    public DeferredEditor(SvnEditor delegate, boolean immediate) {
        this.delegate = delegate;
        pendingOperations = new LinkedList();
        this.immediate = immediate;
        deletedPaths = new HashSet<String>();
    }

    public void setNodeLookup(BranchSpec nodeLookup) {
        this.nodeLookup = nodeLookup;
    }

    public void setNodeState(GitSvnSettings nodeState) {
        this.nodeState = nodeState;
    }

    /**
     * Both openTarget overloads, flush and skipEntry throw, so callers must not route those calls
     * through this wrapper.
     */
    @Override
    public void openTarget(Branch node, String targetRevision, long targetRevisionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void openTarget(Branch node, long targetRevisionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void skipEntry(Branch node) {
        throw new UnsupportedOperationException();
    }

    /**
     * targetRevision and openRoot pass through without replaying the queue.
     */
    @Override
    public void targetRevision(long revision) {
        delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long revision) {
        delegate.openRoot(revision);
    }

    @Override
    public void deleteEntry(String path, long revision) {
        // Flushing first gives the delegate the parent directories before the delete arrives.
        flushPending();
        // Recorded so later directory property changes can be checked against deleted paths.
        deletedPaths.add(path);
        delegate.deleteEntry(path, revision);
    }

    @Override
    public void absentDir(String path) {
        flushPending();
        delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) {
        flushPending();
        delegate.absentFile(path);
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // A copy, a path nodeLookup already knows, or immediate mode forces the add out at once
        // after any queued parents; only a plain new directory is queued, keeping copyFromRevision
        // for replay.
        if (immediate || copyFromPath != null || existsInBase(path)) {
            flushPending();
            delegate.addDir(path, copyFromPath, copyFromRevision);
        } else {
            pendingOperations.add(new PendingOperation(false, path, copyFromRevision, EditOperation.ADD, copyFromPath, null, null));
        }
    }

    @Override
    public void openDir(String path, long baseRevision) {
        // Always queued, even in immediate mode; the delegate sees it only if a later call flushes
        // before the matching closeDir.
        pendingOperations.add(new PendingOperation(false, path, baseRevision, EditOperation.OPEN, null, null, null));
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        // By precedence this forwards when immediate, when the nearest queued open or add is not
        // an add, when nodeState is unset, or when the last queued path is not under a deleted
        // path and PropertiesManager treats the name as special; getLast runs only after
        // isInsideAddedDir returned true, so the queue is not empty there.
        if (immediate || !isInsideAddedDir() || nodeState == null || !isUnderDeletedPath(((PendingOperation) pendingOperations.getLast()).path) && PropertiesManager.isSpecialFor(name, copyNodeState(nodeState))) {
            flushPending();
            delegate.changeDirProperty(name, value);
        } else {
            // The change is tied to the newest entry's path; e.g. after a queued addDir of "a", a
            // property that is not special is queued as a change on "a".
            final String path = ((PendingOperation) pendingOperations.getLast()).path;
            pendingOperations.add(new PendingOperation(false, path, -1, EditOperation.CHANGE_PROPERTY, null, name, value));
        }
    }

    /**
     * Linear scan over all deleted paths, testing each against the node path with
     * PathUtils.isAncestorPath.
     */
    private boolean isUnderDeletedPath(String nodePath) {
        for (Object o : deletedPaths) {
            if (PathUtils.isAncestorPath(nodePath, (String) o, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void closeDir() {
        // With entries queued, the close cancels the innermost queued open or add; e.g. openDir
        // "a", openDir "a/b", closeDir leaves only the open of "a" queued.
        if (pendingOperations.size() > 0) {
            popPendingEntry();
        } else {
            delegate.closeDir();
        }
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        // File adds are never queued; flushing first sends the parent chain to the delegate.
        flushPending();
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void openFile(String path, long baseRevision) {
        // Queued like openDir, so an opened file with no content or property change never reaches
        // the delegate.
        pendingOperations.add(new PendingOperation(true, path, baseRevision, EditOperation.OPEN, null, null, null));
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        // Flushing sends the queued openFile for this path ahead of the change.
        flushPending();
        delegate.changeFileProperty(path, name, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        // Same pop logic as closeDir, removing the queued openFile when the file was never
        // flushed.
        if (pendingOperations.size() > 0) {
            popPendingEntry();
        } else {
            delegate.closeFile(path, textChecksum);
        }
    }

    @Override
    public SVNCommitInfo closeEdit() {
        // Forwards without replaying the queue, so entries still queued are not sent.
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() {
        flushPending();
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        flushPending();
        delegate.applyTextDelta(path, baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        flushPending();
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) {
        flushPending();
        delegate.textDeltaEnd(path);
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    /**
     * Replays oldest first so parents precede children; the calls go to the delegate directly and
     * are not queued again, and then the queue is emptied.
     */
    private void flushPending() {
        final Iterator iterator = pendingOperations.iterator();
        while (iterator.hasNext()) {
            PendingOperation operation = (PendingOperation) iterator.next();
            operation.replayTo(delegate);
        }
        pendingOperations.clear();
    }

    /**
     * Removes from the tail until it has removed one OPEN or ADD, discarding property changes
     * queued after it; it relies on such an entry being present, since removeLast throws on an
     * empty list.
     */
    private void popPendingEntry() {
        PendingOperation entry;
        do {
            entry = (PendingOperation) pendingOperations.removeLast();
        } while (entry.kind != EditOperation.OPEN && entry.kind != EditOperation.ADD);
    }

    private boolean existsInBase(String path) {
        return nodeLookup != null && nodeLookup.find(path) != null;
    }

    /**
     * The newest OPEN or ADD decides and property changes are skipped; an empty queue gives false.
     */
    private boolean isInsideAddedDir() {
        for (int i = pendingOperations.size() - 1; i >= 0; i--) {
            PendingOperation operation = (PendingOperation) pendingOperations.get(i);
            if (operation.kind == EditOperation.OPEN) {
                // Dir is opened for modification, not added.
                return false;
            } else if (operation.kind == EditOperation.ADD) {
                return true;
            }
        }
        return false;
    }

    /**
     * PropertiesManager.isSpecialFor gets a new GitSvnSettings built from the eol style, mime
     * type, keywords and charset of nodeState with false as the last argument, not nodeState
     * itself.
     */
    private GitSvnSettings copyNodeState(GitSvnSettings nodeState) {
        return new GitSvnSettings(nodeState.getEolStyle(), nodeState.getMimeType(), nodeState.getKeywords(), nodeState.getCharset(), false);
    }
}
