/*
 * Describes one tree node as the fetch code handles it: path, kind, copy source, executable and
 * missing flags, two property maps, setters and copy. NULL_ENTRY gives one shared absent node
 * under several names, and PATH_ORDER sorts nodes by path, comparing directories as if they ended
 * in a slash. Most accessors are default methods that call their paired name, so they work only
 * once an implementation overrides one side of each pair; the remaining abstract members must be
 * implemented directly.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

import com.miratra.svngitkit.core.internal.eol.PropertyStore;

public interface TreeNode {

    /**
     * Collections.emptyMap is immutable, so putting into this shared map throws
     * UnsupportedOperationException.
     */
    Map<String, SVNPropertyValue> EMPTY_PROPERTIES = Collections.emptyMap();

    /**
     * Stands for an absent node: kind MISSING, no copy source, empty properties, not executable.
     * Every setter is ignored, and copy returns this same instance because there is no state to
     * duplicate. getPath throws, so code that might get this entry must check isMissing before
     * asking for a path.
     */
    TreeNode NULL_ENTRY = new TreeNode() {
        @Override
        public String getPath() {
            // getName, the default pair of this method, reaches this override too and throws the
            // same way.
            throw new UnsupportedOperationException();
        }

        @Override
        public CommitId getCopyFrom() {
            // getObjectId, getId, getBlob, getCommitId and getContent all reach this override and
            // return null as well.
            return null;
        }

        @Override
        public boolean isExecutable() {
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
            // getSvnProperties reaches this, and getExtraProperties and getWritableProperties
            // reach getPendingProperties below, so writing into any of them throws
            // UnsupportedOperationException.
            return EMPTY_PROPERTIES;
        }

        @NotNull
        @Override
        public Map<String, SVNPropertyValue> getPendingProperties() {
            return EMPTY_PROPERTIES;
        }

        // setPropertyDeltas and setOverrides land on this empty method, just as setName and
        // setObjectId land on the empty setPath and setCopyFrom.
        @Override
        public void setHunks(@NotNull List<PropertyStore> hunks) {
        }

        @Override
        public void setPath(String path) {
        }

        @Override
        public void setExecutable(boolean executable) {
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

    Comparator<TreeNode> PATH_ORDER = new Comparator<TreeNode>() {
        @Override
        public int compare(TreeNode left, TreeNode right) {
            // The same instance, including two NULL_ENTRY references, compares equal before any
            // path is read; a null node sorts before every non-null one.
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
            // The slash suffix settles file-versus-directory order: file a.txt against directory a
            // compares a.txt with a/, and since . sorts before /, the file comes first. Comparing
            // NULL_ENTRY with a different node reaches its getPath and throws.
            final String leftPath = leftKind.isNotDirectory() ? left.getPath() : left.getPath() + '/';
            final String rightPath = rightKind.isNotDirectory() ? right.getPath() : right.getPath() + '/';

            return leftPath.compareTo(rightPath);
        }
    };

    // Most accessors below stand under two names, the one FileNode implements and the one
    // TreeEntry and the callers use; an implementation overrides one name of each pair.

    default String getPath() {
        return getName();
    }

    default String getName() {
        return getPath();
    }

    @Nullable
    default CommitId getCopyFrom() {
        return getObjectId();
    }

    @Nullable
    default CommitId getObjectId() {
        return getCopyFrom();
    }

    boolean isExecutable();

    @NotNull NodeKind getKind();

    boolean isMissing();

    @NotNull
    default Map<String, SVNPropertyValue> getProperties() {
        return getSvnProperties();
    }

    @NotNull
    default Map<String, SVNPropertyValue> getSvnProperties() {
        return getProperties();
    }

    default Map<String, SVNPropertyValue> getPendingProperties() {
        return getExtraProperties();
    }

    default Map<String, SVNPropertyValue> getExtraProperties() {
        return getPendingProperties();
    }

    default void setHunks(@NotNull List<PropertyStore> hunks) {
        setPropertyDeltas(hunks);
    }

    default void setPropertyDeltas(@NotNull List<PropertyStore> deltas) {
        setHunks(deltas);
    }

    default void setOverrides(@NotNull List<PropertyStore> overrides) {
        setPropertyDeltas(overrides);
    }

    default void setPath(String path) {
        setName(path);
    }

    default void setName(String name) {
        setPath(name);
    }

    void setExecutable(boolean executable);

    void setKind(NodeKind kind);

    default void setCopyFrom(@Nullable CommitId pegRevision) {
        setObjectId(pegRevision);
    }

    default void setObjectId(@Nullable CommitId objectId) {
        setCopyFrom(objectId);
    }

    void setProperty(@NotNull String name, @Nullable SVNPropertyValue value);

    TreeNode copy();

    // More names of the same node state, as its callers use them.

    /**
     * The absent node under the names its callers use.
     */
    TreeNode ABSENT = NULL_ENTRY;
    TreeNode EMPTY = NULL_ENTRY;
    TreeNode DELETED = NULL_ENTRY;
    TreeNode REMOVED = NULL_ENTRY;
    TreeNode DIRECTORY = NULL_ENTRY;

    /**
     * Both aliases are the same PATH_ORDER instance.
     */
    Comparator<TreeNode> COMPARATOR = PATH_ORDER;
    Comparator<TreeNode> NAME_COMPARATOR = PATH_ORDER;

    /**
     * isAbsent, isEmpty, isEnd and isNew all return isMissing unchanged, so each is true for
     * NULL_ENTRY.
     */
    default boolean isAbsent() {
        return isMissing();
    }

    default boolean isEmpty() {
        return isMissing();
    }

    default boolean isEnd() {
        return isMissing();
    }

    default boolean isNew() {
        return isMissing();
    }

    /**
     * These identifiers all resolve through getObjectId, whose default calls getCopyFrom, so they
     * return the same value as getCopyFrom.
     */
    @Nullable
    default CommitId getId() {
        return getObjectId();
    }

    @Nullable
    default CommitId getBlob() {
        return getObjectId();
    }

    @Nullable
    default CommitId getCommitId() {
        return getObjectId();
    }

    /**
     * setBlob and setContent write through setObjectId, so they change the value getCopyFrom
     * returns.
     */
    default void setBlob(@Nullable CommitId blob) {
        setObjectId(blob);
    }

    @Nullable
    default CommitId getContent() {
        return getObjectId();
    }

    default void setContent(@Nullable CommitId content) {
        setObjectId(content);
    }

    /**
     * Returns the same map as getExtraProperties and getPendingProperties; whether it can be
     * written depends on the implementation.
     */
    default Map<String, SVNPropertyValue> getWritableProperties() {
        return getExtraProperties();
    }
}
