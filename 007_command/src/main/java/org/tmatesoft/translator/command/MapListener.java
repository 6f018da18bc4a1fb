package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

/**
 * Results of mapping one repository: a Git ref for a Subversion path, a Subversion location for a
 * Git ref, an author on the other side, or why the repository was skipped.
 */
public interface MapListener {

    void onStart();

    /**
     * file is the repository the result belongs to. Every report method takes it first.
     */
    void reportRef(File file, Ref2 gitRef, String svnPath);

    void reportRevision(File file, RepositoryLocation svnUrl, String reportText);

    /**
     * t says why the repository was skipped.
     */
    void reportSkipped(File file, Throwable t);

    void reportAuthorIdent(File file, String author, String mapping);

    void onFinish();
}
