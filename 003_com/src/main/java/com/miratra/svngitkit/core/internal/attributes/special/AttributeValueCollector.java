package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.internal.attributes.parser.Attribute;
import com.miratra.svngitkit.core.internal.attributes.parser.AttributeVisitor;

/**
 * Records the text of the last visited attribute with the same name into result[0]. A null value
 * leaves null.
 */
class AttributeValueCollector implements AttributeVisitor {
    final Attribute attribute;
    final String[] result;
    final AttributesHandler owner;

    AttributeValueCollector(AttributesHandler owner, Attribute attribute, String[] out) {
        this.owner = owner;
        this.attribute = attribute;
        this.result = out;
    }

    @Override
    public boolean isEnabled() {
        return owner.isEnabled();
    }

    @Override
    public void visit(Attribute attribute) {
        if (attribute.getName().equals(this.attribute.getName())) {
            final AttrValue value = attribute.getValue();
            result[0] = value != null ? value.getText() : null;
        }
    }
}
