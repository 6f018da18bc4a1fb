/*
 * One node of the path tree that PatchIndex builds, holding a segment name, an optional patch, a
 * parent link and an ordered list of children found by linear name search. getOrAddChild reuses a
 * child with the same name, so sibling names stay unique when children are added only that way.
 * getPath rebuilds a node's path by joining the names of every ancestor up to the root.
 */
package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;

public class PatchNode {

    private final Collection<PatchNode> children;
    private final String name;
    private PatchNode parent;
    private SvnPatch patch;

    public PatchNode(String name) {
        this.name = name;
        this.children = new ArrayList<PatchNode>();
    }

    public String getName() {
        return name;
    }

    public void setPatch(SvnPatch patch) {
        this.patch = patch;
    }

    public void setParent(PatchNode parent) {
        this.parent = parent;
    }

    /**
     * Sets the back link that getPath follows before appending; names are not checked here.
     */
    public void addChild(PatchNode child) {
        child.setParent(this);
        this.children.add(child);
    }

    public PatchNode getOrAddChild(String name) {
        for (PatchNode child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        PatchNode child = new PatchNode(name);
        addChild(child);
        return child;
    }

    public PatchNode findChild(String name) {
        for (PatchNode child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public Collection<PatchNode> getChildren() {
        return children;
    }

    public String getPath() {
        String path = getName();
        PatchNode node = this.parent;
        while (node != null) {
            path = PathUtils.join(node.getName(), path);
            node = node.parent;
        }
        return path;
    }

    public SvnPatch getPatch() {
        return patch;
    }
}
