package com.miratra.svngitkit.core.internal.properties;

import java.util.List;

/**
 * Produces ignore entries derived from the given rule set.
 */
public interface IgnoreLister {
    List listIgnores(final PropertyRuleSet ruleSet);
}
