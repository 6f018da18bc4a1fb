/*
 * Lists the directories directly below a set of target directories at one revision by driving an
 * SVN status request. It acts both as the reporter baton that describes the client state and as
 * the editor that receives the server's answer. Only addDir records anything, and every other
 * editor callback ignores its input. HistoryTraversal reads result after the status call returns.
 */
package org.tmatesoft.translator.tree;

import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.history.SvnLocation;
import org.tmatesoft.translator.history.RepoPath;

class StatusReporterBaton implements ISVNEditor, ISVNReporterBaton {
    private final long revision;
    private final Set<RepoPath> targets;
    /**
     * Holds the repository location path, which turns editor paths into full repository paths and
     * turns targets into report paths.
     */
    private final RepoPath basePath;
    private final int maxDepth;
    
    /**
     * Holds the full paths of added directories no deeper than maxDepth, in sorted order.
     */
    final Set<RepoPath> result;
    
    @Override
    public void abortEdit() {
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // Editor paths are relative to the session location, so they are resolved against basePath
        // before the depth check.
        RepoPath repoPath = basePath.resolve(path);
        if (repoPath.segmentCount() <= maxDepth) {
            result.add(repoPath);
        }
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
    }

    @Override
    public void absentDir(String path) {
    }

    @Override
    public void absentFile(String path) {
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return null;
    }

    @Override
    public void textDeltaEnd(String path) {
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
    }

    @Override
    public void closeDir() {
    }

    @Override
    public void closeFile(String path, String textChecksum) {
    }

    @Override
    public SVNCommitInfo closeEdit() {
        return null;
    }

    @Override
    public void deleteEntry(String path, long revision) {
    }

    @Override
    public void openDir(String path, long revision) {
    }

    @Override
    public void openFile(String path, long revision) {
    }

    @Override
    public void openRoot(long revision) {
    }

    @Override
    public void targetRevision(long revision) {
    }

    
    public StatusReporterBaton(SvnLocation repositoryInfo, long revision, Set<RepoPath> targetPaths, int maxDepth) {
        this.revision = revision;
        this.targets = targetPaths;
        basePath = new RepoPath(repositoryInfo.getPath());
        this.maxDepth = maxDepth;
        result = new TreeSet<RepoPath>();
    }
    
    @Override
    public void report(ISVNReporter reporter) throws SVNException {
        // only report recursive on root; for others (at target paths)
        // request only one level down hierarchy.
        
        reporter.setPath("", null, revision, SVNDepth.INFINITY, false);
        // Each target is reported as empty at IMMEDIATES depth, so the server answers with
        // additions for its direct entries. The base prefix and the leading separator are removed,
        // turning /repo/trunk/a with base /repo into trunk/a.
        for (RepoPath target : targets) {
            reporter.setPath(
                target.subpathFrom(basePath.segmentCount()).toString().substring(1),
                null, revision, SVNDepth.IMMEDIATES, true);
        }
        
        // finishReport must follow the last setPath; the server then drives the editor methods
        // above.
        reporter.finishReport();
    }

}
