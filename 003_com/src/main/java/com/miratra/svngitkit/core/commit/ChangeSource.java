/*
 * Indexed view of the nodes in one change, together with its revision, path, per-index entries and
 * content streams.
 */
package com.miratra.svngitkit.core.commit;

import java.io.InputStream;

import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;

public interface ChangeSource {
	int getCount();

	int getRevision();

	SvnNode getNode(int index);

	NodeEntry getEntry(int index);

	InputStream openContent(int index);

	String getPath();
}
