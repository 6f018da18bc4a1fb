/*
 * Collects the text and eol attribute values offered to it while rules are matched against one
 * path. For each key, the first setting offered wins and later ones are ignored.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.Handler;

class AttributeState implements Handler {

    private static final String TEXT = "text";
    private static final String EOL = "eol";

    private AttrValue textMode = null;
    private AttrValue eolMode = null;

    /**
     * The flags record that a key was seen even when its value was null, so a later setting cannot
     * replace it.
     */
    private boolean textSet = false;
    private boolean eolSet = false;

    @Override
    public boolean isFinished() {
        // Never finished, so every setting is offered.
        return false;
    }

    @Override
    public void accept(final AttrSetting attr) {
        final String key = attr.getKey();

        if (!this.textSet && AttributeState.TEXT.equals(key)) {
            this.textSet = true;
            this.textMode = attr.getValue();
        } else if (!this.eolSet && AttributeState.EOL.equals(key)) {
            this.eolSet = true;
            this.eolMode = attr.getValue();
        }

    }

    /**
     * Null when no text setting was offered.
     */
    public AttrValue getTextMode() {
        return this.textMode;
    }

    public AttrValue getEolMode() {
        return this.eolMode;
    }
}
