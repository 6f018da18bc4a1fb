/*
 * Lets a NamePredicate written for Subversion property names act as a PathPredicate over attribute
 * names, which applyNamePredicate needs for deleting by property name.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.ignore.IgnoreException;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;

/**
 * Matches Git attribute names by their decoded Subversion property names.
 */
class DecodedNameFilter implements PathPredicate {
    final NamePredicate nameFilter;
    final AttributesHandler owner;

    DecodedNameFilter(final AttributesHandler owner, final NamePredicate nameFilter) {
        this.owner = owner;
        this.nameFilter = nameFilter;
    }

    @Override
    public boolean matches(final String path) {
        // Names without svn_ or svnc_ are rejected first, so toPropertyName never hands the
        // predicate a null.
        if (!AttributesHandler.isAttributeName(path)) {
            return false;
        }

        try {
            return nameFilter.matches(AttributesHandler.toPropertyName(path));
        } catch (final PatternException e) {
            Log.get().error(e.getMessage(), e);
            return false;
        } catch (final IgnoreException e) {
            Log.get().error(e.getMessage(), e);
            return false;
        }
    }
}
