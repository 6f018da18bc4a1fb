package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;

/** Visitor that prints each commit name to stdout. */
final class PrintingCommitVisitor implements CommitVisitor {

    @Override
    public void visit(File file, Date date, RevCommit commit) {
        // Prints the full hex id; the file and date are ignored.
        System.out.println(commit.name());
    }
}
