package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.internal.mapping.attributes.Attribute;
import com.miratra.svngitkit.core.internal.mapping.attributes.AttributeVisitor;

/**
 * Keeps the first text and eol values seen, so the earliest visited attribute wins.
 */
class AttributeState implements AttributeVisitor {

    private static final String TEXT = "text";
    private static final String EOL = "eol";

    private AttrValue textMode = null;
    private AttrValue eolMode = null;

    private boolean textSet = false;
    private boolean eolSet = false;

    @Override
    public boolean accept(final Attribute attr) {
        final String key = attr.name();

        if (!this.textSet && AttributeState.TEXT.equals(key)) {
            this.textSet = true;
            this.textMode = attr.value();
        } else if (!this.eolSet && AttributeState.EOL.equals(key)) {
            this.eolSet = true;
            this.eolMode = attr.value();
        }

        // Always asks to keep visiting.
        return true;
    }

    public AttrValue getTextMode() {
        return this.textMode;
    }

    public AttrValue getEolMode() {
        return this.eolMode;
    }
}
