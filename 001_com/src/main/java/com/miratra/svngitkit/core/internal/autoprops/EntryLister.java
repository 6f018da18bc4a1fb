/*
 * Lists a rule set's entries as attribute lines.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.ignore.AttributeLine;

import java.util.List;

public interface EntryLister {

	List<AttributeLine> listEntries(PropertyRuleSet set);

}
