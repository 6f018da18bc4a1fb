// Stands in for the org.tmatesoft.svn library: an editor that asks a canceller before each call it hands on.
package org.tmatesoft.svn.core.internal.wc;

import java.io.OutputStream;
import java.util.logging.Level;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.io.javahl.JavaHL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public class SVNCancellableEditor implements ISVNEditor {

    private final ISVNEditor delegate;
    private final ISVNCanceller canceller;
    private final ISVNDebugLog log;

    private SVNCancellableEditor(ISVNEditor delegate, ISVNCanceller canceller, ISVNDebugLog log) {
        this.delegate = delegate;
        this.canceller = canceller;
        this.log = log;
    }

    /** The editor itself when there is no canceller, else one that checks it first. */
    public static ISVNEditor newInstance(ISVNEditor editor, ISVNCanceller canceller, ISVNDebugLog log) {
        return canceller == null ? editor : new SVNCancellableEditor(editor, canceller, log);
    }

    /**
     * These editor methods declare no SVNException, unlike SVNKit's, so a cancellation is rethrown
     * through JavaHL.sneaky.
     */
    private void check(String call) {
        if (log != null) {
            log.log(SVNLogType.WC, call, Level.FINEST);
        }
        try {
            canceller.checkCancelled();
        } catch (SVNException e) {
            throw JavaHL.sneaky(e);
        }
    }

    public void targetRevision(long revision) {
        check("targetRevision " + revision);
        delegate.targetRevision(revision);
    }

    public void openRoot(long revision) {
        check("openRoot " + revision);
        delegate.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        check("deleteEntry " + path);
        delegate.deleteEntry(path, revision);
    }

    public void absentDir(String path) {
        check("absentDir " + path);
        delegate.absentDir(path);
    }

    public void absentFile(String path) {
        check("absentFile " + path);
        delegate.absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        check("addDir " + path);
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) {
        check("openDir " + path);
        delegate.openDir(path, revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        check("changeDirProperty " + name);
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() {
        check("closeDir");
        delegate.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        check("addFile " + path);
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        check("openFile " + path);
        delegate.openFile(path, revision);
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        check("changeFileProperty " + path + " " + propertyName);
        delegate.changeFileProperty(path, propertyName, propertyValue);
    }

    public void closeFile(String path, String textChecksum) {
        check("closeFile " + path);
        delegate.closeFile(path, textChecksum);
    }

    public void applyTextDelta(String path, String baseChecksum) {
        check("applyTextDelta " + path);
        delegate.applyTextDelta(path, baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        check("textDeltaChunk " + path);
        return delegate.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) {
        check("textDeltaEnd " + path);
        delegate.textDeltaEnd(path);
    }

    public SVNCommitInfo closeEdit() {
        check("closeEdit");
        return delegate.closeEdit();
    }

    public void abortEdit() {
        if (log != null) {
            log.log(SVNLogType.WC, "abortEdit", Level.FINEST);
        }
        delegate.abortEdit();
    }
}
