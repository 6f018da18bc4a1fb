package com.miratra.svngitkit.core.internal.attributes.special;

/**
 * Path filter for a case sensitive match.
 */
class ExactPathPredicate implements PathPredicate {
    final String pattern;
    final AttributesHandler owner;

    /**
     * Constructor.
     * @param owner owning handler
     * @param pattern string to match exactly
     */
    ExactPathPredicate(final AttributesHandler owner, final String pattern) {
        this.owner = owner;
        this.pattern = pattern;
    }

    @Override
    public boolean matches(final String path) {
        return pattern.equals(path);
    }
}
