/*
 * Holds a prefix branch name found by MessagePrefixParser and expands it on demand into at most
 * one assignment rated RATING_512, parsed against the layout passed to expand. Equality and hash
 * code depend only on the prefix text, so specs built from equal names act as the same map key or
 * set member.
 */
package org.tmatesoft.translator.merge;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;
import org.tmatesoft.translator.chook.RepositoryLayout;

class PrefixSpec implements ItemSource {
    @NotNull
    private final String prefix;

    PrefixSpec(@NotNull final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public ShelfKind createChanges() {
        return ShelfKind.MESSAGE_PREFIX;
    }

    @Override
    @NotNull
    public List<Assignment> expand(final RepositoryLayout layout) {
        // A prefix that does not parse against this layout gives an empty list rather than null.
        final Assignment assignment = Assignment.parse(this.prefix, Rating.RATING_512, layout);
        if (assignment == null) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList(assignment);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PrefixSpec that = (PrefixSpec) o;

        if (!this.prefix.equals(that.prefix)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.prefix.hashCode();
    }
}
