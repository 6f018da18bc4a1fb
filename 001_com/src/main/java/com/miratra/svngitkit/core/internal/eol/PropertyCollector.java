/*
 * Stages Subversion property changes per path in memory and writes them out through the attribute
 * machinery of AbstractAttributeHandler. setProperty stages a complete property map for a path,
 * seeded from readProperties on first touch. flushMatching then compares each staged map under the
 * flushed path with the properties currently read, writes only the values that changed and drops
 * names that are gone. acceptsProperty filters names, leaving out mergeinfo, working-copy and
 * entry properties, a lock name and any name a listed handler accepts. Child names come from the
 * attribute rules only while the collector is enabled.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.autoprops.EntryLister;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.ignore.AttributeFilter;
import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyCollector extends AbstractAttributeHandler implements EntryLister {
	/**
	 * Each staged map holds the complete intended set for its path, not just the changes, because
	 * it starts as a copy of the current properties.
	 */
	private final Map<String, Map<String, SVNPropertyValue>> propsByPath;
	private final List<PropertyHandler> handlers;
	/**
	 * When false, getChildNames reports no children.
	 */
	private boolean enabled;

	public PropertyCollector(@NotNull final GitSvnRepository repository, @NotNull final DirectoryEntry em, final List<PropertyHandler> handlers, final BranchBinding binding, @NotNull final PathFilter pathFilter) {
		super(repository, em, binding, pathFilter);
		// The list is copied, so later changes to the caller's list do not change which names are
		// filtered.
		this.handlers = new ArrayList<PropertyHandler>(handlers);
		this.propsByPath = new HashMap<String, Map<String, SVNPropertyValue>>();
		this.enabled = true;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isRecursive() {
		return true;
	}

	@Override
	public boolean acceptsProperty(final String name) {
		if (name.equals("svn:mergeinfo")
				|| SVNProperty.isWorkingCopyProperty(name)
				|| SVNProperty.isEntryProperty(name)) {
			return false;
		}
		if ("subgit:lock".equals(name)) {
			return false;
		}
		// properties owned by a dedicated handler are not collected here
		for (final PropertyHandler handler : handlers) {
			if (handler.acceptsProperty(name)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void flushMatching(final WorkItem item, final String path) {
		// Loops over a copy of the keys because entries are removed from propsByPath inside the
		// loop.
		for (final String propPath : new HashSet<String>(propsByPath.keySet())) {
			// Only the flushed path itself and paths related to it by PathUtils.isAncestorPath are
			// flushed. All others stay staged.
			if (!propPath.equals(path) && !PathUtils.isAncestorPath(propPath, path, true)) {
				continue;
			}
			final Map<String, SVNPropertyValue> props = propsByPath.remove(propPath);
			// The current properties are re-read into a mutable copy. Each staged name is removed
			// from it below, so what remains are names the staged map no longer has.
			final Map<String, SVNPropertyValue> moreProps = new HashMap<String, SVNPropertyValue>(readProperties(item, propPath));
			for (final String name : props.keySet()) {
				final SVNPropertyValue value = props.get(name);
				final SVNPropertyValue valueOld = moreProps.remove(name);
				// A value is written only when it is new or different. Staged {a=1,b=2} against
				// current {a=1,c=3} writes b only and leaves c in moreProps to be dropped.
				if (valueOld == null || !valueOld.equals(value)) {
					setPropertyValue(propPath, name, value);
				}
			}
			// whatever is left in moreProps is no longer set and gets dropped
			applyFilter(propPath, new NamePredicate() {
				@Override
				public boolean matches(final String name) {
					return moreProps.keySet().contains(name);
				}
			}, false);
			propsByPath.remove(propPath);
		}
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(final WorkItem item, final String path) {
		// Builds a fresh map on each call by handing readAttributes a sink that keeps only
		// accepted names. The check in store fails if a rejected name is handed over.
		final HashMap<String, SVNPropertyValue> props = new HashMap<String, SVNPropertyValue>();
		readAttributes(path, new PropertySink() {
			@Override
			public boolean accepts(final String name) {
				return acceptsProperty(name);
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
	public PropertyStore getStore(final WorkItem item, final String path) {
		return null;
	}

	@Override
	public void setProperty(final WorkItem item, final String path, final String name, final SVNPropertyValue value) {
		// The first touch of a path seeds its staged map with the current properties, so the flush
		// compares against a complete set.
		Map<String, SVNPropertyValue> props = propsByPath.get(path);
		if (props == null) {
			props = readProperties(item, path);
			propsByPath.put(path, props);
		}
		// A null value deletes the name from the staged map. At flush time it then stays in
		// moreProps and is dropped.
		if (value == null) {
			props.remove(name);
		} else {
			props.put(name, value);
		}
	}

	@Override
	public void loadIfMissing(final WorkItem item, final String path) {
		// Only paths the config does not exclude get their accepted properties applied. The
		// exclusion check uses whether the item's current entry is a file.
		if (!config.isExcluded(context, path, item.getResult().getKind().isFile())) {
			applyFilter(path, new NamePredicate() {
				@Override
				public boolean matches(final String name) {
					return acceptsProperty(name);
				}
			}, true);
		}
	}

	@Override
	public void reloadProperties(final WorkItem item, final String path) {
		// Works like loadIfMissing but skips the exclusion check.
		applyFilter(path, new NamePredicate() {
			@Override
			public boolean matches(final String name) {
				return acceptsProperty(name);
			}
		}, true);
	}

	@Override
	public void clearState(final WorkItem item, final String path) {
	}

	@Override
	public BlobContent transformEntry(final WorkItem item, final String path, final BlobContent value) {
		return value;
	}

	@Override
	public List<AttributeLine> listEntries(final PropertyRuleSet ruleSet) {
		// Returns a new empty list on each call, so the collector contributes no entries.
		return new ArrayList<AttributeLine>();
	}

	@Override
	protected void onDirectoryVisited(final WorkItem item, final String path) {
	}

	@Override
	protected Set<String> getChildNames(final String path) {
		if (enabled) {
			// Child names come from visiting the rule set with an AttributeFilter for this path
			// and the EOL keywords.
			final AttributeFilter collector = new AttributeFilter(path, false, EolPropertyHandler.KEYWORDS, false);
			rules.visit(collector);
			return collector.getNames();
		}
		return Collections.emptySet();
	}
}
