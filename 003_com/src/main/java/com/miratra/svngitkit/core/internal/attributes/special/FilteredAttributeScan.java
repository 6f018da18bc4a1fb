/*
 * IgnoreFilter that removeMatching runs over the attribute set for one path prefix; its matches
 * method decides which attribute names count as hits.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.ignore.IgnoreFilter;


class FilteredAttributeScan extends IgnoreFilter {
    final PathPredicate predicate;
    final AttributesHandler owner;

    FilteredAttributeScan(AttributesHandler owner, final String pathPrefix, boolean submoduleMatchExact, final PathPredicate predicate) {
        super(pathPrefix, submoduleMatchExact);
        this.owner = owner;
        this.predicate = predicate;
    }

    @Override
    public boolean matches(String attributeName, boolean forFiles) {
        // File matches are refused while the owner is not enabled; otherwise the predicate alone
        // decides.
        if (forFiles && !owner.isEnabled()) {
            return false;
        }
        return predicate.matches(attributeName);
    }
}
