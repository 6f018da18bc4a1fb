/*
 * Lists a rule set's groups as ignore lines.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.ignore.IgnoreLine;

import java.util.List;

public interface GroupLister {

	List<IgnoreLine> listGroups(PropertyRuleSet set);

}
