// Stands in for the org.tmatesoft.svn library: the tree editor a commit is driven through, and that updates drive.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;

/** Its methods declare no checked exception, as the parts' editors and their callers have them; failures are thrown as SVNException all the same. */
public interface ISVNEditor extends ISVNDeltaConsumer {

    void targetRevision(long revision);

    void openRoot(long revision);

    void deleteEntry(String path, long revision);

    void absentDir(String path);

    void absentFile(String path);

    void addDir(String path, String copyFromPath, long copyFromRevision);

    void openDir(String path, long revision);

    void changeDirProperty(String name, SVNPropertyValue value);

    void closeDir();

    void addFile(String path, String copyFromPath, long copyFromRevision);

    void openFile(String path, long revision);

    void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue);

    void closeFile(String path, String textChecksum);

    SVNCommitInfo closeEdit();

    void abortEdit();
}
