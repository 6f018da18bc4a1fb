package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Visits the commits of a walked range.
 */
public interface CommitVisitor {
    /**
     * Called once per commit of a walked range.
     */
    void visit(File file, Date date, RevCommit commit);
}
