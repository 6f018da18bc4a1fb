package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.editor.ContentStream;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A NodeEntry over one level of a git tree read from an id, or over an empty tree when the id is
 * null. Entries set through setNode/finish change the in-memory tree, and getCommitId writes it.
 */
public class TreeSource implements NodeEntry {

	private final GitContext context;
	private final CommitId treeId;
	private final TreeDirectory rootTree;
	private Iterator iterator;
	private SvnNode entry;
	private String entryName;
	/**
	 * True after enterVirtual until next or setName, and while true getEntry and getName report
	 * the root itself.
	 */
	private boolean atRoot;

	public static NodeEntry forRepository(GitContext context) {
		return new TreeSource(context, null);
	}

	public TreeSource(GitContext context, CommitId treeId) {
		this.context = context;
		this.treeId = treeId;

		rootTree = new TreeDirectory();
		rootTree.setCommitId(treeId);
		if (treeId != null) {
			rootTree.readTreeRecursive(context, treeId, false);
			// Sorted by SvnNode.COMPARATOR here. reset re-sorts by TreeWalker.DEFAULT_COMPARATOR
			// before the walk iterates.
			sortChildren();
		}
		// Set after the read, so the root's name is always "" whatever was read.
		rootTree.setPath("");
		entry = rootTree;
		iterator = rootTree.iterator();
		atRoot = false;
	}

	@Override
	public void enterVirtual() {
		atRoot = true;
		entry = rootTree;
	}

	@Override
	public void leave() {
	}

	/**
	 * Restarts the iteration in the walk's order.
	 */
	@Override
	public void reset() {
		rootTree.sort(TreeWalker.DEFAULT_COMPARATOR);
		iterator = rootTree.iterator();
		if (atRoot) {
			entry = rootTree;
		}
		entryName = null;
	}

	@Override
	public void walk() {
	}

	@Override
	public void next() {
		atRoot = false;
		// Past the last entry the cursor reports NULL_NODE, never null.
		entry = iterator.hasNext() ? (SvnNode) iterator.next() : SvnNode.NULL_NODE;
		// Clearing the name makes getEntry return the iterated entry instead of a lookup by name.
		entryName = null;
	}

	@Override
	public NodeEntry enterChild() {
		final SvnNode node = getEntry();
		// Files and missing entries get an empty cursor, so the walk can descend in lockstep where
		// only other trees have a directory.
		if (node.getKind() != EntryType.TREE) {
			return subtree();
		}
		return new TreeSource(context, node.getCommitId());
	}

	@Override
	public NodeEntry subtree() {
		return new TreeSource(context, null);
	}

	@Override
	public void setName(String name) {
		entryName = name;
		atRoot = false;
	}

	@Override
	public String getName() {
		if (atRoot) {
			return "";
		}
		return entryName;
	}

	/**
	 * Replaces the named entry (or, at the root with no name, the root's properties and name) by
	 * node; NULL_NODE removes it.
	 */
	@Override
	public void setNode(SvnNode node) {
		if (atRoot) {
			if (entryName != null) {
				// The old name and any entry already under the new name are both removed before
				// the add, so the level keeps at most one entry per name.
				rootTree.removeByName(entryName);
				if (node != SvnNode.NULL_NODE) {
					rootTree.removeByName(node.getPath());
					rootTree.add(node);
				}
				entry = node;
			} else {
				// Only the root's properties are replaced wholesale; its children are kept.
				final Map properties = rootTree.getProperties();
				properties.clear();
				properties.putAll(node.getProperties());
				rootTree.setPath(node.getPath());
			}
			// The tree was changed, so iteration restarts from the first entry in walk order.
			reset();
		} else {
			rootTree.removeByName(entryName);
			if (node != SvnNode.NULL_NODE) {
				rootTree.removeByName(node.getPath());
				rootTree.add(node);
			}
			entry = node;
		}
	}

	/**
	 * Adds a directory entry under the current name.
	 */
	@Override
	public void finish() {
		// setName must have been called before finish.
		Log.checkNotNull(entryName);
		rootTree.add(new TreeEntry(entryName, false));
	}

	@Override
	public void setProperty(String name, SVNPropertyValue value) {
	}

	@Override
	public SvnNode getEntry() {
		if (atRoot) {
			return rootTree;
		}
		if (entryName == null) {
			return entry;
		}
		// Looked up on every call, so the result reflects edits made through setNode. A name that
		// is not found gives NULL_NODE.
		entry = rootTree.findEntry(entryName);
		if (entry == null) {
			entry = SvnNode.NULL_NODE;
		}
		return entry;
	}

	/**
	 * The id of the tree as edited, written to the repository; null for an empty tree, which git
	 * does not store.
	 */
	@Override
	public CommitId getCommitId() {
		if (rootTree.isEmpty()) {
			return null;
		}
		return rootTree.writeTreeRecursive(context, true, false);
	}

	@Override
	public Comparator comparator() {
		return SvnNode.COMPARATOR;
	}

	@Override
	public boolean isPostOrder() {
		return rootTree.isEmpty();
	}

	@Override
	public void sortChildren() {
		rootTree.sort(SvnNode.COMPARATOR);
	}

	/**
	 * A fresh cursor over the tree as read from its id, without the edits made here.
	 */
	@Override
	public NodeEntry asEntry() {
		return new TreeSource(context, treeId);
	}

	@Override
	public ContentStream openContent() {
		final CommitId id = getEntry().getCommitId();
		// The current entry must have an id. NULL_NODE and entries added by finish fail the check.
		return ContentStream.forObject(context, Log.checkNotNull(id));
	}
}
