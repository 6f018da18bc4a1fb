/*
 * Supplies the SVN properties to record for a node at a path. PASSTHROUGH returns the node's own
 * property map unchanged, with no copy and no additions.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public interface PropertyProvider {

	@NotNull
	Map<String, SVNPropertyValue> computeProperties(@NotNull GitSvnRepository repository, @NotNull String path, @NotNull TreeNode actualNode);

	PropertyProvider PASSTHROUGH = new PropertyProvider() {

		@NotNull
		public Map<String, SVNPropertyValue> computeProperties(@NotNull GitSvnRepository repository, @NotNull String path, @NotNull TreeNode node) {
			return node.getProperties();
		}

	};

}
