/*
 * Gives JGit empty info and global attributes nodes, so no git attributes from those sources
 * apply; each call returns a new node.
 */
package com.miratra.svngitkit.core.cli;

import org.eclipse.jgit.attributes.AttributesNode;
import org.eclipse.jgit.attributes.AttributesNodeProvider;

public class EmptyAttributesNodeProvider implements AttributesNodeProvider {

    @Override
    public AttributesNode getInfoAttributesNode() {
        return new AttributesNode();
    }

    @Override
    public AttributesNode getGlobalAttributesNode() {
        return new AttributesNode();
    }

}
