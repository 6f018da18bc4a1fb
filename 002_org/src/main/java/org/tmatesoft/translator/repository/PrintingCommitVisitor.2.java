package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Implementation of the {@link CommitVisitor} interface that
 * just prints the commit SHA1 to {@code System.out} stream.
 */
final class PrintingCommitVisitor implements CommitVisitor {

	@Override
	public void visit(File gitDir, Date timestamp, RevCommit commit) {
		System.out.println(commit.name());
	}

}
