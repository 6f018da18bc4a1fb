/*
 * Asks the server, through an SVNKit status call, for the immediate subdirectories of a set of
 * paths at one revision. As report baton it describes the session root as present and each
 * requested path as empty with immediate depth, so the server's edit adds back their entries. As
 * editor it keeps only addDir calls, turning each into a full path and collecting those within
 * maxDepth; the other edit callbacks do nothing.
 */
package org.tmatesoft.translator.tree;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.history.SvnLocation;
import org.tmatesoft.translator.layout.generator.PathTree;

class StatusReporter implements ISVNEditor, ISVNReporterBaton {

    private final long revision;
    /**
     * The session root path, used to make requested paths relative and reported paths absolute.
     */
    private final PathTree root;
    private final int maxDepth;
    private final Set paths;
    /**
     * Read by ConflictDetector after the status call; sorted and free of repeats.
     */
    final Set collectedPaths = new TreeSet();

    public StatusReporter(SvnLocation location, long revision, Set paths, int maxDepth) {
        this.revision = revision;
        this.paths = paths;
        root = new PathTree(location.getPath());
        this.maxDepth = maxDepth;
    }

    public void report(ISVNReporter reporter) {
        // The root is reported at infinite depth and not empty, so only the requested paths below
        // it get a fresh listing.
        reporter.setPath("", null, revision, SVNDepth.INFINITY, false);
        for (Iterator it = paths.iterator(); it.hasNext();) {
            PathTree path = (PathTree) it.next();
            // Drops the root's segments and the first character of the string form to give a path
            // relative to the session; startEmpty true with IMMEDIATES asks for that path's direct
            // entries.
            reporter.setPath(path.subPath(root.size()).toString().substring(1), null, revision, SVNDepth.IMMEDIATES, true);
        }

        // finishReport must come last; after it the server drives the edit.
        reporter.finishReport();
    }

    @Override
    public void targetRevision(long revision) {
    }

    @Override
    public void openRoot(long revision) {
    }

    @Override
    public void deleteEntry(String path, long revision) {
    }

    @Override
    public void absentDir(String path) {
    }

    @Override
    public void absentFile(String path) {
    }

    @Override
    public void openDir(String path, long revision) {
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // Editor paths are relative to the session root, and root.child turns them into full paths
        // for comparison with maxDepth.
        PathTree newPath = root.child(path);
        if (newPath.size() <= maxDepth)
            collectedPaths.add(newPath);
    }

    @Override
    public void closeDir() {
    }

    /**
     * Files are ignored; only directories are collected.
     */
    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
    }

    @Override
    public void openFile(String path, long revision) {
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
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
    public void closeFile(String path, String textChecksum) {
    }

    @Override
    public SVNCommitInfo closeEdit() {
        return null;
    }

    @Override
    public void abortEdit() {
    }
}
