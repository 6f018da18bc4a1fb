/*
 * Decides per tail node, given the pending ref updates, whether it is accepted.
 */
package org.tmatesoft.translator.filter;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.TailNode;

public interface RefFilter {
	boolean accept(@NotNull TailNode aTailNode, RefUpdates aRefUpdates);
}
