/*
 * Edits one directory level of a repository tree held in memory as a DirectoryEntry. The
 * constructor loads the tree for a given id, or starts empty when the id is null. begin and
 * prepare then step through the entries, while setPath selects an entry by name for getResult,
 * setValue and commit. After update, the root itself is the edited entry, and writes change the
 * root's properties and name instead of an entry. getConflict writes the edited tree back to the
 * repository and returns its id.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.filter.BlobContent;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class TreeNodeEditor implements WorkItem {

	private final GitSvnRepository repo;
	/**
	 * Id the tree was loaded from; skip reloads from it, so a skipped editor starts again from the
	 * stored tree.
	 */
	private final CommitId old;
	private Iterator<TreeNode> iterator;
	private TreeNode result;
	private final DirectoryEntry rootTree;
	private String entryName;
	/**
	 * True after update, while the root directory itself is the entry being edited; setPath and
	 * prepare turn it off.
	 */
	private boolean rootDirectoryEntryEdited;

	public static WorkItem forRepository(GitSvnRepository repo) {
		return new TreeNodeEditor(repo, null);
	}

	public TreeNodeEditor(GitSvnRepository repo, CommitId old) {
		this.repo = repo;
		this.old = old;

		rootTree = new DirectoryEntry();
		rootTree.setObjectId(old);
		if (old != null) {
			// Entries are sorted by name right after loading; begin later re-sorts them with the
			// walker's comparator before iterating.
			rootTree.readTreeRecursive(repo, old, false);
			reset();
		}
		rootTree.setName("");
		result = rootTree;
		iterator = rootTree.iterator();
		rootDirectoryEntryEdited = false;
	}

	@Override
	public void update() {
		rootDirectoryEntryEdited = true;
		result = rootTree;
	}

	@Override
	public void stop() {
	}

	@Override
	public void begin() {
		rootTree.sortBy(TreeWalker.DEFAULT_COMPARATOR);
		iterator = rootTree.iterator();
		if (rootDirectoryEntryEdited) {
			result = rootTree;
		}
		entryName = null;
	}

	@Override
	public void finish() {
	}

	@Override
	public void prepare() {
		rootDirectoryEntryEdited = false;
		// Past the last entry the result becomes ABSENT, which callers use as the end marker.
		result = iterator.hasNext() ? iterator.next() : TreeNode.ABSENT;
		entryName = null;
	}

	@NotNull
	@Override
	public WorkItem getChild() {
		TreeNode entry = getResult();
		if (entry.getKind() != NodeKind.TREE) {
			// A non-tree entry has no children to load, so an empty editor is returned instead.
			return getSibling();
		}
		return new TreeNodeEditor(repo, entry.getId());
	}

	@NotNull
	@Override
	public WorkItem getSibling() {
		return new TreeNodeEditor(repo, null);
	}

	@Override
	public void setPath(String targetName) {
		entryName = targetName;
		rootDirectoryEntryEdited = false;
	}

	@Override
	public String getName() {
		if (rootDirectoryEntryEdited) {
			return "";
		}
		return entryName;
	}

	@Override
	public void setValue(TreeNode value) {
		if (rootDirectoryEntryEdited) {
			// With a name selected, the named entry is replaced by the value; with no name, the
			// root takes the value's properties and name.
			if (entryName != null) {
				rootTree.removeEntryNamed(entryName);
				if (value != TreeNode.ABSENT) {
					// Any entry already under the value's own name is removed as well, so a rename
					// never leaves two entries with the same name.
					rootTree.removeEntryNamed(value.getName());
					rootTree.addEntry(value);
				}
				result = value;
			} else {
				Map<String, SVNPropertyValue> props = rootTree.getProperties();
				props.clear();
				props.putAll(value.getProperties());
				rootTree.setName(value.getName());
			}
			// Iteration restarts because the entry list or the root may have changed.
			begin();
		} else {
			rootTree.removeEntryNamed(entryName);
			if (value != TreeNode.ABSENT) {
				rootTree.removeEntryNamed(value.getName());
				rootTree.addEntry(value);
			}
			result = value;
		}
	}

	@Override
	public void commit() {
		Log.checkNotNull(entryName);
		rootTree.addEntry(new TreeEntry(entryName, false));
	}

	@Override
	public void setProperty(String targetKey, SVNPropertyValue targetValue) {
	}

	@NotNull
	@Override
	public TreeNode getResult() {
		if (rootDirectoryEntryEdited) {
			return rootTree;
		}
		if (entryName == null) {
			return result;
		}
		// The entry is looked up by name on each call, so edits made since the last lookup are
		// seen.
		result = rootTree.findEntry(entryName);
		if (result == null) {
			result = TreeNode.ABSENT;
		}
		return result;
	}

	@Override
	public CommitId getConflict() {
		// No tree is written for an empty directory.
		if (rootTree.isEmpty()) {
			return null;
		}
		return rootTree.writeTreeRecursive(repo, true, false);
	}

	@Override
	public Comparator<TreeNode> getComparator() {
		return TreeNode.NAME_COMPARATOR;
	}

	@Override
	public boolean isDone() {
		return rootTree.isEmpty();
	}

	@Override
	public void reset() {
		rootTree.sortBy(TreeNode.NAME_COMPARATOR);
	}

	@NotNull
	@Override
	public WorkItem skip() {
		return new TreeNodeEditor(repo, old);
	}

	@Override
	public BlobContent getContent() {
		CommitId id = getResult().getId();
		return BlobContent.ofBlob(repo, Log.checkNotNull(id));
	}

}
