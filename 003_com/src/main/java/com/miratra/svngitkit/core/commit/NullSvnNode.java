/*
 * Placeholder behind SvnNode.NULL_NODE. It reports no commit id, MISSING kind, not copied but
 * replaced, and empty attribute and property maps. It ignores every setter and is its own
 * snapshot. Its null id makes CopyPairFilter and ModifiedFilter accept a pair containing it.
 * getPath throws UnsupportedOperationException, so SvnNodeComparator cannot order it against
 * another node.
 */
package com.miratra.svngitkit.core.commit;

import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

final class NullSvnNode implements SvnNode {
	@Override
	public String getPath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public CommitId getCommitId() {
		return null;
	}

	@Override
	public boolean isCopied() {
		return false;
	}

	@Override
	public EntryType getKind() {
		return EntryType.MISSING;
	}

	@Override
	public boolean isReplaced() {
		return true;
	}

	@Override
	public Map getAttributes() {
		return EMPTY_MAP;
	}

	@Override
	public Map getProperties() {
		return EMPTY_MAP;
	}

	@Override
	public void setChildren(List children) {

	}

	@Override
	public void setPath(String path) {

	}

	@Override
	public void setCopied(boolean isCopied) {

	}

	@Override
	public void setKind(EntryType kind) {

	}

	@Override
	public void setCommitId(CommitId commitId) {

	}

	@Override
	public void setProperty(String name, SVNPropertyValue propertyValue) {

	}

	@Override
	public SvnNode snapshot() {
		return this;
	}
}
