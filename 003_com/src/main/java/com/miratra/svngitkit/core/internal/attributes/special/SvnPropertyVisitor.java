/*
 * Handler that visitValues runs over the attribute set, passing each attribute backed by a
 * Subversion property to loadProperty. It uses attrName, which holds the folder path, as the
 * prefix for attribute files.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.eol.PropertySink;

import com.miratra.svngitkit.core.internal.ignore.Handler;

import com.miratra.svngitkit.core.internal.ignore.AttrSetting;


class SvnPropertyVisitor implements Handler {
    final String attrName;
    final PropertySink callback;
    final AttributesHandler owner;

    SvnPropertyVisitor(AttributesHandler owner, String attrName, PropertySink callback) {
        this.owner = owner;
        this.attrName = attrName;
        this.callback = callback;
    }

    @Override
    public boolean isFinished() {
        // Mirrors owner.isEnabled() rather than any state of its own.
        return owner.isEnabled();
    }

    @Override
    public void accept(AttrSetting attribute) {
        // Attributes without svn_ or svnc_ are skipped, which keeps toPropertyName from returning
        // null.
        if (!AttributesHandler.isAttributeName(attribute.getKey())) {
            return;
        }

        owner.loadProperty(attribute, attrName, callback);
    }
}
