/*
 * Mutable description of one SVN tree node: its path, kind, copy and replace flags, commit id,
 * attributes and properties, plus a snapshot accessor. The shared constants supply an empty map,
 * the NULL_NODE placeholder and a path-based comparator.
 */
package com.miratra.svngitkit.core.commit;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface SvnNode {
	/**
	 * Shared immutable empty map, which NULL_NODE returns for both attributes and properties.
	 */
	Map EMPTY_MAP = Collections.emptyMap();
	SvnNode NULL_NODE = new NullSvnNode();
	Comparator<SvnNode> COMPARATOR = new SvnNodeComparator();

	String getPath();

	CommitId getCommitId();

	EntryType getKind();

	/**
	 * @return 'true' if node is a copy, 'false' otherwise
	 */
	boolean isCopied();

	boolean isReplaced();

	Map getAttributes();

	Map getProperties();

	void setChildren(List children);

	void setPath(String path);

	void setCopied(boolean isCopied);

	void setKind(EntryType kind);

	void setCommitId(CommitId commitId);

	void setProperty(String name, SVNPropertyValue value);

	SvnNode snapshot();
}
