package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;
import com.miratra.svngitkit.core.internal.editor.ContentStream;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.eol.PropertySink;
import com.miratra.svngitkit.core.internal.ignore.AttributeFilter;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Keeps the Subversion properties that no other handler owns as svn_/svnc_ attributes: changes are
 * buffered per path and only the differences are written once the path is saved.
 */
public class SvnAttributesHandler extends AttributesHandler {
	private final Map propsByPath;
	private final List handlers;
	private boolean enabled;

	public SvnAttributesHandler(final GitContext context, final TreeDirectory rootTree, final List handlers, final Branch branch, final DispatchState state) {
		super(context, rootTree, branch, state);
		this.handlers = new ArrayList(handlers);
		this.propsByPath = new HashMap();
		this.enabled = true;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean handlesProperty(final String name) {
		// Merge info, working-copy and entry properties are never collected here.
		if (name.equals("svn:mergeinfo")
				|| SVNProperty.isWorkingCopyProperty(name)
				|| SVNProperty.isEntryProperty(name)) {
			return false;
		}
		if ("subgit:lock".equals(name)) {
			return false;
		}
		// properties owned by a dedicated handler are not collected here
		for (final Object o : handlers) {
			if (((PropertyHandler) o).handlesProperty(name)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void saveDirectory(final NodeEntry parent, final String path) {
		// Iterates over a copy because matching paths are removed from the map inside the loop.
		for (final Object o : new HashSet(propsByPath.keySet())) {
			final String propPath = (String) o;
			// Covers the path itself and any path below it.
			if (!propPath.equals(path) && !PathUtils.isAncestorPath(propPath, path, true)) {
				continue;
			}
			final Map props = (Map) propsByPath.remove(propPath);
			// Holds the currently stored properties; names found in the buffer are removed from
			// it, so only deleted ones are left.
			final Map moreProps = new HashMap(getProperties(parent, propPath));
			for (final Object n : props.keySet()) {
				final String name = (String) n;
				final SVNPropertyValue value = (SVNPropertyValue) props.get(name);
				final SVNPropertyValue valueOld = (SVNPropertyValue) moreProps.remove(name);
				// Unchanged values are skipped so no useless update is queued.
				if (valueOld == null || !valueOld.equals(value)) {
					writeProperty(propPath, name, value);
				}
			}
			// whatever is left in moreProps is no longer set and gets dropped
			applyNamePredicate(propPath, new NamePredicate() {
				@Override
				public boolean matches(final String name) {
					return moreProps.keySet().contains(name);
				}
			}, false);
		}
	}

	@Override
	public Map getProperties(final NodeEntry node, final String path) {
		final Map props = new HashMap();
		visitValues(path, new PropertySink() {
			@Override
			public boolean accepts(final String name) {
				return handlesProperty(name);
			}

			@Override
			public void store(final String name, final SVNPropertyValue value) {
				Log.check(accepts(name));
				props.put(name, value);
			}
		});
		return props;
	}

	@Override
	public PropertySource getPropertyTree(final NodeEntry node, final String path) {
		return null;
	}

	@Override
	public void putProperty(final NodeEntry node, final String path, final String name, final SVNPropertyValue value) {
		// On the first change to a path, the buffer is seeded with its stored properties so the
		// later diff sees everything else unchanged.
		Map props = (Map) propsByPath.get(path);
		if (props == null) {
			props = getProperties(node, path);
			propsByPath.put(path, props);
		}
		// A null value means delete.
		if (value == null) {
			props.remove(name);
		} else {
			props.put(name, value);
		}
	}

	@Override
	public void leaveDirectory(final NodeEntry parent, final String path) {
		// Excluded paths get no properties loaded.
		if (!state.isExcluded(branch, path, parent.getNode().getKind().isFile())) {
			dropOwnProperties(path);
		}
	}

	@Override
	public void resetDirectory(final NodeEntry parent, final String path) {
		dropOwnProperties(path);
	}

	@Override
	public void onFileAdded(final NodeEntry parent, final String path) {
	}

	@Override
	public ContentStream transformNode(final NodeEntry parent, final String path, final ContentStream contentStream) {
		return contentStream;
	}

	@Override
	public List listAttributes(final PropertyRuleSet ruleSet) {
		return new ArrayList();
	}

	@Override
	protected void loadIgnoreFile(final NodeEntry parent, final String path) {
	}

	@Override
	protected Set parseIgnoreValues(final String path) {
		// When disabled, no child names are reported, so nothing below is visited for attributes.
		if (enabled) {
			final AttributeFilter collector = new AttributeFilter(path, false, EolHandler.KEYWORDS, false);
			attributeSet.visit(collector);
			return collector.getNames();
		}
		return Collections.emptySet();
	}

	private void dropOwnProperties(final String path) {
		applyNamePredicate(path, new NamePredicate() {
			@Override
			public boolean matches(final String name) {
				return handlesProperty(name);
			}
		}, true);
	}
}
