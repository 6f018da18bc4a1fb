/*
 * Lists attribute entries derived from a rule set of properties.
 */
package com.miratra.svngitkit.core.internal.properties;

import java.util.List;

public interface AttributeLister {
    List listAttributes(final PropertyRuleSet ruleSet);
}
