package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Walks the directories of a Subversion repository at its latest revision, breadth first and at
 * most {@link #MAX_DEPTH} levels deep, handing each directory path to a visitor. The trunk,
 * branches, shelves and tags directories are reported but not entered.
 */
class RootWalker {

    /**
     * Depth counts path segments. "a/b/c" has depth 3: it is reported but its children are not
     * listed.
     */
    private static final int MAX_DEPTH = 3;

    private final RepositoryCleaner cleaner;
    private RepositoryLocation repository;

    RootWalker(RepositoryCleaner cleaner) {
        // A null cleaner becomes DEFAULT, which does nothing.
        this.cleaner = cleaner == null ? RepositoryCleaner.DEFAULT : cleaner;
    }

    public void setRepository(RepositoryLocation repository) {
        this.repository = repository;
    }

    @SneakyThrows
    public void visit(RootVisitor visitor) {
        SVNRepository svn = null;
        try {
            svn = SVNRepositoryFactory.create(repository.getSvnUrl());
            // Every listing uses this one revision, so commits made during the walk are not seen.
            long revision = svn.getLatestRevision();
            LinkedList<String> queue = new LinkedList<String>();
            // The empty path stands for the repository root. Its depth is 0.
            queue.add("");
            while (!queue.isEmpty()) {
                // This runs once per listed directory. An exception from it ends the walk, and the
                // session is still closed.
                cleaner.cleanup();
                String path = queue.removeFirst();
                for (String child : listDirectories(svn, path, revision)) {
                    String childPath = path.length() == 0 ? child : path + "/" + child;
                    // Every directory is reported, including layout directories and those at
                    // MAX_DEPTH.
                    visitor.accept(childPath);
                    // Layout names match regardless of case, so "Trunk" is not entered either.
                    if (!isLayoutDirectory(child) && depth(childPath) < MAX_DEPTH) {
                        queue.add(childPath);
                    }
                }
            }
            // finish is called only after a complete walk, never when it ends with an exception.
            visitor.finish();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (svn != null) {
                // The session is closed on every exit, normal or not.
                svn.closeSession();
            }
        }
    }

    private static boolean isLayoutDirectory(String name) {
        return "trunk".equalsIgnoreCase(name) || "branches".equalsIgnoreCase(name)
                || "shelves".equalsIgnoreCase(name) || "tags".equalsIgnoreCase(name);
    }

    private static int depth(String path) {
        return path.length() == 0 ? 0 : path.split("/").length;
    }

    private static List<String> listDirectories(SVNRepository svn, String path, long revision) throws SVNException {
        // With a null collection, SVNKit creates the entry collection and returns it.
        Collection<?> entries = svn.getDir(path, revision, null, (Collection) null);
        List<String> names = new ArrayList<String>();
        for (Object entry : entries) {
            SVNDirEntry dirEntry = (SVNDirEntry) entry;
            // Files and other node kinds are left out.
            if (dirEntry.getKind() == SVNNodeKind.DIR) {
                names.add(dirEntry.getName());
            }
        }
        return names;
    }
}
