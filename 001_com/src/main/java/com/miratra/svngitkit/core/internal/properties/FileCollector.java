/*
 * Collects, into the list given to the constructor, the path of each visited change whose first
 * node is a file or symlink, skipping any path the manager's attribute sources mark as excluded;
 * all other kinds are passed over, and leave does nothing.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.DiffListener;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;

import java.util.List;

class FileCollector implements DiffListener {

	final List files;
	final PropertiesManager manager;

	FileCollector(PropertiesManager props, List files) {
		this.manager = props;
		this.files = files;
	}

	@Override
	public void visit(FileChange change) {
		TreeNode node = change.getNode(0);
		if (node.getKind() != NodeKind.FILE && node.getKind() != NodeKind.SYMLINK) {
			return;
		}
		if (manager.attributeSources.isExcluded(manager.options, change.getPath(), true)) {
			return;
		}
		files.add(change.getPath());
	}

	@Override
	public void leave(FileChange change) {
	}
}
