// Stands in for the org.tmatesoft.svn library: a session to a local (file://) repository, whose hooks may be turned off.
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.javahl.JavaHL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

public class FSRepository extends SVNRepository {

    private boolean hooksEnabled = true;

    protected FSRepository(SVNURL location) {
        super(location);
    }

    /** With hooks off, revision property changes and commits go round the repository's hook scripts. */
    public void setHooksEnabled(boolean enabled) {
        this.hooksEnabled = enabled;
    }

    @Override
    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        if (hooksEnabled) {
            super.setRevisionPropertyValue(revision, propertyName, propertyValue);
            return;
        }
        JavaHL.setRevProp(getRepositoryDirectory(), revision, propertyName,
                propertyValue == null ? null : SVNPropertyValue.getPropertyAsString(propertyValue));
    }

    /** With FSCommitter's auto-unlock on, the commit releases the locks it names. */
    @Override
    public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks, SVNProperties revisionProperties, Object mediator)
            throws SVNException {
        return super.getCommitEditor(logMessage, locks, keepLocks && !FSCommitter.isAutoUnlock(), revisionProperties, mediator);
    }

    @Override
    protected File getHooklessRepository() throws SVNException {
        return hooksEnabled ? null : getRepositoryDirectory();
    }

    private File getRepositoryDirectory() throws SVNException {
        return new File(getRepositoryRoot(true).getPath());
    }
}
