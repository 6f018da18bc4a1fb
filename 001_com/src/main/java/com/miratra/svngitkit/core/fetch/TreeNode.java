package com.miratra.svngitkit.core.fetch;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

import com.miratra.svngitkit.core.internal.eol.PropertyProvider;

public interface TreeNode {

    Map<String, SVNPropertyValue> EMPTY_PROPERTIES = Collections.emptyMap();

    /**
     * Stands for an absent node: kind MISSING, no copy source, empty properties, not replaced.
     * Every setter is ignored, and copy returns this same instance because there is no state to
     * duplicate. getPath throws, so code that might get this entry must check isMissing before
     * asking for a path.
     */
    TreeNode NULL_ENTRY = new TreeNode() {
        @Override
        public String getPath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CommitId getCopyFrom() {
            return null;
        }

        @Override
        public boolean isReplaced() {
            return false;
        }

        @NotNull
        @Override
        public NodeKind getKind() {
            return NodeKind.MISSING;
        }

        @Override
        public boolean isMissing() {
            return true;
        }

        @NotNull
        @Override
        public Map<String, SVNPropertyValue> getProperties() {
            return EMPTY_PROPERTIES;
        }

        @NotNull
        @Override
        public Map<String, SVNPropertyValue> getPendingProperties() {
            return EMPTY_PROPERTIES;
        }

        @Override
        public void setHunks(@NotNull List<PropertyProvider> hunks) {
        }

        @Override
        public void setPath(String path) {
        }

        @Override
        public void setReplaced(boolean replaced) {
        }

        @Override
        public void setKind(NodeKind nodeKind) {
        }

        @Override
        public void setCopyFrom(CommitId copyFrom) {
        }

        @Override
        public void setProperty(@NotNull String name, SVNPropertyValue value) {
        }

        @Override
        public TreeNode copy() {
            return this;
        }
    };

    /**
     * Nulls sort before everything else. Directories are compared as path plus '/', which matches
     * git's tree order. For example, file "a.txt" sorts before directory "a", because '.' is below
     * '/'. NULL_ENTRY can only be compared with itself, since any other pairing reaches getPath
     * and throws.
     */
    Comparator<TreeNode> PATH_ORDER = new Comparator<TreeNode>() {
        @Override
        public int compare(TreeNode left, TreeNode right) {
            if (left == right) {
                return 0;
            }
            if (left == null) {
                return -1;
            }
            if (right == null) {
                return 1;
            }

            final NodeKind leftKind = left.getKind();
            final NodeKind rightKind = right.getKind();
            final String leftPath = leftKind.isNotDirectory() ? left.getPath() : left.getPath() + '/';
            final String rightPath = rightKind.isNotDirectory() ? right.getPath() : right.getPath() + '/';

            return leftPath.compareTo(rightPath);
        }
    };

    String getPath();

    @Nullable CommitId getCopyFrom();

    boolean isReplaced();

    @NotNull NodeKind getKind();

    boolean isMissing();

    @NotNull Map<String, SVNPropertyValue> getProperties();

    Map<String, SVNPropertyValue> getPendingProperties();

    void setHunks(@NotNull List<PropertyProvider> hunks);

    void setPath(String path);

    void setReplaced(boolean replaced);

    void setKind(NodeKind kind);

    void setCopyFrom(@Nullable CommitId pegRevision);

    void setProperty(@NotNull String name, @Nullable SVNPropertyValue value);

    TreeNode copy();

}
