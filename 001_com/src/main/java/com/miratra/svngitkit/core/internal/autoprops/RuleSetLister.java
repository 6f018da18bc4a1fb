/*
 * Combines entry and group listing for a rule set. EMPTY returns empty immutable lists for any
 * set, including null.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLine;

import java.util.Collections;
import java.util.List;

public interface RuleSetLister extends EntryLister, GroupLister {

	RuleSetLister EMPTY = new RuleSetLister() {

		public List<AttributeLine> listEntries(PropertyRuleSet set) {
			return Collections.emptyList();
		}

		public List<IgnoreLine> listGroups(PropertyRuleSet set) {
			return Collections.emptyList();
		}

	};

}
