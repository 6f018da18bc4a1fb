package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNProperties;

/**
 * Accepts a node pair when it lies on the line of a changed path, lies under a property path, is
 * accepted by COPY_PAIR, or has changed properties. The checks run in that order.
 */
public class CombinedChangeFilter implements ChangeFilter {

	private final List paths;
	private final List properties;

	public CombinedChangeFilter(List paths, List properties) {
		this.paths = paths;
		this.properties = properties;
	}

	@Override
	public boolean accept(ChangeSource source) {
		String path = source.getPath();

		for (Object o : paths) {
			String changedPath = (String) o;
			// Both directions count: parents of a changed path match as well as paths beneath it.
			if (PathUtils.isAncestorPath(path, changedPath, false) || PathUtils.isAncestorPath(changedPath, path, false)) {
				return true;
			}
		}
		for (Object o : properties) {
			if (PathUtils.isAncestorPath((String) o, path, false)) {
				return true;
			}
		}

		if (COPY_PAIR.accept(source)) {
			return true;
		}

		return hasPropertyChanges(source);
	}

	@Override
	public boolean acceptPair(ChangeSource source) {
		return COPY_PAIR.acceptPair(source);
	}

	/**
	 * Compares the properties of node 0 with those of node 1; any difference counts as a change.
	 */
	private boolean hasPropertyChanges(ChangeSource source) {
		Map oldProps = source.getNode(0).getProperties();
		Map newProps = source.getNode(1).getProperties();

		return SVNProperties.wrap(oldProps).compareTo(SVNProperties.wrap(newProps)).size() != 0;
	}
}
