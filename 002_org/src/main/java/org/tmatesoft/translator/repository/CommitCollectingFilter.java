/*
 * A JGit walk filter that never drops a commit but hands each in-range one, with its commit time
 * and the file it is tied to, to a visitor.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

class CommitCollectingFilter extends RevFilter {
    private final File file;
    private final CommitVisitor collector;
    final CommitWalker owner;

    CommitCollectingFilter(CommitWalker owner, File file, CommitVisitor collector) {
        this.owner = owner;
        this.file = file;
        this.collector = collector;
    }

    public boolean include(RevWalk walker, RevCommit commit) {
        // Every commit is included; accepted ones are also passed to the collector
        if (commit != null && owner.isInRange(commit)) collector.visit(this.file, new Date((long)commit.getCommitTime() * 1000L), commit);

        return true;
    }

    public boolean requiresCommitBody() {
        return true;
    }

    public RevFilter clone() {
        return this;
    }
}
