package com.miratra.svngitkit.core.internal.attributes.special;

/**
 * Name filter for a case sensitive match.
 */
class ExactNamePredicate implements NamePredicate {
    final String name;
    final AttributesHandler owner;

    /**
     * Constructor.
     *
     * @param name name of a property
     */
    ExactNamePredicate(final AttributesHandler owner, final String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public boolean matches(final String name) {
        return this.name.equals(name);
    }
}
