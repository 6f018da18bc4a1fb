/*
 * Wraps a JGit commit during the walk and turns it into a CommitGraphNode. initAttributes stores
 * the commit details on the node and gathers the change sources returned by the annotators. build
 * then registers this commit as a child of each parent, attaches paths and freezes the node. A
 * commit with one parent, one child, no translation and only tag refs extends its child's single
 * path. Any other commit ends the incoming paths, merges their blame and starts a fresh path to
 * each parent. Paths reach a parent from its children, so each commit must be built after all of
 * its children.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.merge.Annotator;
import org.tmatesoft.translator.merge.AuthorBlame;
import org.tmatesoft.translator.merge.BlameMerger;

public class CommitGraphNodeBuilder extends RevCommit {

    @NotNull
    private final CommitGraphNode node;
    private @NotNull List<ChangeSource> attributes;
    /**
     * Created lazily and filled by the children's linkParents calls, never by this commit itself.
     */
    private Set<CommitGraphNodeBuilder> childNodes;

    public CommitGraphNodeBuilder(AnyObjectId id) {
        super(id);

        // copy() yields an immutable ObjectId, so the stored id cannot change if the caller reuses
        // a mutable id object.
        final CommitId commitId = CommitId.of(id.copy());
        this.node = new CommitGraphNode(commitId);

        this.attributes = new ArrayList<ChangeSource>();
        this.childNodes = null;
    }

    void initAttributes(List<Annotator> annotators) {
        final CommitInfo info = buildCommitInfo();
        node.setInfo(info);
        for (Annotator annotator : annotators) {
            final ChangeSource source = annotator.annotateLine(info, getParentCount());
            // Annotators that return null add nothing to the attributes.
            if (source != null) {
                attributes.add(source);
            }
        }
    }

    private CommitInfo buildCommitInfo() {
        // A null raw buffer means the commit body is not loaded, so author, committer, message and
        // time could not be read.
        Log.assertNotNull(getRawBuffer(), "Failed to fetch message, author and date for commit " + getCommitId());

        final PersonIdent author = getAuthorIdent();
        final PersonIdent committer = getCommitterIdent();
        final String message = getFullMessage();
        final int commitTime = getCommitTime();
        final CommitId treeId = CommitId.of(getTree().getId());

        return new CommitInfo(
                author,
                committer,
                message,
                commitTime,
                treeId
        );
    }

    public void setTranslation(PushedRef translation) {
        node.setTranslation(translation);
    }

    @NotNull
    Set<CommitGraphNodeBuilder> getChildNodes() {
        if (childNodes == null) {
            childNodes = new LinkedHashSet<CommitGraphNodeBuilder>();
        }
        return childNodes;
    }

    private Set<GraphPath> getChildPaths() {
        return node.getChildPaths();
    }

    private List<GraphPath> getParentPaths() {
        return node.getParentPaths();
    }

    public CommitGraphNode build(RefIndex index, List<Annotator> annotators) {
        linkParents();
        attachPaths(index, annotators);
        node.freeze();
        // The paths have already taken the attributes, so they are dropped; the node returned is
        // the one this builder owns.
        attributes = Collections.emptyList();
        return node;
    }

    private void linkParents() {
        for (int i = 0; i < getParentCount(); i++) {
            ((CommitGraphNodeBuilder) getParent(i)).addChildNode(this);
        }
    }

    private void addChildNode(CommitGraphNodeBuilder node) {
        getChildNodes().add(node);
    }

    private void attachPaths(RefIndex target, List<Annotator> annotators) {
        if (isComplexMerge(target)) {
            connectPaths(annotators, target);
            createChildPaths(target, annotators);
        } else {
            createSinglePath(annotators);
        }
    }

    /**
     * Example: one parent, one child, no translation and only tag refs gives false; a branch ref,
     * a second child or a translation gives true. A tip has no built children yet, so it always
     * counts as complex.
     */
    private boolean isComplexMerge(RefIndex target) {
        if (getParentCount() != 1) {
            return true;
        }

        if (getChildNodes().size() != 1) {
            return true;
        }

        if (isTranslated()) {
            return true;
        }

        for (Ref2 ref : target.getRefsAt(getCommitId())) {
            if (!ref.isTag()) {
                return true;
            }
        }

        return false;
    }

    private void connectPaths(List<Annotator> annotators, RefIndex target) {
        // A tip has no incoming paths, so there is nothing to end or merge.
        if (getChildPaths().isEmpty()) {
            return;
        }

        for (GraphPath path : getChildPaths()) {
            path.addSkipStep(node, attributes, getParentCount(), annotators);
            path.applyAnnotators(annotators);
        }

        // The merger sees all child paths at once. Each result goes back to the path it came from,
        // then the paths are frozen so nothing more is appended.
        final BlameMerger merger = new BlameMerger(target);
        for (AuthorBlame blame : merger.merge(node.getChildEdges())) {
            ((GraphPath) blame.getChange()).applyResult(blame);
        }

        for (GraphPath path : getChildPaths()) {
            path.freeze();
        }
    }

    private void createChildPaths(RefIndex target, List<Annotator> annotators) {
        // A translated commit or a root commit ends the graph, so no path continues past it.
        if (isTranslated()) {
            return;
        }

        if (getParentCount() == 0) {
            return;
        }

        for (int j = 0; j < getParentCount(); j++) {
            final CommitGraphNodeBuilder parent = (CommitGraphNodeBuilder) getParent(j);
            final Set<Ref2> refs = target.getRefsAt(getCommitId());
            // One new path per parent, indexed by parent position; a two-parent merge starts paths
            // 0 and 1 and registers each with its parent.
            final GraphPath path = new GraphPath(j);
            path.addMergeStep(node, attributes, annotators, refs, getParentCount());
            getParentPaths().add(path);
            parent.addPathFromChild(path);
        }
    }

    private void addPathFromChild(GraphPath path) {
        getChildPaths().add(path);
    }

    // A commit with one parent and one child continues the path of its child.
    private void createSinglePath(List<Annotator> annotators) {
        // Takes the only child path; the single child must already be built, or the iterator has
        // no element.
        final GraphPath path = getChildPaths().iterator().next();
        final CommitGraphNodeBuilder parent = (CommitGraphNodeBuilder) getParent(0);
        path.addLinearStep(node, attributes, annotators);
        getParentPaths().add(path);
        parent.addPathFromChild(path);
    }

    /**
     * Marks the edge of translation. Example: an untranslated commit with a translated parent
     * gives true, a root commit gives true, and one whose parents are all untranslated gives
     * false.
     */
    boolean needsTranslation() {
        if (isTranslated()) {
            return false;
        }

        if (getParentCount() == 0) {
            return true;
        }

        for (int i = 0; i < getParentCount(); i++) {
            if (((CommitGraphNodeBuilder) getParent(i)).isTranslated()) {
                return true;
            }
        }

        return false;
    }

    public CommitId getCommitId() {
        return node.getCommitId();
    }

    public boolean isTranslated() {
        return node.isTranslated();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("GsCommitGraphNodeBuilder");
        builder.append("{childNodes={");
        if (childNodes == null) {
            builder.append("null");
        } else {
            for (CommitGraphNodeBuilder childNode : childNodes) {
                builder.append(childNode.getCommitId()).append(", ");
            }
        }
        builder.append("}, attributes=").append(attributes);
        builder.append(", node=").append(node);
        builder.append('}');
        return builder.toString();
    }

}
