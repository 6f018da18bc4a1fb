/*
 * Wraps another WorkItem so that the entries it edits carry properties kept by a PropertiesManager
 * under a path prefix. Each call is passed on to the delegate, and around it the wrapper joins the
 * prefix with the entry name and reports writes, commits, property sets and finishes to the store.
 * Properties are merged into a result lazily in getResult, and the propsLoaded flag records
 * whether that merge has happened; navigation, update and commit clear it. getChild and getSibling
 * build new wrappers, and a child wrapper uses the current entry's path as its prefix.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.filter.BlobContent;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class PrefixedTreeEditor implements WorkItem {

	private final WorkItem delegate;
	private final PropertiesManager store;
	private final String prefix;
	/**
	 * When true, the constructor pre-creates entries for ignored names found under the prefix, and
	 * child wrappers inherit the setting only for results that are not files, gitlinks or
	 * symlinks.
	 */
	private final boolean checkSubtree;

	/**
	 * True once the current result has had store properties merged in; cleared whenever the
	 * delegate may have moved to a different entry.
	 */
	private boolean propsLoaded;

	public PrefixedTreeEditor(WorkItem delegate, @NotNull PropertiesManager store, String prefix, boolean overrideSubtree, boolean checkSubtree) {
		this.store = store;
		this.prefix = prefix;
		this.checkSubtree = checkSubtree;
		if (overrideSubtree) {
			this.delegate = store.applyTo(delegate, prefix, checkSubtree);
		} else {
			this.delegate = delegate;
		}
		if (checkSubtree) {
			// Only the segment PathUtils.getSegment takes from each ignored path is kept, so
			// duplicate names collapse in the set; each name is then committed at most once, and
			// only when its entry is missing.
			Set<String> validSegments = new HashSet<String>();
			for (String path : store.getIgnoredNamesFor(delegate, prefix)) {
				if (PathUtils.isAncestorPath(path, prefix, true)) {
					String segment = PathUtils.getSegment(path, prefix);
					validSegments.add(segment);
				}
			}

			for (String validSegment : validSegments) {
				// These calls, and the three after this block, go to the delegate argument as it
				// was passed in, not to the wrapper that store.applyTo may have returned.
				delegate.setPath(validSegment);
				if (delegate.getResult().isMissing()) {
					delegate.commit();
				}
			}
		}
		// Leaves the delegate with no selected name and a restarted iteration before the wrapper
		// is used.
		delegate.setPath((String) null);
		delegate.reset();
		delegate.begin();

		propsLoaded = false;
	}

	public PrefixedTreeEditor(WorkItem delegate, PropertiesManager store, String prefix, boolean overrideSubtree) {
		// The four-argument form always overrides the subtree and passes its last argument on as
		// checkSubtree.
		this(delegate, store, prefix, true, overrideSubtree);
	}

	@Override
	public void update() {
		delegate.update();
		propsLoaded = false;
	}

	@Override
	public void stop() {
		delegate.stop();
		// Drops the store's state for the full prefixed path of the currently selected entry.
		store.clearState(delegate, PathUtils.join(prefix, getName()));
	}

	@Override
	public void begin() {
		delegate.begin();
		propsLoaded = false;
	}

	@Override
	public void finish() {
		delegate.finish();
		store.reloadProperties(delegate, prefix);
	}

	@Override
	public void prepare() {
		propsLoaded = false;
		delegate.prepare();
	}

	@NotNull
	@Override
	public WorkItem getChild() {
		// A child wrapper keeps subtree checks only when this one has them and the current result
		// is not a file, gitlink or symlink.
		boolean applySubtree = checkSubtree
				&& delegate.getResult().getKind() != NodeKind.FILE && delegate.getResult().getKind() != NodeKind.GITLINK && delegate.getResult().getKind() != NodeKind.SYMLINK;
		return new PrefixedTreeEditor(delegate.getChild(), store, currentPathOrNull(), applySubtree);
	}

	@NotNull
	@Override
	public WorkItem getSibling() {
		boolean applySubtree = checkSubtree
				&& delegate.getResult().getKind() != NodeKind.FILE && delegate.getResult().getKind() != NodeKind.GITLINK && delegate.getResult().getKind() != NodeKind.SYMLINK;
		return new PrefixedTreeEditor(delegate.getSibling(), store, prefix, applySubtree);
	}

	@Override
	public void setPath(String targetName) {
		propsLoaded = false;
		delegate.setPath(targetName);
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public void setValue(TreeNode value) {
		String entryName = delegate.getName();
		Log.checkNotNull(entryName);
		TreeNode origin = delegate.getResult();
		String path = PathUtils.join(prefix, entryName);
		// Stored properties of the path are cleared whenever a missing value is written, even if
		// it equals the current one.
		if (value.isMissing()) {
			store.clearProperties(delegate, path);
		}
		// The same instance means nothing changed, so neither the add hook nor the property diff
		// runs; the clear above has still happened.
		if (origin == value) {
			return;
		}
		// Writing over a missing entry counts as an add, so the store's add hook runs before the
		// property diff.
		if (origin.isMissing()) {
			store.afterAdd(delegate, path);
		}
		store.diffProperties(delegate, path, origin, value);
		delegate.setValue(value);
	}

	@Override
	public void commit() {
		String name = delegate.getName();
		Log.checkNotNull(name);
		String fullPath = PathUtils.join(prefix, name);
		delegate.commit();
		propsLoaded = false;
		// The add hook runs after the delegate's commit, on the prefixed path of the selected
		// name.
		store.afterAdd(delegate, fullPath);
	}

	@Override
	public void setProperty(String key, SVNPropertyValue value) {
		String name = delegate.getName();
		Log.checkNotNull(name);
		String fullPath = PathUtils.join(prefix, name);
		store.setProperty(delegate, fullPath, key, value);
	}

	@NotNull
	@Override
	public TreeNode getResult() {
		TreeNode result = delegate.getResult();
		// Properties are loaded into a present result only once until a navigation or update
		// clears the flag.
		if (!result.isMissing() && !propsLoaded) {
			String path = PathUtils.join(prefix, result.getName());
			result.getWritableProperties().putAll(store.getProperties(delegate, path));
			result.setOverrides(store.getPropertyOverrides(delegate, path));
			propsLoaded = true;
		}
		return result;
	}

	@Override
	public CommitId getConflict() {
		// Post-processing runs on every call, before the done check; note that isDone restarts and
		// advances the delegate's iteration.
		store.postProcess(delegate, prefix);
		// A finished wrapper with a non-empty prefix reports no id; at the root, where the prefix
		// is empty, the delegate is always asked.
		if (isDone() && prefix.length() > 0) {
			return null;
		}
		return delegate.getConflict();
	}

	@Override
	public Comparator<TreeNode> getComparator() {
		return delegate.getComparator();
	}

	@Override
	public boolean isDone() {
		// Restarting the iteration here moves the delegate's position, so after a false result the
		// delegate rests on the first entry that has an id.
		delegate.begin();
		// Loops until a missing entry or an entry with an id is reached.
		while (true) {
			delegate.prepare();
			if (delegate.getResult().isMissing()) {
				return true;
			}
			if (delegate.getResult().getId() != null) {
				break;
			}
		}
		return false;
	}

	@Override
	public void reset() {
		delegate.reset();
	}

	@NotNull
	@Override
	public WorkItem skip() {
		// A skipped item gets a fresh properties manager from the store, with the same prefix and
		// subtree setting; it is built through the four-argument constructor, which always
		// overrides the subtree.
		return new PrefixedTreeEditor(delegate.skip(), store.recreatePropertiesManager(), prefix, checkSubtree);
	}

	@Override
	public BlobContent getContent() {
		// Content is passed through the store's filters for this prefix before it is returned.
		return store.applyFilters(delegate, prefix, delegate.getContent());
	}

	@NotNull
	public PropertiesManager getStore() {
		return store;
	}

	public String getPrefix() {
		return prefix;
	}

	private String currentPathOrNull() {
		// A missing result has no name of its own, so the name set by setPath is used instead; a
		// null name fails the check.
		String name = delegate.getResult().isMissing() ? delegate.getName() : delegate.getResult().getName();
		Log.checkNotNull(name);
		return PathUtils.join(prefix, name);
	}
}
