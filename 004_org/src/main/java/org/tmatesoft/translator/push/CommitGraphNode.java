/*
 * Represents one commit in the push graph: its id, the pushed ref it was translated to, weakly
 * held commit details, a skipped flag, and the paths linking it to its children and parents. Each
 * path lists commits from the child side toward the parent side. A node finds a child as the
 * commit just before itself on a child path, and a parent as the commit just after itself on a
 * parent path. The builder fills the paths through the package-private accessors, then freeze
 * makes both collections read-only.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitGraphNode implements CommitNode {

    @NotNull
    private final CommitId commitId;

    @Nullable
    private PushedRef translation;

    /**
     * Weak reference, so the commit details can be garbage collected once nothing else holds them
     * and getDiffInfo then returns null; setInfo must run before getDiffInfo is called.
     */
    private WeakReference<CommitInfo> infoRef;

    private Set<GraphPath> childPaths;
    private List<GraphPath> parentPaths;

    private boolean skipped;

    public CommitGraphNode(@NotNull CommitId commitId) {
        this.commitId = commitId;

        translation = null;

        childPaths = new LinkedHashSet<GraphPath>();
        parentPaths = new ArrayList<GraphPath>();

        skipped = false;
    }

    @Override
    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    /**
     * A node counts as translated once it carries a pushed ref.
     */
    @Override
    public boolean isTranslated() {
        return translation != null;
    }

    @Override
    @Nullable
    public PushedRef getPushedRef() {
        return translation;
    }

    /**
     * Also called after the graph is built, when a pending commit resolves to a pushed ref;
     * equals, hashCode and toString all depend on the value set here.
     */
    void setTranslation(PushedRef revision) {
        translation = revision;
    }

    @Override
    public CommitInfo getDiffInfo() {
        return infoRef.get();
    }

    void setInfo(CommitInfo info) {
        infoRef = new WeakReference<CommitInfo>(info);
    }

    @Override
    public boolean isSkipped() {
        return skipped;
    }

    void markSkipped() {
        skipped = true;
    }

    Set<GraphPath> getChildPaths() {
        return childPaths;
    }

    @Override
    public Set<CommitEdge> getChildEdges() {
        // The double cast only changes the element type; the returned set is the child-path set
        // itself, so after freeze it is read-only too.
        return (Set<CommitEdge>) (Set<?>) childPaths;
    }

    List<GraphPath> getParentPaths() {
        return parentPaths;
    }

    @Override
    public List<CommitEdge> getParentEdges() {
        return (List<CommitEdge>) (List<?>) parentPaths;
    }

    @Override
    public Set<CommitNode> getChildren() {
        final Set<CommitNode> children = new LinkedHashSet<CommitNode>(getChildEdges().size());
        for (GraphPath childPath : childPaths) {
            // One child per child path; two paths from the same child yield one entry, because the
            // set drops the duplicate node.
            final CommitNode childNode = findPrevious(childPath);
            children.add(childNode);
        }
        return Collections.unmodifiableSet(children);
    }

    /**
     * Scans the path up to this node and returns the commit seen last; throws when this node is
     * first on the path, since no child precedes it there.
     */
    @NotNull
    private CommitNode findPrevious(GraphPath path) {
        CommitNode previous = null;
        for (CommitNode current : path.getCommits()) {
            if (current == this) {
                break;
            }
            previous = current;
        }
        if (previous == null)
            throw new GitKitException2("Failed to find child for commit " + getCommitId() + " on path " + path);
        return previous;
    }

    @Override
    public int getDepth() {
        // Depth counts child paths and height counts parent paths, not a distance in commits.
        return childPaths.size();
    }

    @Override
    public List<CommitNode> getParents() {
        final List<CommitNode> parentNodes = new ArrayList<CommitNode>(parentPaths.size());
        for (GraphPath parentPath : parentPaths) {
            final CommitNode parent = traverse(parentPath);
            if (parent != null) {
                parentNodes.add(parent);
            }
        }
        return Collections.unmodifiableList(parentNodes);
    }

    @Override
    @Nullable
    public CommitNode traverse(CommitEdge path) {
        // The flag flips when this node is met, so the following commit is returned; null when
        // this node is last on the path or not on it.
        boolean next = false;
        for (CommitNode step : path.getCommits()) {
            if (step == this) {
                next = true;
                continue;
            }
            if (next) {
                return step;
            }
        }
        return null;
    }

    @Override
    public int getHeight() {
        return parentPaths.size();
    }

    /**
     * After this, adding to either collection throws UnsupportedOperationException, so every child
     * must add its path before this node is built.
     */
    void freeze() {
        childPaths = Collections.unmodifiableSet(childPaths);
        parentPaths = Collections.unmodifiableList(parentPaths);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitGraphNode that = (CommitGraphNode) o;

        if (!commitId.equals(that.commitId)) return false;
        // Equality ignores skipped, and so does hashCode.
        if (translation != null ? !translation.equals(that.translation) : that.translation != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = commitId.hashCode();
        result = 31 * result + (translation != null ? translation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final String status;
        if (translation != null) {
            status = translation.toString();
        } else if (skipped) {
            status = "skipped";
        } else {
            status = "not pushed";
        }
        return "CommitGraphNode[" + commitId + " " + status + ']';
    }

}
