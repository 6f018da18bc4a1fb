/*
 * Ignores the rule set and always returns empty lists, which cannot be modified, for both
 * attributes and ignores.
 */
package com.miratra.svngitkit.core.internal.properties;

import java.util.Collections;
import java.util.List;

final class EmptyPathAttributeSource implements PathAttributeSource {
    @Override
    public List listAttributes(final PropertyRuleSet autoProperties) {
        return Collections.emptyList();
    }

    @Override
    public List listIgnores(final PropertyRuleSet autoProperties) {
        return Collections.emptyList();
    }
}
