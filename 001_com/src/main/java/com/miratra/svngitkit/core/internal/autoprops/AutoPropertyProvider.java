/*
 * Computes a node's SVN properties by adding the auto-properties that SVNKit options assign to the
 * node's path. The factory methods build the options either from SVNKit's default configuration or
 * from a given configuration directory. computeProperties asks the options for the auto-properties
 * matching the path, skips names for which PropertiesManager.appliesTo holds under the settings,
 * and overlays the rest on the node's own properties.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

/**
 * Adds the auto-properties configured in the SVN options to a node's properties.
 */
public class AutoPropertyProvider implements PropertyProvider {

	@NotNull
	public static AutoPropertyProvider create(@NotNull GitSvnSettings filter) {
		return new AutoPropertyProvider(new DefaultSVNOptions(), filter);
	}

	@NotNull
	public static AutoPropertyProvider create(@NotNull File configDir, @NotNull GitSvnSettings filter) {
		DefaultSVNOptions options = new DefaultSVNOptions(configDir, true);
		return new AutoPropertyProvider(options, filter);
	}

	public AutoPropertyProvider(@NotNull ISVNOptions options, GitSvnSettings filter) {
		this.options = options;
		this.filter = filter;
	}

	@SuppressWarnings({"unchecked"})
	@NotNull
	public Map<String, SVNPropertyValue> computeProperties(@NotNull GitSvnRepository repository, @NotNull String nodePath, @NotNull TreeNode node) {
		final File file = new File(nodePath);
		// Auto-properties are chosen by the file name built from the node path. No file on disk is
		// read to pick them.
		@Nullable final Map autoProp = options.applyAutoProperties(file, null);
		final Map<String, SVNPropertyValue> wcProperties = node.getProperties();
		return mergeProperties(wcProperties, autoProp);
	}

	@NotNull
	private Map<String, SVNPropertyValue> mergeProperties(
			@NotNull Map<String, SVNPropertyValue> wcProperties, @Nullable Map autoProperties) {
		// With no auto-properties, the node's own map is returned itself. Otherwise a copy is made
		// so the node's map is never modified.
		if (autoProperties == null || autoProperties.size() == 0)
			return wcProperties;
		Map<String, SVNPropertyValue> mergedProps = new HashMap<String, SVNPropertyValue>(wcProperties);
		addAutoProperties(mergedProps, autoProperties);
		return mergedProps;
	}

	private void addAutoProperties(@NotNull Map<String, SVNPropertyValue> wcProperties, @NotNull Map autoProperties) {
		for (Object o : autoProperties.entrySet()) {
			// The options return a raw map. Its keys and values are cast to String, so any other
			// type would throw ClassCastException.
			final String name = (String) ((Map.Entry) o).getKey();
			final String value = (String) ((Map.Entry) o).getValue();
			if (isIgnored(name))
				continue;
			// An auto-property replaces a node property of the same name.
			wcProperties.put(name, SVNPropertyValue.create(value));
		}
	}

	private boolean isIgnored(@NotNull String autoName) {
		return PropertiesManager.appliesTo(autoName, filter);
	}

	private final ISVNOptions options;
	private final GitSvnSettings filter;
}
