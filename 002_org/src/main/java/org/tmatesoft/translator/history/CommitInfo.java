/*
 * Holds, in final fields, a Git commit together with the Subversion revision number it records and
 * the list of paths changed in that revision.
 */
package org.tmatesoft.translator.history;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitInfo {
    private final List paths;
    private final long revision;
    private final RevCommit commit;

    public CommitInfo(RevCommit commit, long revision, List paths) {
        this.commit = commit;
        this.paths = paths;
        this.revision = revision;
    }

    public long getRevision() {
        return revision;
    }

    public List getPaths() {
        return paths;
    }

    public RevCommit getCommit() {
        return commit;
    }

    /**
     * The changed paths, typed (the 004 layout engine's name).
     */
    @SuppressWarnings("unchecked")
    public List<LogPathEntry> getChanges() {
        // The cast is unchecked, so an element that is not a LogPathEntry fails only when a caller
        // reads it from the returned list, which is the same list object getPaths returns.
        return (List<LogPathEntry>) getPaths();
    }
}
