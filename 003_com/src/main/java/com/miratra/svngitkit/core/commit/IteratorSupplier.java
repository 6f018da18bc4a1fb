/*
 * Defers building a PropertiesManager until get is called, holding the entries, names and dispatch
 * state and passing them to the owner's buildFilterChain on each call. The collection and set are
 * kept by reference, so later calls see changes made to them after construction.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;
import com.miratra.svngitkit.core.internal.properties.PropertiesSupplier;

import java.util.Collection;
import java.util.Set;

class IteratorSupplier implements PropertiesSupplier {
	final Collection entries;
	final Set names;
	final DispatchState context;
	final CommitOperation outer;
	IteratorSupplier(CommitOperation owner1, Collection entries2, Set names2, DispatchState c) {
		outer = owner1;
		entries = entries2;
		names = names2;
		context = c;
	}
	@Override
	public PropertiesManager get() {
		return outer.buildFilterChain(entries, names, context);
	}
}
