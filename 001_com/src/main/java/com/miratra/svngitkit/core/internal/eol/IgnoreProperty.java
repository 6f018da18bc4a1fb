/*
 * Keeps svn:ignore in step with the .gitignore files of the tree. onDirectoryVisited parses each
 * directory's .gitignore into ignoreSet and clears the file from the tree. setProperty and
 * reloadProperties record pending values in ignoreByPath. flushMatching diffs each pending value
 * against the names ignoreSet holds for that directory, applies removals and then additions as
 * patterns, and writes the directory's section back as a new .gitignore blob. readProperties
 * builds svn:ignore from the same names.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.ignore.AttributeFilter;
import com.miratra.svngitkit.core.internal.ignore.EntryCollector;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFile;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFileSet;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.NameCollector;
import com.miratra.svngitkit.core.internal.ignore.PropertyFinder;
import com.miratra.svngitkit.core.internal.ignore.Section;
import com.miratra.svngitkit.core.internal.properties.TreeEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class IgnoreProperty extends AbstractTreeHandler {

	private final GitSvnRepository context;
	/**
	 * Pending svn:ignore values by directory; a null value is flushed as empty text.
	 */
	private final Map<String, SVNPropertyValue> ignoreByPath;
	private final IgnoreFileSet ignoreSet;

	public IgnoreProperty(GitSvnRepository context, BranchBinding branchRef, PathFilter pathFilter) {
		super(branchRef, pathFilter);
		this.context = context;

		ignoreByPath = new HashMap<String, SVNPropertyValue>();
		ignoreSet = new IgnoreFileSet();
	}

	@Override
	public boolean acceptsProperty(String propertyName) {
		return SVNProperty.IGNORE.equals(propertyName);
	}

	@Override
	public void flushMatching(WorkItem item, String path) {
		// Each pending directory related to the flushed path by isAncestorPath is diffed once,
		// then removed from the map.
		for (Iterator<?> it = ignoreByPath.keySet().iterator(); it.hasNext();) {
			final String baseDir = (String) it.next();
			if (!PathUtils.isAncestorPath(baseDir, path, false)) {
				continue;
			}
			final String relative = PathUtils.relativize(path, baseDir);
			if (relative == null) {
				continue;
			}
			// For a single-segment relative path, the child is checked; a pending value for
			// something that is no longer a directory is dropped unapplied.
			if (relative.length() > 0 && !relative.contains("/")) {
				item.setPath(relative);
				final TreeNode node = item.getResult();
				if (!node.getKind().isDirectory()) {
					it.remove();
					continue;
				}
			}

			final SVNPropertyValue value = ignoreByPath.get(baseDir);
			final NameCollector nameCollector = NameCollector.create(baseDir);
			ignoreSet.collectNames(nameCollector);
			final String oldText = nameCollector.toText();
			// A null or binary value counts as empty, so every collected name for the directory is
			// removed.
			final String newText = value != null && value.isString() ? value.getString() : "";

			// Splits on single CR or LF; the empty pieces a CRLF leaves are skipped as blank
			// lines.
			final String[] oldLines = oldText.split("[\r\n]");
			final String[] newLines = newText.split("[\r\n]");

			final List<String> toAdd = new ArrayList<String>();
			final List<String> toRemove = new ArrayList<String>();
			final Set<String> oldLeft = new HashSet<String>();

			// Trimmed line-by-line set diff: old "a\nb" and new "b\nc" give toAdd [c] and toRemove
			// [a].
			for (String newLine : newLines) {
				boolean found = false;
				final String nt = newLine.trim();
				if (isSkippedEntry(nt)) {
					continue;
				}

				for (String oldLine : oldLines) {
					final String ot = oldLine.trim();
					if (ot.equals(nt)) {
						found = true;
						oldLeft.add(ot);
						break;
					}
				}
				if (!found) {
					toAdd.add(nt);
				}
			}

			for (String oldLine : oldLines) {
				final String ot = oldLine.trim();
				if (isSkippedEntry(ot)) {
					continue;
				}
				if (!oldLeft.contains(ot)) {
					toRemove.add(ot);
				}
			}

			// Removals run before additions, so a pattern is never removed right after being
			// added.
			for (String pattern : toRemove) {
				final PropertyFinder remover = PropertyFinder.create(baseDir, pattern, true);
				ignoreSet.applyPattern(remover);
			}

			for (String pattern : toAdd) {
				final PropertyFinder remover = PropertyFinder.create(baseDir, pattern, false);
				ignoreSet.applyPattern(remover);
			}

			it.remove();
		}

		item.setPath(".gitignore");

		TreeNode node = item.getResult();
		// A non-file already at .gitignore is kept; the section is dropped with a warning instead
		// of being written.
		if (!node.isMissing() && node.getKind() != NodeKind.FILE) {
			item.setPath((String) null);
			Log.getLogger().warn("Can't overwrite not file at " + PathUtils.join(path, ".gitignore"));
			ignoreSet.removeSection(path);
			return;
		}

		final Section top = ignoreSet.getSection(path);
		// Only a section whose path equals this directory exactly is written here.
		if (top != null && top.getPath().equals(path)) {
			// An empty section writes the null entry, so no empty .gitignore is left behind.
			if (top.getEntries().size() == 0) {
				item.setValue(TreeNode.NULL_ENTRY);
			} else {
				final CommitId blobId =  buildIgnoreFile(top);
				if (node.isMissing()) {
					// When no .gitignore exists, a new entry is created and stored in the item
					// before its blob is set.
					node = new TreeEntry(".gitignore", true);
					item.setValue(node);
				}
				node.setCopyFrom(blobId);
			}
		}
		// The section is dropped once flushed, whether or not it was written.
		ignoreSet.removeSection(path);
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(WorkItem item, String path) {
		final TreeNode node = item.getResult();
		// Only directories have svn:ignore.
		if (!node.getKind().isDirectory()) {
			return TreeNode.EMPTY_PROPERTIES;
		}
		// The directory's own level is passed, so moving to its .gitignore leaves the caller's item path.
		return getIgnoreProperties(item.getChild(), path);
	}

	@Override
	public PropertyStore getStore(WorkItem item, String path) {
		return null;
	}

	@Override
	protected void onDirectoryVisited(WorkItem item, String path) {
		TreeNode node;
		item.setPath(".gitignore");
		node = getGitignoreInfo(item);
		if (!node.isMissing() && node.getKind() == NodeKind.FILE && node.getCopyFrom() != null) {
			final CommitId blobId = node.getCopyFrom();
			final IgnoreFile file = IgnoreLoader.parseIgnore(path, context.readBlob(blobId), context.getCommitHandlerOrNull());
			ignoreSet.addIgnoreFile(file);
		}
		// The loaded .gitignore is cleared from the tree so that flushMatching regenerates it
		// from ignoreSet.
		if (!node.isMissing() && node.getKind() == NodeKind.FILE) {
			resetIgnoreFile(item);
		}
	}

	@Override
	public void setProperty(WorkItem item, String path, String propertyName, SVNPropertyValue propertyValue) {
		// Values for non-directories are ignored; for a directory, a null value is stored as it
		// is.
		if (!item.getResult().getKind().isDirectory()) {
			return;
		}
		ignoreByPath.put(path, propertyValue);
	}

	@Override
	public void reloadProperties(WorkItem item, String path) {
		ignoreByPath.put(path, null);
	}

	@Override
	public void finishDirectory(WorkItem item, String path) {
		final EntryCollector collector = EntryCollector.create(path);
		ignoreSet.collectEntries(collector);
	}

	@Override
	public void loadIfMissing(WorkItem item, String path) {
		ignoreSet.removeSection(path);
	}

	@Override
	public void clearState(WorkItem item, String path) {

	}

	@Override
	public BlobContent transformEntry(WorkItem item, String path, BlobContent entry) {
		return entry;
	}

	@Override
	protected Set<String> getChildNames(String srcParentPath) {
		// Child names are taken from ignoreSet through an attribute filter rooted at the parent
		// path.
		final AttributeFilter attributeCollector = new AttributeFilter(srcParentPath, true, null, false);
		ignoreSet.applyFilter(attributeCollector);
		return attributeCollector.getNames();
	}

	private boolean isSkippedEntry(String v) {
		// Blank lines, the .gitignore name and entries containing a slash are left out of the diff
		// on both sides.
		return v.length() == 0
				|| ".gitignore".equals(v)
				|| v.contains("/");
	}

	private CommitId buildIgnoreFile(Section section) {
		final byte[] ignoreContent = section.toBytes(context.getCommitHandlerOrNull());
		return context.insertBlob(ignoreContent);
	}

	private void resetIgnoreFile(WorkItem item) {
		item.setPath(".gitignore");
		item.setValue(TreeNode.NULL_ENTRY);
	}

	private Map<String, SVNPropertyValue> getIgnoreProperties(WorkItem item, String path) {
		TreeNode node;
		final boolean cleared;
		// Below the root, the directory's own .gitignore is loaded temporarily so its names are
		// included.
		if (path.length() > 0) {
			item.setPath(".gitignore");
			node = item.getResult();
			if (!node.isMissing() && node.getKind() == NodeKind.FILE && node.getCopyFrom() != null) {
				final byte[] content = context.readBlob(node.getCopyFrom());
				final IgnoreFile file = IgnoreLoader.parseIgnore(path, content, context.getCommitHandlerOrNull());
				ignoreSet.addIgnoreFile(file);
				cleared = true;
			} else {
				cleared = false;
			}
		} else {
			cleared = false;
		}

		final NameCollector nameCollector = NameCollector.create(path);
		ignoreSet.collectNames(nameCollector);

		final Map<String, SVNPropertyValue> properties = new HashMap<String, SVNPropertyValue>();
		final String list = nameCollector.toText();
		// A blank name list gives a null value instead of an empty property.
		properties.put(SVNProperty.IGNORE,
				list.trim().length() == 0 ? null : SVNPropertyValue.create(list));

		// Removes the last section so the temporary load does not stay in ignoreSet.
		if (cleared) {
			final List<?> sections = ignoreSet.getSections();
			sections.remove(sections.size() - 1);
		}

		return properties;
	}

	private TreeNode getGitignoreInfo(WorkItem item) {
		return item.getResult();
	}
}
