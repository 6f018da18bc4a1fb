package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Tracks gitlink tree entries by full path so they are hidden while a tree is visited and put
 * back when the directory is saved.
 */
public class TreeHandler extends AbstractDefaultHandler {
	private final Map gitlinks;

	public TreeHandler() {
		this.gitlinks = new HashMap();
	}

	@Override
	public boolean handlesProperty(final String name) {
		return false;
	}

	@Override
	public void saveDirectory(final NodeEntry parent, final String path) {
		// Uses an explicit iterator so restored entries can be removed during the loop.
		for (final Iterator iter = gitlinks.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry entry = (Map.Entry) iter.next();
			final String gitlinkPath = (String) entry.getKey();
			final SvnNode gitlink = (SvnNode) entry.getValue();
			if (!PathUtils.isAncestorPath(gitlinkPath, path, true)) {
				continue;
			}
			// only gitlinks that are direct children of the given path are restored
			final String subPath = PathUtils.relativize(path, gitlinkPath);
			if (subPath == null || subPath.length() == 0 || subPath.contains("/")) {
				continue;
			}
			parent.setPath(subPath);
			// The gitlink is written back only when the entry shows nothing at that name yet;
			// either way it is dropped from the map.
			if (parent.getNode().isReplaced()) {
				parent.setNode(gitlink);
			}
			iter.remove();
		}
		// Clears the path so later calls on this entry do not act on the last restored name.
		parent.setPath(null);
	}

	@Override
	public Map getProperties(final NodeEntry node, final String path) {
		return SvnNode.EMPTY_MAP;
	}

	@Override
	public PropertySource getPropertyTree(final NodeEntry node, final String path) {
		return null;
	}

	@Override
	public void loadDirectory(final NodeEntry parent, final String path, final boolean recursive) {
		// remember all gitlink entries of the tree, then mark them as removed
		final List gitlinkNames = new ArrayList();
		// The first pass only collects entries; setting nodes during the walk could disturb the
		// running iteration.
		parent.reset();
		while (true) {
			parent.next();
			final SvnNode entry = parent.getNode();
			if (entry.isReplaced()) {
				break;
			}
			if (entry.getKind() != EntryType.GITLINK) {
				continue;
			}
			gitlinkNames.add(entry.getPath());
			gitlinks.put(PathUtils.join(path, entry.getPath()), entry);
		}
		for (final Object name : gitlinkNames) {
			parent.setPath((String) name);
			// Each collected gitlink is removed so the other handlers see the tree without it
			// until saveDirectory restores it.
			parent.setNode(SvnNode.NULL_NODE);
		}
		// Rewinds the entry so the caller can walk the tree from the start again.
		parent.reset();
	}

	@Override
	public void putProperty(final NodeEntry node, final String path, final String name, final SVNPropertyValue value) {
	}
}
