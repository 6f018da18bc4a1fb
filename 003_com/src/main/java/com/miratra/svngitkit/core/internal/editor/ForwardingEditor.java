/*
 * Passes every editor call to the SvnEditor given at construction with the same arguments,
 * returning the delegate's own result from closeEdit and textDeltaChunk. Nothing is filtered,
 * reordered or recorded, so a subclass changes behaviour only by overriding single methods. The
 * class mirrors the SvnEditor signatures without declaring that it implements the interface.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class ForwardingEditor {

    /**
     * Final, so every call for the object's lifetime goes to this one editor.
     */
    private final SvnEditor delegate;

    /**
     * The delegate is stored as given; a null one is not rejected here and fails with a
     * NullPointerException on the first call.
     */
    public ForwardingEditor(SvnEditor delegate) {
        this.delegate = delegate;
    }

    public void openTarget(Branch branch, String host, long revision) {
        delegate.openTarget(branch, host, revision);
    }

    public void openTarget(Branch branch, long revision) {
        delegate.openTarget(branch, revision);
    }

    public void flush() {
        delegate.flush();
    }

    public void skipEntry(Branch branch) {
        delegate.skipEntry(branch);
    }

    public void targetRevision(long revision) {
        delegate.targetRevision(revision);
    }

    public void openRoot(long revision) {
        delegate.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        delegate.deleteEntry(path, revision);
    }

    public void absentDir(String path) {
        delegate.absentDir(path);
    }

    public void absentFile(String path) {
        delegate.absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) {
        delegate.openDir(path, revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() {
        delegate.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        delegate.openFile(path, revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        delegate.changeFileProperty(path, name, value);
    }

    public void closeFile(String path, String textChecksum) {
        delegate.closeFile(path, textChecksum);
    }

    /**
     * Whatever the delegate returns, null included, is handed back unchanged.
     */
    public SVNCommitInfo closeEdit() {
        return delegate.closeEdit();
    }

    public void abortEdit() {
        delegate.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) {
        delegate.applyTextDelta(path, baseChecksum);
    }

    /**
     * The stream comes straight from the delegate; this class neither wraps nor closes it.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return delegate.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) {
        delegate.textDeltaEnd(path);
    }

}
