// Stands in for the org.tmatesoft.svn library: the tree editor a commit is driven through, and that updates drive.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public interface ISVNEditor extends ISVNDeltaConsumer {

    void targetRevision(long revision) throws SVNException;

    void openRoot(long revision) throws SVNException;

    void deleteEntry(String path, long revision) throws SVNException;

    void absentDir(String path) throws SVNException;

    void absentFile(String path) throws SVNException;

    void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openDir(String path, long revision) throws SVNException;

    void changeDirProperty(String name, SVNPropertyValue value) throws SVNException;

    void closeDir() throws SVNException;

    void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openFile(String path, long revision) throws SVNException;

    void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException;

    void closeFile(String path, String textChecksum) throws SVNException;

    SVNCommitInfo closeEdit() throws SVNException;

    void abortEdit() throws SVNException;
}
