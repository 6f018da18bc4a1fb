/*
 * Handler that checkOverwrite runs over the on-disk attributes to read the current raw value of
 * one attribute key, returning it through a one-element array.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.ignore.Handler;

import com.miratra.svngitkit.core.internal.ignore.AttrSetting;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;


class AttributeValueCollector implements Handler {
    final AttrSetting attribute;
    final String[] result;
    final AttributesHandler owner;

    AttributeValueCollector(AttributesHandler owner, AttrSetting attribute, String[] out) {
        this.owner = owner;
        this.attribute = attribute;
        this.result = out;
    }

    @Override
    public boolean isFinished() {
        // Reports the owner's isEnabled result rather than any state of its own.
        return owner.isEnabled();
    }

    @Override
    public void accept(AttrSetting attribute) {
        // Each match overwrites result[0], so the last matching setting visited wins; a null value
        // stores null.
        if (attribute.getKey().equals(this.attribute.getKey())) {
            final AttrValue value = attribute.getValue();
            result[0] = value != null ? value.getRaw() : null;
        }
    }
}
