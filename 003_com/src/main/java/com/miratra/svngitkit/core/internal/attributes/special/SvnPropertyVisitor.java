package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.attributes.parser.Attribute;
import com.miratra.svngitkit.core.internal.attributes.parser.AttributeVisitor;

/**
 * Turns each svn_ or svnc_ attribute that applies to a folder into a property for the collector;
 * all other attributes are ignored.
 */
class SvnPropertyVisitor implements AttributeVisitor {
    final String attrName;
    final PropertyCollector callback;
    final AttributesHandler owner;

    SvnPropertyVisitor(AttributesHandler owner, String attrName, PropertyCollector callback) {
        this.owner = owner;
        this.attrName = attrName;
        this.callback = callback;
    }

    @Override
    public boolean isEnabled() {
        return owner.isEnabled();
    }

    @Override
    public void visit(Attribute attribute) {
        if (!AttributesHandler.isAttributeName(attribute.getName())) {
            return;
        }

        // attrName is the folder path, and it is used as the prefix for locating the separate
        // value files.
        owner.loadProperty(attribute, attrName, callback);
    }
}
