/*
 * Editor callbacks for one edit of a branch target. A target or root is opened, then directory and
 * file entries are added or opened, changed and closed, with file content arriving as text deltas,
 * and the edit ends with closeEdit or abortEdit. DelegatingEditor depends on each add or open
 * being paired with a later close.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public interface SvnEditor {

    /**
     * The two openTarget overloads differ only by host; BaseEditor resolves both the same way.
     */
    public void openTarget(Branch branch, String host, long revision);

    public void openTarget(Branch branch, long revision);

    public void flush();

    public void skipEntry(Branch branch);

    public void targetRevision(long revision);

    public void openRoot(long revision);

    public void deleteEntry(String path, long revision);

    public void absentDir(String path);

    public void absentFile(String path);

    public void addDir(String path, String copyFromPath, long copyFromRevision);

    public void openDir(String path, long revision);

    public void changeDirProperty(String name, SVNPropertyValue value);

    public void closeDir();

    public void addFile(String path, String copyFromPath, long copyFromRevision);

    public void openFile(String path, long revision);

    public void changeFileProperty(String path, String name, SVNPropertyValue value);

    public void closeFile(String path, String textChecksum);

    public SVNCommitInfo closeEdit();

    public void abortEdit();

    public void applyTextDelta(String path, String baseChecksum);

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow);

    public void textDeltaEnd(String path);

    public void finish();

}
