package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.editor.ContentStream;

import java.util.Comparator;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A cursor over one tree's entries, driven by TreeWalker: reset starts the level, next moves to
 * the next entry (getEntry, getName), enterChild opens the level below the current entry and walk
 * closes the level again. setNode/setName/setProperty/finish let the walk write the merged entry
 * back into trees that are being built.
 */
public interface NodeEntry {
    /**
     * Walks nothing: every level is empty and every change is dropped.
     */
    NodeEntry EMPTY = new NodeEntry() {
        @Override
        public void reset() {
        }

        @Override
        public void walk() {
        }

        @Override
        public void setNode(SvnNode node) {
        }

        @Override
        public void finish() {
        }

        @Override
        public void setProperty(String name, SVNPropertyValue value) {
        }

        @Override
        public CommitId getCommitId() {
            return null;
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public void next() {
        }

        @Override
        public void enterVirtual() {
        }

        @Override
        public void leave() {
        }

        @Override
        public NodeEntry enterChild() {
            // Descending from an empty cursor yields the same instance, so any depth under it
            // stays empty without allocating.
            return this;
        }

        @Override
        public NodeEntry subtree() {
            return this;
        }

        @Override
        public SvnNode getEntry() {
            // Never null, so callers can call getKind or isReplaced on the result without a null
            // check.
            return SvnNode.NULL_NODE;
        }

        @Override
        public Comparator comparator() {
            return SvnNode.COMPARATOR;
        }

        // Matches TreeSource, where isPostOrder is true exactly when the tree is empty.
        @Override
        public boolean isPostOrder() {
            return true;
        }

        @Override
        public void sortChildren() {
        }

        @Override
        public NodeEntry asEntry() {
            return EMPTY;
        }

        @Override
        public ContentStream openContent() {
            return ContentStream.EMPTY;
        }
    };

    /**
     * Same instance as EMPTY, so an identity test against either name holds for both.
     */
    NodeEntry NULL_ENTRY = EMPTY;

    void reset();

    void walk();

    void setNode(SvnNode node);

    void finish();

    void setProperty(String name, SVNPropertyValue value);

    CommitId getCommitId();

    void setName(String name);

    String getName();

    void next();

    void enterVirtual();

    void leave();

    NodeEntry enterChild();

    NodeEntry subtree();

    SvnNode getEntry();

    Comparator comparator();

    boolean isPostOrder();

    void sortChildren();

    NodeEntry asEntry();

    ContentStream openContent();

    // The cursor's steps under the names the property handlers and PropertiesManager use.

    default void setPath(String name) {
        setName(name);
    }

    /**
     * Unlike enterChild(), this only sets the name and opens no level below.
     */
    default void enterChild(String name) {
        setName(name);
    }

    default void moveTo(String name) {
        setName(name);
    }

    default void select(String name) {
        setName(name);
    }

    default SvnNode getNode() {
        return getEntry();
    }

    default void apply() {
        reset();
    }

    default void createNode() {
        finish();
    }

    default void clear() {
        enterVirtual();
    }

    default NodeEntry getRoot() {
        return asEntry();
    }

    default NodeEntry parentEntry() {
        return asEntry();
    }

    default void deleteNode() {
        finish();
    }

    default void flush() {
        sortChildren();
    }

    default void release() {
        walk();
    }
}
