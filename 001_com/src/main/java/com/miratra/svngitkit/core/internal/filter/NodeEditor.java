/*
 * DeltaEditor that also takes a revision entry and reports a source node, a target node and a list
 * of child commits.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.RevisionEntry;

/**
 * Editor contract with access to node details.
 */

public interface NodeEditor extends DeltaEditor {
	void setEditor(RevisionEntry entry);

	CommitId getSourceNode();

	CommitId getTargetNode();

	List<CommitId> getChildren();
}
