/*
 * Collects rules into two maps that build() hands to EolRules. Attribute rules are keyed by text
 * and eol values, property rules by resolved SVN values, and a later rule with the same key
 * replaces an earlier one.
 */
package com.miratra.svngitkit.core.internal.eol2;

import java.util.HashMap;

class EolRulesBuilder {
	final HashMap<AttributeKey, EolRule> attributeRules = new HashMap<>();
	final HashMap<PropertyKey, EolRule> propertyRules = new HashMap<>();

	public EolRules build() {
		return new EolRules(attributeRules, propertyRules);
	}

	public EolRulesBuilder addAttributeRule(final EolRule rule) {
		attributeRules.put(new AttributeKey(rule.getTextAttribute(), rule.getEolAttribute()), rule);
		return this;
	}

	public EolRulesBuilder addPropertyRule(final EolRule rule) {
		// Fails through Log.require if the rule still holds a fallback value. The map stores the
		// original rule, not this resolved copy.
		final ResolvedEolRule resolvedRule = rule.toResolved();
		propertyRules.put(new PropertyKey(resolvedRule.getSvnEolStyle(), resolvedRule.getSvnMimeType()), rule);
		return this;
	}
}
