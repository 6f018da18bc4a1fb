/*
 * Overlays pattern-based property rules on a node's properties. Rules are applied in insertion
 * order, so a later rule overrides an earlier one for the same name. A null value is stored under
 * the name as it is. PLAIN has no rules. NATIVE_EOL sets the EOL style to native for the pattern
 * "*". Both are shared static instances, and getRules returns the live list, so adding a rule to
 * either changes the result for every user.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyRuleSet implements PropertyProvider {

	public PropertyRuleSet() {
	}

	@NotNull
	public Map<String, SVNPropertyValue> computeProperties(@NotNull GitSvnRepository repository, @NotNull String path, @NotNull TreeNode node) {
		if (rules.size() == 0) {
			// With no rules, the node's own map is returned without a copy. Otherwise the node's
			// properties are first copied into a new map.
			return node.getProperties();
		}

		Map<String, SVNPropertyValue> props = new HashMap<String, SVNPropertyValue>();

		props.putAll(node.getProperties());

		for (PropertyRule rule : rules) {
			if (rule.getPattern().matchesName(path)) {
				SVNPropertyValue value = rule.getValue();
				String name = rule.getName();
				props.put(name, value);
			}
		}

		return props;
	}

	@NotNull
	public List<PropertyRule> getRules() {
		return rules;
	}

	public void addRule(@NotNull IgnorePattern pattern, @NotNull String name, @Nullable SVNPropertyValue value) {
		rules.add(new PropertyRule(pattern, name, value));
	}

	public static final PropertyRuleSet PLAIN = new PropertyRuleSet();
	public static final PropertyRuleSet NATIVE_EOL = new PropertyRuleSet();

	static {
		NATIVE_EOL.addRule(new IgnorePattern("*"), SVNProperty.EOL_STYLE, SVNPropertyValue.create(SVNProperty.EOL_STYLE_NATIVE));
	}

	private final List<PropertyRule> rules = new ArrayList<PropertyRule>();

}
