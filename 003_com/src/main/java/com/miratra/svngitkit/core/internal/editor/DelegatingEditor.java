/*
 * Filters an edit before it reaches a delegate SvnEditor. Each open or add call, and openRoot, is
 * forwarded only when no skip is in progress and isAllowed accepts its path; otherwise it calls
 * startSkipping on the DispatchState. While skipping, property and text delta calls are dropped,
 * and each close calls stopSkipping instead of reaching the delegate, so skips pair with the opens
 * and closes they replace. targetRevision, absentDir, absentFile and abortEdit always go through,
 * while deleteEntry and skipEntry are dropped when rejected but never start a skip.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class DelegatingEditor implements SvnEditor {

    private final SvnEditor delegate;

    /**
     * Starts as DispatchState.DEFAULT and can be replaced by setState; every filtering decision
     * reads it.
     */
    private DispatchState state;

    public DelegatingEditor(SvnEditor editor) {
        this.delegate = editor;
        this.state = DispatchState.DEFAULT;
    }

    public void setState(DispatchState state) {
        this.state = state;
    }

    /**
     * A rejected branch starts a skip just like a rejected directory, so its calls are dropped
     * until a close or flush ends the skip.
     */
    @Override
    public void openTarget(Branch branch, String host, long revision) {
        if (!state.isSkipping() && isAllowed(branch.getName(), false)) {
            delegate.openTarget(branch, host, revision);
        } else {
            state.startSkipping();
        }
    }

    @Override
    public void openTarget(Branch branch, long revision) {
        if (!state.isSkipping() && isAllowed(branch.getName(), false)) {
            delegate.openTarget(branch, revision);
        } else {
            state.startSkipping();
        }
    }

    /**
     * Any skip in progress is stopped first; the delegate's flush is forwarded in every case.
     */
    @Override
    public void flush() {
        if (state.isSkipping()) {
            state.stopSkipping();
        }
        delegate.flush();
    }

    /**
     * Unlike the open calls, a rejected skipEntry is dropped without starting a skip.
     */
    @Override
    public void skipEntry(Branch branch) {
        if (!state.isSkipping() && isAllowed(branch.getName(), false)) {
            delegate.skipEntry(branch);
        }
    }

    @Override
    public void targetRevision(long revision) {
        delegate.targetRevision(revision);
    }

    /**
     * The root is checked as the empty path, with the file flag false.
     */
    @Override
    public void openRoot(long revision) {
        if (!state.isSkipping() && isAllowed("", false)) {
            delegate.openRoot(revision);
        } else {
            state.startSkipping();
        }
    }

    /**
     * A rejected or skipped delete is dropped and leaves the skip state untouched.
     */
    @Override
    public void deleteEntry(String path, long revision) {
        if (!state.isSkipping() && isAllowed(path, false)) {
            delegate.deleteEntry(path, revision);
        }
    }

    /**
     * Absent entries bypass the filter and reach the delegate even while skipping.
     */
    @Override
    public void absentDir(String path) {
        delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) {
        delegate.absentFile(path);
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        if (!state.isSkipping() && isAllowed(path, false)) {
            delegate.addDir(path, copyFromPath, copyFromRevision);
        } else {
            state.startSkipping();
        }
    }

    @Override
    public void openDir(String path, long revision) {
        if (!state.isSkipping() && isAllowed(path, false)) {
            delegate.openDir(path, revision);
        } else {
            state.startSkipping();
        }
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        if (state.isSkipping()) {
            return;
        }
        delegate.changeDirProperty(name, value);
    }

    /**
     * While skipping, the close is used up by stopSkipping and never reaches the delegate, which
     * also never saw the matching open.
     */
    @Override
    public void closeDir() {
        if (state.isSkipping()) {
            state.stopSkipping();
        } else {
            delegate.closeDir();
        }
    }

    /**
     * Only addFile and openFile call isAllowed with the file flag true.
     */
    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        if (!state.isSkipping() && isAllowed(path, true)) {
            delegate.addFile(path, copyFromPath, copyFromRevision);
        } else {
            state.startSkipping();
        }
    }

    @Override
    public void openFile(String path, long revision) {
        if (!state.isSkipping() && isAllowed(path, true)) {
            delegate.openFile(path, revision);
        } else {
            state.startSkipping();
        }
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        if (state.isSkipping()) {
            return;
        }
        delegate.changeFileProperty(path, name, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        if (state.isSkipping()) {
            state.stopSkipping();
        } else {
            delegate.closeFile(path, textChecksum);
        }
    }

    /**
     * A skipped edit is ended locally and yields null instead of the delegate's commit info.
     */
    @Override
    public SVNCommitInfo closeEdit() {
        if (state.isSkipping()) {
            state.stopSkipping();
            return null;
        }
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() {
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        if (state.isSkipping()) {
            return;
        }
        delegate.applyTextDelta(path, baseChecksum);
    }

    /**
     * No stream is returned while skipping, so callers get null.
     */
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        if (state.isSkipping()) {
            return null;
        }
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) {
        if (state.isSkipping()) {
            return;
        }
        delegate.textDeltaEnd(path);
    }

    // Decides whether the given path is passed on to the delegate.
    protected abstract boolean isAllowed(String path, boolean file);

}
