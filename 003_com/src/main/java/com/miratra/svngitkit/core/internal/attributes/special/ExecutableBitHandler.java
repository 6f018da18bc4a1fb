package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;

import java.util.Collections;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Maps svn:executable onto the file's executable bit. Any non-null value sets the bit and null
 * clears it.
 */
public class ExecutableBitHandler extends AbstractDefaultHandler {
	/**
	 * Reading back always yields the value "*", whatever value was originally set.
	 */
	private static final Map EXECUTABLE_PROPERTY = Collections.singletonMap("svn:executable", SVNPropertyValue.create("*"));

	@Override
	public boolean handlesProperty(String name) {
		return "svn:executable".equals(name);
	}

	@Override
	public void putProperty(NodeEntry node, String path, String name, SVNPropertyValue value) {
		SvnNode result = node.getNode();
		// Directories ignore the property.
		if (result.getKind().isFile()) {
			result.setCopied(value != null);
			node.setNode(result);
		}
	}

	@Override
	public Map getProperties(NodeEntry node, String path) {
		return node.getNode().isCopied() ? EXECUTABLE_PROPERTY : SvnNode.EMPTY_MAP;
	}

	@Override
	public PropertySource getPropertyTree(NodeEntry node, String path) {
		return null;
	}

	@Override
	public void loadDirectory(NodeEntry parent, String path, boolean recursive) {
		/* nop */
	}

	@Override
	public void saveDirectory(NodeEntry parent, String path) {
		/* nop */
	}
}
