/*
 * Wraps a File as a read-only SvnNode for working-tree walks. Its path is only the file's own
 * name, and its kind is TREE for directories and FILE otherwise. It is never copied or replaced,
 * has no commit id, and reports empty attributes and properties. Every setter ignores its input.
 * snapshot returns the same instance, since there is no state to capture.
 */
package com.miratra.svngitkit.core.internal.worktree;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class WorkTreeNode implements SvnNode {
    private final File file;

    public WorkTreeNode(File file) {
        this.file = file;
    }

    @Override
    public String getPath() {
        // Only the last path segment is returned. Callers join it onto their own directory path.
        return file.getName();
    }

    @Override
    public CommitId getCommitId() {
        return null;
    }

    @Override
    public boolean isCopied() {
        return false;
    }

    @Override
    public EntryType getKind() {
        // Anything that is not a directory, including a path that does not exist, is reported as
        // FILE.
        return file.isDirectory()
               ? EntryType.TREE
               : EntryType.FILE;
    }

    @Override
    public boolean isReplaced() {
        // Being never replaced, a FILE-kind node passes RenameTracker.isRenameCandidate.
        return false;
    }

    @Override
    public Map getAttributes() {
        return EMPTY_MAP;
    }

    @Override
    public Map getProperties() {
        return EMPTY_MAP;
    }

    @Override
    public void setChildren(List children) {
        // not supported
    }

    @Override
    public void setPath(String path) {
        // not supported
    }

    @Override
    public void setCopied(boolean copied) {
        // not supported
    }

    @Override
    public void setKind(EntryType kind) {
        // not supported
    }

    @Override
    public void setCommitId(CommitId id) {
        // not supported
    }

    @Override
    public void setProperty(String key, SVNPropertyValue value) {
        // not supported
    }

    @Override
    public SvnNode snapshot() {
        return this;
    }
}
