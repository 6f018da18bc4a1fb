/*
 * Applies pattern rules on top of a node's attributes, in the order the rules were added. Every
 * rule whose pattern matches the path sets its property, so a later match overrides an earlier one
 * and any node attribute with the same name. With no rules, the node's map is returned as it is.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyRuleSet implements PropertyProvider {
    public static final PropertyRuleSet EMPTY_RULES = new PropertyRuleSet();

    public static final PropertyRuleSet DEFAULT_RULES;

    static {
        DEFAULT_RULES = new PropertyRuleSet();
        // Example: "*" matches any name, so every path gets svn:eol-style set to native, replacing
        // any value the node had.
        PropertyRuleSet.DEFAULT_RULES.addRule(new IgnorePattern("*"), "svn:eol-style", SVNPropertyValue.create("native"));
    }

    private final List rules;

    public PropertyRuleSet() {
        this.rules = new ArrayList();
    }

    @Override
    public Map getProperties(final GitContext context, final String path, final SvnNode node) {
        if (this.rules.size() == 0) {
            return node.getAttributes();
        }
        // Matching rules write into a copy, so the node's own map is left unchanged.
        final Map result = new HashMap();
        result.putAll(node.getAttributes());
        for (final Object rule1 : this.rules) {
            final PropertyRule rule = (PropertyRule) rule1;
            if (rule.getPattern().matchesName(path)) {
                result.put(rule.getName(), rule.getValue());
            }
        }
        return result;
    }

    public List getRules() {
        // Returns the backing list itself, so changes to it change what getProperties applies.
        return this.rules;
    }

    public void addRule(final IgnorePattern pattern, final String name, final SVNPropertyValue value) {
        this.rules.add(new PropertyRule(pattern, name, value));
    }
}
