/*
 * Tree-walk listener that adds to a caller-supplied list the path of each file or symlink that the
 * owning manager's matcher does not ignore. It does nothing when a node ends.
 */
package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.ChangeSource;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.NodeListener;
import com.miratra.svngitkit.core.commit.SvnNode;

import java.util.List;

class FileCollector implements NodeListener
{
	final List collected;
	final PropertiesManager owner;
	
	FileCollector(PropertiesManager manager, List collected)
	{
		super();
		owner = manager;
		this.collected = collected;
	}

	@Override
	public void onNode(ChangeSource change)
	{
		SvnNode node = change.getNode(0);
		// Any other kind, such as a tree or gitlink, returns early. Only the first node of the
		// change is checked.
		if (node.getKind() != EntryType.FILE && node.getKind() != EntryType.SYMLINK) {
			return;
		}
		if (owner.matcher.isIgnored(owner.context, change.getPath(), true)) {
			return;
		}
		// The list belongs to the caller, which reads it once the walk has finished.
		collected.add(change.getPath());
	}

	@Override
	public void onNodeEnd(ChangeSource change)
	{
	}
}
