/*
 * Handles gitlink tree entries during a tree walk. visitTree records every gitlink entry of a
 * directory under its joined path and marks it removed in the work item. flushMatching later
 * writes back each recorded gitlink that sits directly under the flushed path, then forgets it.
 * The gitlinks map is the state shared between the two calls, so visitTree for a directory has to
 * run before flushMatching for it. The handler claims no property names and returns no store.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.fetch.NodeKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class GitlinkPropertyHandler extends BaseTreeHandler {
	private final Map<String, TreeNode> gitlinks;

	public GitlinkPropertyHandler() {
		this.gitlinks = new HashMap<String, TreeNode>();
	}

	@Override
	public boolean acceptsProperty(final String name) {
		// Claiming no names means PropertyCollector never skips a property on this handler's
		// account.
		return false;
	}

	@Override
	public void flushMatching(final WorkItem item, final String path) {
		for (final Iterator<Map.Entry<String, TreeNode>> iter = gitlinks.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry<String, TreeNode> entry = iter.next();
			final String gitlinkPath = entry.getKey();
			final TreeNode gitlink = entry.getValue();
			if (!PathUtils.isAncestorPath(gitlinkPath, path, true)) {
				continue;
			}
			// only gitlinks that are direct children of the given path are restored
			final String subPath = PathUtils.relativize(path, gitlinkPath);
			// Skips an empty or null relative path and any relative path with a slash. With path
			// "a", a gitlink at "a/b/c" relativizes to "b/c" and is left alone.
			if (subPath == null || subPath.length() == 0 || subPath.contains("/")) {
				continue;
			}
			item.setPath(subPath);
			// The gitlink is written back only when the item's result for that name is an end
			// entry. In either case the record is dropped below.
			if (item.getResult().isEnd()) {
				item.setValue(gitlink);
			}
			// Removing through the iterator lets entries be dropped while the map is being walked.
			iter.remove();
		}
		// Clears the child path set in the loop, so the item no longer points at the last name
		// handled.
		item.setPath((String) null);
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(final WorkItem item, final String path) {
		return TreeNode.EMPTY_PROPERTIES;
	}

	@Override
	public PropertyStore getStore(final WorkItem item, final String path) {
		return null;
	}

	@Override
	public void visitTree(final WorkItem item, final String path, final boolean recursive) {
		// remember all gitlink entries of the tree, then mark them as removed
		final List<String> gitlinkNames = new ArrayList<String>();
		// begin followed by prepare on each pass walks the item's entries until prepare yields an
		// end entry.
		item.begin();
		while (true) {
			item.prepare();
			final TreeNode entry = item.getResult();
			if (entry.isEnd()) {
				break;
			}
			if (entry.getKind() != NodeKind.GITLINK) {
				continue;
			}
			final String name = entry.getName();
			gitlinkNames.add(name);
			final String gitlinkPath = PathUtils.join(path, entry.getName());
			// Keyed by full path, so visiting the same directory again overwrites its earlier
			// records.
			gitlinks.put(gitlinkPath, entry);
		}
		// After the scan, each gitlink name is set to REMOVED. flushMatching may later restore it
		// from the gitlinks map.
		for (final String gitlinkName : gitlinkNames) {
			item.setPath(gitlinkName);
			item.setValue(TreeNode.REMOVED);
		}
		// The second begin leaves the item at its start for the next walker.
		item.begin();
	}

	@Override
	public void setProperty(final WorkItem item, final String path, final String name, final SVNPropertyValue value) {
	}
}
