/*
 * Describes one cursor that the walker steps through in parallel with others. For each entry it is
 * prepared and read through getResult; it gives a child cursor for a directory and supplies
 * content for a selected entry. NO_OP is an inert cursor used where one side has no entry, and the
 * default methods at the end forward other names to the core methods.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.filter.BlobContent;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public interface WorkItem {
    /**
     * Its steps do nothing, its reads give TreeNode.EMPTY, BlobContent.EMPTY or null, and isDone
     * is true. getChild, getSibling and skip hand back NO_OP itself, so its whole subtree is
     * inert.
     */
    WorkItem NO_OP = new WorkItem() {
        @Override
        public void update() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void begin() {
        }

        @Override
        public void finish() {
        }

        @Override
        public void prepare() {
        }

        @Override
        @NotNull
        public WorkItem getChild() {
            return this;
        }

        @Override
        @NotNull
        public WorkItem getSibling() {
            return this;
        }

        @Override
        public void setPath(String p) {
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public void setValue(TreeNode p) {
        }

        @Override
        public void commit() {
        }

        @Override
        public void setProperty(String name, SVNPropertyValue value) {
        }

        @NotNull
        @Override
        public TreeNode getResult() {
            return TreeNode.EMPTY;
        }

        @Override
        public CommitId getConflict() {
            return null;
        }

        @Override
        public Comparator<TreeNode> getComparator() {
            return TreeNode.COMPARATOR;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public void reset() {
        }

        @NotNull
        @Override
        public WorkItem skip() {
            return NO_OP;
        }

        @Override
        public BlobContent getContent() {
            return BlobContent.EMPTY;
        }
    };

    void begin();

    /**
     * Frame.advance calls this on every item of a level once no value is left.
     */
    void finish();

    void setValue(TreeNode value);

    void commit();

    void setProperty(String name, SVNPropertyValue value);

    @Nullable
    CommitId getConflict();

    void setPath(String path);

    String getName();

    /**
     * Frame.advance calls this before getResult whenever the item's last value has been consumed.
     */
    void prepare();

    /**
     * TreeWalker.fillFrame calls this and then getResult to seed the checkpoint level.
     */
    void update();

    void stop();

    /**
     * TreeWalker.resolveItem uses this to get the item for the next level when a directory is
     * entered.
     */
    @NotNull
    WorkItem getChild();

    @NotNull
    WorkItem getSibling();

    @NotNull
    TreeNode getResult();

    Comparator<TreeNode> getComparator();

    boolean isDone();

    void reset();

    @NotNull
    WorkItem skip();

    BlobContent getContent();

    // The item's steps under the names GitTreeEditor uses.

    default void seek(String path) {
        // Each alias only forwards, so overriding the target method also changes the alias.
        setPath(path);
    }

    @NotNull
    default TreeNode getEntry() {
        return getResult();
    }

    default void setKind(TreeNode value) {
        setValue(value);
    }

    default void createEntry() {
        commit();
    }

    default void rewind() {
        begin();
    }

    default void next() {
        prepare();
    }

    @Nullable
    default CommitId finishContent() {
        return getConflict();
    }

    default BlobContent getTree() {
        return getContent();
    }

    default void flush() {
        finish();
    }
}
