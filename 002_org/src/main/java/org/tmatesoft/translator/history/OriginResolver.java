/*
 * Finds where a branch's history starts in Subversion. checkPegLocation fixes the starting point.
 * That is the given path at the given or latest revision, checked to be a directory. With no path,
 * it is the first directory named trunk, in any case, directly under url. walkHistory then replays
 * history back from that point with a PathTrackingCallback. The callback follows each copy of the
 * directory to its source on a shared stack, and walkHistory returns the deepest origin the replay
 * reached.
 */
package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class OriginResolver extends ForwardingSyncListener {

    private final SVNURL url;
    private final String repositoryPath;
    private final long revision;

    /**
     * With no path given, checkPegLocation looks for trunk instead.
     */
    public OriginResolver(SVNURL url) {
        this(url, null, -1);
    }

    public OriginResolver(SVNURL url, String path, long revision) {
        this.url = url;
        this.repositoryPath = path;
        this.revision = revision;
    }

    private SVNURL getUrl() {
        return url;
    }

    /**
     * Calls onFinish before any work and onRevisionEntry with the result. SVNException is wrapped
     * by TranslatorException.wrap, and other failures are rethrown undeclared.
     */
    public BranchOrigin checkPegLocation(RepositoryProvider repositoryProvider) {
        try {
            onFinish();
            checkInterrupted();

            BranchOrigin branchOrigin;
            if (repositoryPath != null) {
                SVNRepository repository = repositoryProvider.openRepository(url);
                try {
                    // A negative revision stands for the latest one.
                    long initialRevision = revision < 0 ? repository.getLatestRevision() : revision;
                    // The session opened at url turns the given path into a path from the
                    // repository root.
                    String repositoryPath = repository.getRepositoryPath(this.repositoryPath);
                    branchOrigin = new BranchOrigin(repositoryPath, initialRevision);
                } catch (SVNException e) {
                    throw TranslatorException.wrap(e);
                } finally {
                    repository.closeSession();
                }

                checkDirectory(branchOrigin, repositoryProvider);
            } else {
                branchOrigin = findTrunk(repositoryProvider);
            }
            if (branchOrigin == null) {
                throw ContextException.of("Path '%s' does not exist in available repository history", url);
            }
            onRevisionEntry(branchOrigin);
            return branchOrigin;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private BranchOrigin findTrunk(RepositoryProvider repositoryProvider) {
        try {
            SVNRepository repository = repositoryProvider.openRepository(getUrl());
            try {
                Collection dirEntries = new ArrayList();
                long revision = repository.getLatestRevision();
                // Lists only the direct children of url at the latest revision. The first
                // directory whose name equals trunk ignoring case wins, keeping its own spelling.
                repository.getDir("", revision, false, dirEntries);
                for (Iterator iterator = dirEntries.iterator(); iterator.hasNext();) {
                    SVNDirEntry dirEntry = (SVNDirEntry) iterator.next();
                    if (SVNNodeKind.DIR == dirEntry.getKind()
                            && dirEntry.getName().equalsIgnoreCase("trunk")) {
                        String path = repository.getRepositoryPath(dirEntry.getName());
                        return new BranchOrigin(path, revision);
                    }
                }
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                repository.closeSession();
            }
            // Reached only when no such directory exists; the session is already closed.
            throw ContextException.of("No 'trunk' location has been found at '%s' URL", url);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void checkDirectory(BranchOrigin branchOrigin, RepositoryProvider repositoryProvider) {
        try {
            SVNRepository repository = repositoryProvider.openRepository(getUrl());
            SVNNodeKind kind;
            try {
                kind = repository.checkPath(branchOrigin.getPathRevision().getPath(), branchOrigin.getRevision());
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } finally {
                repository.closeSession();
            }
            if (kind != SVNNodeKind.DIR) {
                throw ContextException.of("Path '%s' is not a directory at revision %s", branchOrigin.getPathRevision().getPath(), branchOrigin.getRevision());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replays from the root revision toward the fetcher's first revision. The callback stores the
     * last revision it handled in requestedRevision and pushes copy sources on the stack. Origins
     * left on top below that revision were never reached and are popped. For example,
     * /branches/b@100 copied at r50 from /trunk@40 leaves [b@50, trunk@40]; if the last replayed
     * revision is 45, trunk@40 is popped and b@50 is returned. An empty stack makes peek throw
     * EmptyStackException.
     */
    public BranchOrigin walkHistory(HistoryFetcher logFetcher, BranchOrigin rootOrigin) {
        onFlush();
        checkInterrupted();
        final Stack stack = new Stack();
        final long[] requestedRevision = {rootOrigin.getRevision()};
        stack.push(rootOrigin);
        logFetcher.replayRevisions(rootOrigin.getRevision(), logFetcher.getFirstRevision(), -1, new PathTrackingCallback(this, requestedRevision, stack));
            
                        
        while (!stack.isEmpty() && ((BranchOrigin) stack.peek()).getRevision() < requestedRevision[0]) {
            stack.pop();
        }
        onRevisionEntryEnd((BranchOrigin) stack.peek());
        return (BranchOrigin) stack.peek();
    }

    /**
     * True only for paths strictly below anchor: with anchor /trunk, /trunk/a matches but /trunk
     * and /trunk2 do not.
     */
    static boolean isUnderPath(String anchor, String path) {
        return path.startsWith(anchor + "/");
    }

    // Rethrows the exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
