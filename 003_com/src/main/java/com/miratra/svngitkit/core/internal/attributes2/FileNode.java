package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.editor.ContentStream;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Wraps a NodeEntry and keeps the PropertiesManager in step with its edits under a path prefix:
 * the handlers see every node that is set, created or left, and the properties they report are
 * loaded into the nodes read.
 */
public class FileNode implements NodeEntry {

	private final NodeEntry delegate;
	private final PropertiesManager store;
	private final String prefix;
	private final boolean checkSubtree;

	private boolean propsLoaded;

	public FileNode(NodeEntry delegate, PropertiesManager store, String prefix, boolean overrideSubtree, boolean checkSubtree) {
		this.store = store;
		this.prefix = prefix;
		this.checkSubtree = checkSubtree;
		if (overrideSubtree) {
			// When overriding, the handlers may replace the delegate; the returned instance is used
			// from then on.
			this.delegate = store.applyHandlers(delegate, prefix, checkSubtree);
		} else {
			this.delegate = delegate;
		}
		if (checkSubtree) {
			Set validSegments = new HashSet();
			// The parameter, not the field, is used here, so the segment pass runs against the
			// original delegate.
			for (Object o : store.getExtraFiles(delegate, prefix)) {
				String path = (String) o;
				if (PathUtils.isAncestorPath(path, prefix, true)) {
					validSegments.add(PathUtils.getSegment(path, prefix));
				}
			}

			for (Object segment : validSegments) {
				delegate.setName((String) segment);
				// Only entries missing so far are created.
				if (delegate.getEntry().isReplaced()) {
					delegate.finish();
				}
			}
		}
		// The delegate is left with no name, sorted and reset, so the wrapper always starts at the
		// first entry.
		delegate.setName(null);
		delegate.sortChildren();
		delegate.reset();

		propsLoaded = false;
	}

	public FileNode(NodeEntry delegate, PropertiesManager store, String prefix, boolean overrideSubtree) {
		// The last argument is passed as checkSubtree with override always true.
		this(delegate, store, prefix, true, overrideSubtree);
	}

	@Override
	public void enterVirtual() {
		delegate.enterVirtual();
		propsLoaded = false;
	}

	@Override
	public void leave() {
		delegate.leave();
		store.processFile(delegate, PathUtils.join(prefix, getName()));
	}

	@Override
	public void reset() {
		delegate.reset();
		propsLoaded = false;
	}

	@Override
	public void walk() {
		delegate.walk();
		store.beginFile(delegate, prefix);
	}

	@Override
	public void next() {
		propsLoaded = false;
		delegate.next();
	}

	@Override
	public NodeEntry enterChild() {
		return new FileNode(delegate.enterChild(), store, currentPathOrNull(), isSubtree());
	}

	@Override
	public NodeEntry subtree() {
		return new FileNode(delegate.subtree(), store, prefix, isSubtree());
	}

	@Override
	public void setName(String name) {
		propsLoaded = false;
		delegate.setName(name);
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public void setNode(SvnNode value) {
		String entryName = delegate.getName();
		Log.checkNotNull(entryName);
		SvnNode origin = delegate.getEntry();
		String path = PathUtils.join(prefix, entryName);
		// The handlers drop what they hold for the path whenever the null node is written.
		if (value.isReplaced()) {
			store.beginFile(delegate, path);
		}
		// Writing the same node again changes nothing beyond that.
		if (origin == value) {
			return;
		}
		if (origin.isReplaced()) {
			store.beginTree(delegate, path);
		}
		// The property diff is taken before the delegate is updated, while the original node is
		// still readable.
		store.diffProperties(delegate, path, origin, value);
		delegate.setNode(value);
	}

	@Override
	public void finish() {
		String name = delegate.getName();
		Log.checkNotNull(name);
		String fullPath = PathUtils.join(prefix, name);
		delegate.finish();
		propsLoaded = false;
		store.beginTree(delegate, fullPath);
	}

	@Override
	public void setProperty(String key, SVNPropertyValue value) {
		String name = delegate.getName();
		Log.checkNotNull(name);
		store.applyProperty(delegate, PathUtils.join(prefix, name), key, value);
	}

	@Override
	public SvnNode getEntry() {
		SvnNode result = delegate.getEntry();
		// Properties are loaded into a present node only once until a navigation or update clears
		// the flag.
		if (!result.isReplaced() && !propsLoaded) {
			String path = PathUtils.join(prefix, result.getPath());
			result.getProperties().putAll(store.collectProperties(delegate, path));
			result.setChildren(store.collectAttributes(delegate, path));
			propsLoaded = true;
		}
		return result;
	}

	@Override
	public CommitId getCommitId() {
		store.endTree(delegate, prefix);
		// An empty nested directory reports no tree id.
		if (isPostOrder() && prefix.length() > 0) {
			return null;
		}
		return delegate.getCommitId();
	}

	@Override
	public Comparator comparator() {
		return delegate.comparator();
	}

	/**
	 * True when the level holds no entry: the first entry read is the null node, and no entry
	 * with an id came before it.
	 */
	@Override
	public boolean isPostOrder() {
		delegate.reset();
		while (true) {
			delegate.next();
			if (delegate.getEntry().isReplaced()) {
				return true;
			}
			if (delegate.getEntry().getCommitId() != null) {
				break;
			}
		}
		return false;
	}

	@Override
	public void sortChildren() {
		delegate.sortChildren();
	}

	@Override
	public NodeEntry asEntry() {
		// A copy gets a fresh properties manager, so the state of this entry is not carried over.
		return new FileNode(delegate.asEntry(), store.recreatePropertiesManager(), prefix, checkSubtree);
	}

	@Override
	public ContentStream openContent() {
		return store.applyToTree(delegate, prefix, delegate.openContent());
	}

	public PropertiesManager getContentSource() {
		return store;
	}

	public String getFilePath() {
		return prefix;
	}

	private boolean isSubtree() {
		EntryType kind = delegate.getEntry().getKind();
		return checkSubtree && kind != EntryType.FILE && kind != EntryType.GITLINK && kind != EntryType.SYMLINK;
	}

	private String currentPathOrNull() {
		String name = delegate.getEntry().isReplaced() ? delegate.getName() : delegate.getEntry().getPath();
		Log.checkNotNull(name);
		return PathUtils.join(prefix, name);
	}
}
