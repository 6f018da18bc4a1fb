/*
 * Presents one working-tree directory as a NodeEntry, so the tree walk can traverse files on disk.
 * Each instance lists the direct children of root/path, skipping ".git" at the top level. The
 * children are sorted by SvnNode.COMPARATOR and stepped through with next(). enterChild opens a
 * new instance for the current child's directory. A virtual entry stands for the directory itself.
 * Mutators are no-ops and commit ids are null, so the view is read-only.
 */
package com.miratra.svngitkit.core.internal.worktree;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.editor.ContentStream;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class FileTreeWalk implements NodeEntry {

    private final GitContext context;
    private final File root;
    /**
     * WorkTreeNode instances, in comparator order after sortChildren.
     */
    private List children;
    /**
     * Cursor over children. It is recreated on each reset, so iteration restarts from the first
     * child.
     */
    private Iterator childIterator;
    private String path;
    private String name;
    private SvnNode entry;
    /**
     * True while positioned on the directory itself rather than on a child.
     */
    private boolean atVirtualEntry;

    public FileTreeWalk(GitContext context) {
        this(context, "");
    }

    public FileTreeWalk(GitContext context, String path) {
        this.context = context;
        // Repository root. Every path in this walker is relative to it.
        root = context.getRepoLocation().getRoot();
        children = new ArrayList();
        this.path = path;
        // Children are listed eagerly at construction, so the directory must be readable when the
        // walker is created.
        reset();
    }

    @Override
    public void reset() {
        // Each reset clears the list and loads children again, so calling reset twice keeps one
        // copy of every entry.
        File dir = new File(root, path);
        children.clear();
        loadChildren(dir);
        sortChildren();
        childIterator = children.iterator();
        name = null;
        // Before the first next(), the current entry is the directory itself.
        entry = new WorkTreeNode(dir);
        atVirtualEntry = false;
    }

    @Override
    public void walk() {
        // do nothing
    }

    @Override
    public void setNode(SvnNode copy) {
        //do nothing
    }

    @Override
    public void finish() {
        // do nothing
    }

    @Override
    public void setProperty(String key, SVNPropertyValue value) {
        // ignored
    }

    @Override
    public CommitId getCommitId() {
        // Files on disk have no commit, so callers always get null.
        return null;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        // Naming an entry leaves virtual mode.
        atVirtualEntry = false;
    }

    @Override
    public String getName() {
        // In virtual mode the directory reports an empty name, as its own entry within itself.
        if (atVirtualEntry) {
            return "";
        }
        return name;
    }

    @Override
    public void next() {
        atVirtualEntry = false;
        // Once all children are consumed, the entry becomes NULL_NODE instead of throwing.
        entry = childIterator.hasNext() ? ((SvnNode) childIterator.next()) : SvnNode.NULL_NODE;
        name = null;
    }

    @Override
    public void enterVirtual() {
        atVirtualEntry = true;
        // Points the current entry at this walker's own directory.
        entry = new WorkTreeNode(new File(root, path));
    }

    @Override
    public void leave() {
        // ignore
    }

    @Override
    public NodeEntry enterChild() {
        // The child path is built from the current entry's file name. For example, path "src" and
        // entry "main" give a walker over root/src/main.
        return new FileTreeWalk(context, PathUtils.join(path, getEntry().getPath()));
    }

    @Override
    public NodeEntry subtree() {
        // No prebuilt subtree exists, so callers must use enterChild to descend.
        return NULL_ENTRY;
    }

    @Override
    public SvnNode getEntry() {
        if (atVirtualEntry) {
            return new WorkTreeNode(new File(root, path));
        }
        return entry;
    }

    @Override
    public Comparator comparator() {
        return SvnNode.COMPARATOR;
    }

    @Override
    public boolean isPostOrder() {
        // Parents are visited before their children.
        return false;
    }

    @Override
    public void sortChildren() {
        Collections.sort(children, comparator());
    }

    @Override
    public NodeEntry asEntry() {
        return this;
    }

    @SneakyThrows
    @Override
    public ContentStream openContent() {
        try {
            // Opens the current child within this walker's directory;
            // FileNotFoundException is rethrown as GitKitException2.
            return ContentStream.forStream(new BufferedInputStream(new FileInputStream(new File(root, PathUtils.join(path, getEntry().getPath())))));
        } catch (FileNotFoundException e) {
            // Wraps the unchecked GitKitException2 for @SneakyThrows.
            throw GitKitException2.wrap(e);
        }
    }

    private void loadChildren(File dir) {
        for (final File f : FileUtil.listFiles(dir)) {
            // Only the ".git" directly under the repository root is skipped. Nested ".git" entries
            // are listed.
            boolean rootGit = path.length() == 0 && ".git".equals(f.getName());
            if (rootGit) { // ignore .git directory at top-level
                continue;
            }
            final WorkTreeNode node = new WorkTreeNode(f);
            children.add(node);
        }
    }
}
