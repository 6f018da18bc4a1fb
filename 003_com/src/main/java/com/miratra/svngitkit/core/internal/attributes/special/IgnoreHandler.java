/*
 * Converts svn:ignore properties of directories into .gitignore files and back. All parsed rules
 * are held in one IgnoreFileSet shared by every directory. Loading a directory reads its
 * .gitignore blob into the rule set and hides the file, while putProperty and resetDirectory
 * record new property values by path. saveDirectory compares those values with the rules currently
 * known for each directory, applies removals and then additions, and writes or clears the
 * .gitignore blob. getProperties renders a directory's rules back into one svn:ignore value.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.attributes2.TreeEntry;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.ignore.AttributeFilter;
import com.miratra.svngitkit.core.internal.ignore.EntryCollector;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFile;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFileSet;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.NameCollector;
import com.miratra.svngitkit.core.internal.ignore.PropertyFinder;
import com.miratra.svngitkit.core.internal.ignore.Section;
import com.miratra.svngitkit.core.internal.editor.ContentStream;
import com.miratra.svngitkit.core.internal.editor.DispatchState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class IgnoreHandler extends BasePropertyHandler
{
	private final GitContext context;
	/**
	 * The map contains entries path => ignores
	 */
	private final Map        propertyValues;

	/**
	 * Holds the collected ignore rules.
	 */
	private final IgnoreFileSet ignoreRules;

	public IgnoreHandler(GitContext context, Branch branch, DispatchState state)
	{
		super(branch, state);
		this.context = context;
		this.propertyValues = new HashMap();
		this.ignoreRules = new IgnoreFileSet();
	}

	@Override
	public boolean handlesProperty(String name)
	{
		return SVNProperty.IGNORE.equals(name);
	}

	@Override
	public void saveDirectory(NodeEntry parent, String path)
	{
		for (Iterator iterator = propertyValues.keySet().iterator(); iterator.hasNext();)
		{
			final String dirPath = (String) iterator.next();
			if (!PathUtils.isAncestorPath(dirPath, path, false))
				continue;
			final String nodeName = PathUtils.relativize(dirPath, path);
			if (nodeName == null)
				continue;
			// A direct child that is not a tree loses its recorded value without any change to the
			// rules.
			if (nodeName.length() > 0 &&	// not for directory itself
					!nodeName.contains("/")) {	// and not for subtree
				parent.enterChild(nodeName);
				// skip this entry if this is not a directory
				if (!parent.getNode().getKind().isTree()) {
					iterator.remove();
					continue;
				}
			}

			final SVNPropertyValue property = (SVNPropertyValue) propertyValues.get(dirPath);
			final NameCollector ignoreProperty = NameCollector.create(dirPath);
			ignoreRules.collectNames(ignoreProperty);

			// oldValue is the rule text the set currently holds for dirPath. newValue is the
			// recorded property, or empty when it was reset to null or is not a string.
			final String oldValue = ignoreProperty.toText();
			final String newValue = property != null && property.isString() ? property.getString() : "";

			final List toAdd = new ArrayList();
			final List toRemove = new ArrayList();
			// Splitting on a single CR or LF leaves empty pieces for CRLF text; isIgnoredEntry
			// drops them.
			final String oldLines[] = oldValue.split("[\r\n]");
			final String newLines[] = newValue.split("[\r\n]");
			final Set existAdd = new HashSet();
			// New lines already present in the old text go into existAdd, and the rest become
			// additions. For example, old "a\nb" and new "b\nc" give toAdd [c] and toRemove [a].
			for(String oldRawLine : newLines)
			{
				boolean add = true;
				final String newLine = oldRawLine.trim();
				if(isIgnoredEntry(newLine))
					continue;

				for(String line : oldLines)
				{
					line = line.trim();
					if(line.equals(newLine))
					{
						add = false;
						existAdd.add(line);
						break;
					}
				}
				if(add)
					toAdd.add(newLine);
			}

			for(String rawLine : oldLines)
			{
				final String line = rawLine.trim();
				if (isIgnoredEntry(line) || existAdd.contains(line))
					continue;
				toRemove.add(line);
			}

			for (Iterator removeIter = toRemove.iterator(); removeIter.hasNext();) {
				final String removeString = (String) removeIter.next();
				final PropertyFinder removal = PropertyFinder.create(dirPath, removeString, true);
				ignoreRules.applyPattern(removal);
			}
			for (Iterator addIter = toAdd.iterator(); addIter.hasNext();) {
				final String addString = (String) addIter.next();
				final PropertyFinder add = PropertyFinder.create(dirPath, addString, false);
				ignoreRules.applyPattern(add);
			}

			// Each recorded value is used once and then dropped from the map after its rules are
			// applied.
			iterator.remove();
		}

		parent.enterChild(".gitignore");
		SvnNode node = parent.getNode();
		// Writes only when the .gitignore slot is replaced or already holds a file; any other kind
		// is left alone with a warning and its section discarded.
		if (node.isReplaced() || node.getKind() == EntryType.FILE) {
			final Section content = ignoreRules.getSection(path);
			// Only a section that belongs to exactly this path is written, and an empty section
			// removes the file.
			if (content != null && content.getPath().equals(path)) {
				if (content.getEntries().size() == 0)
					parent.setNode(SvnNode.NULL_NODE);
				else {
					final CommitId commitId = renderIgnoreBlob(content);
					// A replaced slot gets a new tree entry, while an existing file node only has
					// its blob id updated.
					if (node.isReplaced()) {
						node = new TreeEntry(".gitignore", true);
						parent.setNode(node);
					}
					node.setCommitId(commitId);
				}
			}
		} else {
			parent.enterChild(null);
			Log.i().warn("Can't overwrite not file at " + PathUtils.join(path, ".gitignore"));
			ignoreRules.removeSection(path);
			return;
		}

		// The section is dropped after saving so this directory's rules do not remain in the
		// shared set.
		ignoreRules.removeSection(path);
	}

	@Override
	public Map getProperties(NodeEntry node, String path)
	{
		// Non-directory nodes carry no svn:ignore.
		if (!node.getNode().getKind().isTree())
			return SvnNode.EMPTY_MAP;
		return getIgnoreProperties(node.parentEntry(), path);
	}

	@Override
	public PropertySource getPropertyTree(NodeEntry grand, String path) {
		return null;
	}

	/**
	 * Parses an existing unreplaced .gitignore blob into the rule set, then hides the file from
	 * the converted tree whether or not it was read.
	 */
	@Override
	protected void loadIgnoreFile(NodeEntry parent, String path)
	{
		parent.enterChild(".gitignore");
		final SvnNode node = getGitIgnoreNode(parent);
		if (!node.isReplaced() && node.getKind() == EntryType.FILE && node.getCommitId() != null)
		{
			final CommitId commitId = node.getCommitId();
			final byte[] blob = context.readBlob(commitId);
			final IgnoreFile ignoreFile = IgnoreLoader.parseIgnore(path, blob, context.getEolPolicy());
			ignoreRules.addIgnoreFile(ignoreFile);
		}
		writeEmptyIgnore(parent);
	}

	@Override
	public void putProperty(NodeEntry node, String path, String name, SVNPropertyValue value)
	{
		// only directories carry svn:ignore
		if (!node.getNode().getKind().isTree())
			return;
		// A null value is stored as it is; saveDirectory reads it as an empty property and removes
		// all of the directory's rules.
		propertyValues.put(path, value);
	}

	@Override
	public void resetDirectory(NodeEntry parent, String path)
	{
		// Records an empty value so that the next save clears the directory's rules, unless a new
		// value arrives first.
		propertyValues.put(path, null);
	}

	@Override
	public void removePath(NodeEntry parent, String path) {
		final EntryCollector removal = EntryCollector.create(path);
		ignoreRules.collectEntries(removal);
	}

	@Override
	public void leaveDirectory(NodeEntry parent, String path) {
		ignoreRules.removeSection(path);
	}

	@Override
	public void onFileAdded(NodeEntry parent, String path) {
	}

	@Override
	public ContentStream transformNode(NodeEntry parent, String path, ContentStream contentStream)
	{
		return contentStream;
	}

	@Override
	protected Set parseIgnoreValues(String path)
	{
		// Collects, through an AttributeFilter query, the names the rule set yields for this path.
		final AttributeFilter query = new AttributeFilter(path, true, null, false);
		ignoreRules.applyFilter(query);
		return query.getNames();
	}

	private boolean isIgnoredEntry(String s)
	{
		// Blank lines, the .gitignore name itself and lines containing a slash, such as
		// "build/out", are excluded from both additions and removals.
		return s.length() == 0 || ".gitignore".equals(s) || s.contains("/");
	}

	private CommitId renderIgnoreBlob(Section f) {
		final byte[] blob = f.toBytes(context.getEolPolicy());
		return context.writeBlob(blob);
	}

	private void writeEmptyIgnore(NodeEntry parent)
	{
		parent.enterChild(".gitignore");
		parent.setNode(SvnNode.NULL_NODE);
	}

	/**
	 * For non-root paths, first adds the directory's own .gitignore to the rule set and renders
	 * the names for the path. It then removes the last section again, expecting it to be the file
	 * just added. A blank result maps svn:ignore to null.
	 */
	private Map getIgnoreProperties(NodeEntry parent, String path)
	{
		boolean removeFake = false;
		if (path.length() > 0) { // not for root node
			parent.enterChild(".gitignore");
			final SvnNode node = parent.getNode();
			if (!node.isReplaced() && node.getKind() == EntryType.FILE && node.getCommitId() != null) {
				final byte[] blob = context.readBlob(node.getCommitId());
				ignoreRules.addIgnoreFile(IgnoreLoader.parseIgnore(path, blob, context.getEolPolicy()));
				removeFake = true;
			}
		}

		final NameCollector ignoreProperty = NameCollector.create(path);
		ignoreRules.collectNames(ignoreProperty);

		final Map properties = new HashMap();
		final String ignores = ignoreProperty.toText();
		properties.put(SVNProperty.IGNORE, ignores.trim().length() == 0 ? null : SVNPropertyValue.create(ignores));

		// remove the temporarily added ignore file again
		if (removeFake) {
			final List entries = ignoreRules.getSections();
			entries.remove(entries.size()-1);
		}

		return properties;
	}

	private SvnNode getGitIgnoreNode(NodeEntry parent)
	{
		return parent.getNode();
	}

}
