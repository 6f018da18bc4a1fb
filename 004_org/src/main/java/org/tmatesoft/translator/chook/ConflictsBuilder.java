/*
 * Collects non-null commit handlers in insertion order and combines them through
 * CompositeCommitHandler.of.
 */
package org.tmatesoft.translator.chook;

import java.util.ArrayList;
import java.util.List;

public class ConflictsBuilder {

	private final List<CommitHandler> items = new ArrayList<CommitHandler>();

	public ConflictsBuilder add(CommitHandler handler) {
		if (handler != null) {
			items.add(handler);
		}

		return this;
	}

	public CommitHandler build() {
		return CompositeCommitHandler.of(items);
	}

}
