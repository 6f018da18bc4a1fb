/*
 * Predicate over a ChangeSource that decides whether a change and its node pair are kept, with the
 * shared filter instances exposed as constants.
 */
package com.miratra.svngitkit.core.commit;

public interface ChangeFilter {
	ChangeFilter ACCEPT_ALL = new AcceptAllFilter();
	ChangeFilter CHANGED = new NodeChangedFilter();
	ChangeFilter MODIFIED = new ModifiedFilter();
	ChangeFilter COPY_PAIR = new CopyPairFilter();
	ChangeFilter REVERSE_COPY = new ReverseCopyFilter();

	boolean accept(ChangeSource source);

	boolean acceptPair(ChangeSource source);
}
