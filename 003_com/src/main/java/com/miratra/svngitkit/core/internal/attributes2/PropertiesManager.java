/*
 * Runs a list of property handlers while a Git tree is built from Subversion nodes, and keeps the
 * .gitattributes and .gitsvnattributes files in step with them. Callers register handlers and then
 * drive the per-directory and per-file hooks (applyHandlers, beginTree/endTree, beginFile/endFile,
 * processFile, applyToTree), which pass each call to the handlers in the order they were added.
 * With an attribute-listing handler present, .gitattributes content is parsed into a shared
 * AttributeFileSet on load and written back as a blob at endTree. With an SvnAttributesHandler
 * present, the root .gitsvnattributes tree is read into and written from svnAttributesTree. Static
 * helpers classify Subversion property names against GitSvnSettings flags.
 */
package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.UncheckedKitException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.ChangeFilter;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.editor.ContentStream;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttributeFile;
import com.miratra.svngitkit.core.internal.ignore.AttributeFileSet;
import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;
import com.miratra.svngitkit.core.internal.ignore.Line;
import com.miratra.svngitkit.core.internal.ignore.PropertyUpdater;
import com.miratra.svngitkit.core.internal.ignore.Section;
import com.miratra.svngitkit.core.internal.attributes.special.AttributesHandler;
import com.miratra.svngitkit.core.internal.attributes.special.PropertyHandler;
import com.miratra.svngitkit.core.internal.attributes.special.PropertySource;
import com.miratra.svngitkit.core.internal.attributes.special.SvnAttributesHandler;
import com.miratra.svngitkit.core.internal.properties.AttributeLister;
import com.miratra.svngitkit.core.internal.properties.PropertiesSupplier;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertiesManager {
	public static final String SVN_ATTRIBUTES_FILE = ".gitsvnattributes";

	/**
	 * Bookkeeping property names for which isPersistedProperty returns false. The list has six
	 * fixed names.
	 */
	private static final Collection ignoredProperties;

	static {
		ignoredProperties = new LinkedList();
		ignoredProperties.add("svn:wc:ra_dav:version-url");
		ignoredProperties.add("svn:entry:committed-rev");
		ignoredProperties.add("svn:entry:last-author");
		ignoredProperties.add("svn:entry:uuid");
		ignoredProperties.add("svn:entry:committed-date");
		ignoredProperties.add("svnkit:entry:sha1-checksum");
	}

	public static boolean isPersistedProperty(String name) {
		return !ignoredProperties.contains(name);
	}

	/**
	 * Returns new settings with every flag copied except commit, which is set to false.
	 */
	public static GitSvnSettings copyWithoutCommitFlag(GitSvnSettings attributes) {
		return new GitSvnSettings(
				attributes.isExternals(),
				attributes.isIgnore(),
				false,
				attributes.isInherited(),
				attributes.isSpecial(),
				attributes.isOverride());
	}

	/**
	 * Ignore counts for the attribute file but not for processing below, so settings with only
	 * ignore set need the file without needing processing.
	 */
	public static boolean needsAttributeFile(GitSvnSettings attributes) {
		return attributes.isCommit() || attributes.isIgnore() || attributes.isSpecial();
	}

	public static boolean needsAttributeProcessing(GitSvnSettings attributes) {
		return attributes.isCommit() || attributes.isSpecial();
	}

	/**
	 * Checks the name against groups gated by flags: with commit, svn:eol-style and svn:mime-type;
	 * with ignore, svn:ignore; with externals, svn:externals. The special flag makes every name
	 * special, and svn:special and svn:executable are special under any settings. Example: with
	 * only ignore set, svn:mime-type passes every branch and gets false.
	 */
	public static boolean isSpecialFor(String name, GitSvnSettings attributes) {
		if (attributes.isCommit()) {
			if ("svn:eol-style".equals(name) || "svn:mime-type".equals(name)) {
				return true;
			}
		}
		if (attributes.isIgnore()) {
			if ("svn:ignore".equals(name)) {
				return true;
			}
		}
		if (attributes.isExternals()) {
			if ("svn:externals".equals(name)) {
				return true;
			}
		}
		if (attributes.isSpecial()) {
			return true;
		}
		if ("svn:special".equals(name)) {
			return true;
		}
		if ("svn:executable".equals(name)) {
			return true;
		}
		return false;
	}

	private final GitContext repositoryContext;
	private final TreeDirectory svnAttributesTree;
	/**
	 * The order of this list matters. applyProperty gives a name to the first handler that claims
	 * it, and collectProperties lets earlier handlers overwrite later ones.
	 */
	private final List handlers;
	/**
	 * Given to every AttributesHandler that is added. loadAttributeTree and loadGitAttributes fill
	 * it, and endFile and writeGitAttributes remove sections from it by prefix.
	 */
	private final AttributeFileSet attributeSet;
	private final Collection extraFiles;
	final Branch context;
	private final long revision;
	/**
	 * Built from the ref store's admin dirs, ignored paths and module paths for this session.
	 * FileCollector uses it together with context to skip ignored files.
	 */
	final DispatchState matcher;
	/**
	 * Starts as EMPTY_RULES and is read only by loadAttributeTree when it lists attribute lines.
	 */
	private PropertyRuleSet mode;
	/**
	 * Last value sent to the handlers through setFlag. Handlers added afterwards do not receive
	 * it.
	 */
	private boolean flag;
	/**
	 * Null until setPropertiesFactory is called. While it is null, recreatePropertiesManager
	 * throws.
	 */
	private PropertiesSupplier propertiesFactory;

	public PropertiesManager(GitContext repositoryContext, SvnSession session,
			Collection extraFiles, Branch context, long revision) {
		this.repositoryContext = repositoryContext;
		this.svnAttributesTree = new TreeDirectory();
		this.context = context;
		this.revision = revision;
		this.extraFiles = extraFiles;
		this.handlers = new ArrayList();
		this.attributeSet = new AttributeFileSet();
		this.mode = PropertyRuleSet.EMPTY_RULES;
		this.matcher = DispatchState.create(
				repositoryContext.getRefStore().getAdminDirs(session.getId().toString()),
				repositoryContext.getRefStore().getIgnoredPaths(session.getId().toString()),
				repositoryContext.getRefStore().getSvnModulePaths(session.getId().toString()));
		this.propertiesFactory = null;
	}

	public TreeDirectory getSvnAttributesTree() {
		return svnAttributesTree;
	}

	public void setMode(PropertyRuleSet mode) {
		this.mode = mode;
	}

	/**
	 * Sends the value through setDirty to each handler registered so far.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;

		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.setDirty(flag);
		}
	}

	public void setPropertiesFactory(PropertiesSupplier propertiesFactory) {
		this.propertiesFactory = propertiesFactory;
	}

	/**
	 * Walks the handlers from last to first, so putAll lets earlier handlers overwrite later ones.
	 * With handlers [A, B] that both return key k, B's value goes in first and A's value replaces
	 * it.
	 */
	public Map collectProperties(NodeEntry entry, String prefix) {
		Map properties = new HashMap();

		for (int i = handlers.size() - 1; i >= 0; i--) {
			PropertyHandler handler = (PropertyHandler) handlers.get(i);
			properties.putAll(handler.getProperties(entry, prefix));
		}

		return properties;
	}

	/**
	 * Sources come back in reverse order of registration. A handler that returns null adds
	 * nothing, so the list can be shorter than the handler list.
	 */
	public List collectAttributes(NodeEntry entry, String prefix) {
		List sources = new ArrayList();

		for (int i = handlers.size() - 1; i >= 0; i--) {
			PropertyHandler handler = (PropertyHandler) handlers.get(i);
			PropertySource source = handler.getPropertyTree(entry, prefix);
			if (source != null) {
				sources.add(source);
			}
		}

		return sources;
	}

	/**
	 * A name missing from the new node is passed with a null value, and a changed name with its
	 * new value. The second loop then passes every property of the new node, changed or not.
	 */
	public void diffProperties(NodeEntry entry, String prefix, SvnNode oldNode, SvnNode newNode) {
		Map oldAttributes = oldNode.getAttributes();
		Map newAttributes = newNode.getAttributes();

		for (Object o : oldAttributes.keySet()) {
			String name = (String) o;
			SVNPropertyValue newProp = (SVNPropertyValue) newAttributes.get(name);
			if (newProp == null) {
				applyProperty(entry, prefix, name, null);
				continue;
			}
			SVNPropertyValue oldProp = (SVNPropertyValue) oldAttributes.get(name);
			if (newProp.equals(oldProp)) {
				continue;
			}
			applyProperty(entry, prefix, name, newProp);
		}

		for (Object o1 : newAttributes.keySet()) {
			String name = (String) o1;
			SVNPropertyValue newProp = (SVNPropertyValue) newAttributes.get(name);
			applyProperty(entry, prefix, name, newProp);
		}
	}

	/**
	 * Only the first handler whose handlesProperty accepts the name receives it, and the property
	 * is dropped if none accepts it. diffProperties uses a null value to mark a removed property.
	 */
	public void applyProperty(NodeEntry entry, String prefix,
			String name, SVNPropertyValue value) {

		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			if (handler.handlesProperty(name)) {
				handler.putProperty(entry, prefix, name, value);
				break;
			}
		}
	}

	/**
	 * Attribute files are loaded into the shared set and svnAttributesTree before any handler's
	 * loadDirectory runs, so the handlers see this directory's rules. The entry passed in is the
	 * one returned.
	 */
	public NodeEntry applyHandlers(NodeEntry entry, String prefix, boolean globalFlag) {
		if (hasAttributeHandler()) {
			// The listers' root-level lines are added only at the root, and only when the
			// .gitattributes node reports isReplaced.
			if (gitAttributesExists(entry, prefix) && prefix.length() == 0) {
				loadAttributeTree(entry);
			}
			loadGitAttributes(entry, prefix);
		}

		if (hasTreeHandler()) {
			loadSvnAttributes(entry, prefix);
		}

		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.loadDirectory(entry, prefix, globalFlag);
		}

		return entry;
	}

	private boolean hasTreeHandler() {
		for (Object o : handlers) {
			PropertyHandler handler = (PropertyHandler) o;
			if (handler instanceof SvnAttributesHandler) {
				return true;
			}
		}
		return false;
	}

	private boolean hasAttributeHandler() {
		for (Object o : handlers) {
			PropertyHandler handler = (PropertyHandler) o;
			if (handler instanceof AttributeLister) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the entry as a cursor: it points it at .gitattributes, reads the node, then sets the
	 * path back to null.
	 */
	private boolean gitAttributesExists(NodeEntry entry, String prefix) {
		entry.setPath(".gitattributes");
		boolean result = entry.getNode().isReplaced();
		entry.setPath(null);
		return result;
	}

	/**
	 * An AttributesHandler gets this manager's attribute set, so it shares the rules that the
	 * manager loads and writes.
	 */
	public void addHandler(PropertyHandler handler) {
		handlers.add(handler);

		if (handler instanceof AttributesHandler) {
			AttributesHandler attributesHandler = (AttributesHandler) handler;
			attributesHandler.setAttributeSet(attributeSet);
		}
	}

	/**
	 * Read-only view of the live list, so it also shows handlers added later.
	 */
	public List getHandlers() {
		return Collections.unmodifiableList(handlers);
	}

	/**
	 * Ignores both arguments and returns the collection given to the constructor.
	 */
	public Collection getExtraFiles(NodeEntry entry, String prefix) {
		return extraFiles;
	}

	public void beginTree(NodeEntry entry, String prefix) {
		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.leaveDirectory(entry, prefix);
		}
	}

	/**
	 * Each handler runs saveDirectory before the attribute files are written from the shared set
	 * and svnAttributesTree.
	 */
	public void endTree(NodeEntry entry, String prefix) {
		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.saveDirectory(entry, prefix);
		}

		if (hasAttributeHandler()) {
			writeGitAttributes(entry, prefix);
		}
		if (hasTreeHandler()) {
			writeSvnAttributes(entry, prefix);
		}
	}

	public void reset() {
	}

	public void beginFile(NodeEntry entry, String prefix) {
		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.resetDirectory(entry, prefix);
		}
	}

	/**
	 * After the handlers run, the shared set's section for this prefix is removed, but only when
	 * an attribute lister is registered.
	 */
	public void endFile(NodeEntry entry, String prefix) {
		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.removePath(entry, prefix);
		}

		if (hasAttributeHandler()) {
			attributeSet.removeSection(prefix);
		}
	}

	public void processFile(NodeEntry entry, String prefix) {
		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			handler.onFileAdded(entry, prefix);
		}
	}

	/**
	 * Each handler receives the output of the one before it. With handlers [A, B] the result is
	 * B.transformNode(A.transformNode(treeChange)).
	 */
	public ContentStream applyToTree(NodeEntry entry, String prefix, ContentStream treeChange) {
		for (Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;
			treeChange = handler.transformNode(entry, prefix, treeChange);
		}
		return treeChange;
	}

	public AttributeFileSet getAttributeSet() {
		return attributeSet;
	}

	/**
	 * Calls the supplied factory, and throws UncheckedKitException when none was set.
	 */
	public PropertiesManager recreatePropertiesManager() {
		if (propertiesFactory != null) {
			return propertiesFactory.get();
		} else {
			throw new UncheckedKitException("Unable to recreate properties manager: properties manager factory is not specified");
		}
	}

	/**
	 * Puts the lines every lister gives for the current mode into one root file with an empty
	 * prefix. The file joins the set only if it has lines, but propagation runs over all collected
	 * files in either case.
	 */
	private void loadAttributeTree(final NodeEntry entry) {
		AttributeFile file = new AttributeFile("");

		List rules = new ArrayList();
		for (final Object h1 : handlers) {
			PropertyHandler handler = (PropertyHandler) h1;

			if (!(handler instanceof AttributeLister)) {
				continue;
			}

			AttributeLister lister = (AttributeLister) handler;
			for (Object o : lister.listAttributes(mode)) {
				AttributeLine nativeLine = (AttributeLine) o;
				file.addLine(nativeLine);
				rules.add(nativeLine);
			}
		}
		if (file.getLines().size() > 0) {
			attributeSet.addFile(file);
		}

		propagateAttributes(rules, collectFiles(entry.getRoot()));
	}

	/**
	 * For each path only the first AttributeLine whose pattern matches is used. Each attribute in
	 * it whose value is neither null nor UNSET adds an updater that sets that key to UNSET for the
	 * path. Example: a matching line that gives values to keys k1 and k2 adds two updaters for
	 * that path.
	 */
	private void propagateAttributes(List rules, List relativePaths) {
		for (final Object path1 : relativePaths) {
			String path = (String) path1;
			for (Object o : rules) {
				Line item = (Line) o;
				if (!(item instanceof AttributeLine)) {
					continue;
				}
				AttributeLine line = (AttributeLine) item;
				IgnorePattern pattern = line.getPattern();
				if (pattern == null) {
					continue;
				}

				boolean match = pattern.matchesName(path);
				if (!match) {
					continue;
				}

				for (Object o1 : line.getAttributes()) {
					AttrSetting slot = (AttrSetting) o1;
					AttrValue value = slot.getValue();
					if (value != null && value != AttrValue.UNSET) {
						PropertyUpdater newRule = PropertyUpdater.create(path,
								new AttrSetting(slot.getKey(), AttrValue.UNSET), false);
						attributeSet.addUpdater(newRule);
					} else {
						// do not instantiate default values...
					}
				}
				// Stops at the first matching line, so later rules are not checked for this path.
				break;
			}
		}
	}

	// Collects the paths of all files and symlinks below the root that the matcher does not ignore.
	@SneakyThrows
	private List collectFiles(NodeEntry root) {
		List files = new ArrayList();
		TreeWalker walker = new TreeWalker();
		walker.addTree(root);
		walker.setFilter(ChangeFilter.ACCEPT_ALL);
		walker.setListener(new FileCollector(this, files));
		// Both checked exceptions from the walk are wrapped in the kit exception type.
		try {
			walker.run();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
		return files;
	}

	/**
	 * If this directory's .gitattributes node has an id, its blob is parsed with the prefix as
	 * base path and added to the shared set. The node is then cleared from the entry, and
	 * writeGitAttributes builds it again from the set at endTree.
	 */
	private void loadGitAttributes(NodeEntry entry, String prefix) {
		entry.setPath(".gitattributes");
		CommitId commitId = entry.getNode().getCommitId();
		if (commitId != null) {
			byte[] data = repositoryContext.readBlob(commitId);
			Log.getInstance().debug("Attributes loading started properties manager");
			AttributeFile attributeFile = IgnoreLoader.parseAttributes(prefix, data, repositoryContext.getPathMapper());
			Log.getInstance().debug("Attributes loading finished properties manager");
			attributeSet.addFile(attributeFile);
		}
		entry.setNode(SvnNode.NULL_NODE);
		entry.apply();
	}

	/**
	 * Only at the root is the .gitsvnattributes tree read, recursively, into svnAttributesTree. At
	 * every level the entry of that name is cleared, and writeSvnAttributes writes it back at the
	 * root.
	 */
	private void loadSvnAttributes(NodeEntry entry, String prefix) {
		if (prefix.equals("")) {
			entry.setPath(SVN_ATTRIBUTES_FILE);
			CommitId commitId = entry.getNode().getCommitId();
			if (commitId != null) {
				svnAttributesTree.readTreeRecursive(repositoryContext, commitId, true);
			}
		}
		entry.setPath(SVN_ATTRIBUTES_FILE);
		entry.setNode(SvnNode.NULL_NODE);
		entry.apply();
	}

	private void writeGitAttributes(NodeEntry entry, String prefix) {
		entry.setPath(".gitattributes");
		SvnNode node = entry.getNode();
		// A node of that name that is neither replaced nor a file, such as a directory, is left in
		// place. The path is reset, a warning is logged and the section is dropped.
		if (!node.isReplaced() && !node.getKind().isFile()) {
			// just skip it...
			entry.setPath(null);
			Log.getInstance().warn("Can't overwrite not file at " + PathUtils.join(prefix, ".gitattributes"));
			attributeSet.removeSection(prefix);
			return;
		}
		Section record = attributeSet.findSection(prefix);
		// Only a section recorded for exactly this prefix is written, and an empty one removes the
		// file.
		if (record != null && record.getPath().equals(prefix)) {
			if (record.getEntries().size() == 0) {
				entry.setNode(SvnNode.NULL_NODE);
			} else {
				CommitId commitId = ExecutableSupport.resolveBlobIdFor(repositoryContext, record, repositoryContext.getPathMapper());
				// A replaced node is swapped for a new file entry before it takes the blob id.
				if (node.isReplaced()) {
					node = new TreeEntry(".gitattributes", true);
					entry.setNode(node);
				}
				node.setCommitId(commitId);
			}
		}
		// The section is removed whether or not it was written, so the set no longer holds it
		// after this directory.
		attributeSet.removeSection(prefix);
	}

	/**
	 * Works only at the root. A non-empty svnAttributesTree is written with all its subtrees,
	 * leaving out entries without ids, and the node becomes a tree with that id. An empty tree
	 * removes the entry.
	 */
	private void writeSvnAttributes(NodeEntry entry, String prefix) {
		if (prefix.equals("")) {
			entry.setPath(SVN_ATTRIBUTES_FILE);
			if (!svnAttributesTree.isEmpty()) {
				SvnNode node = entry.getNode();
				// A replaced node is removed and the node is fetched again before its kind and id
				// are set.
				if (node.isReplaced()) {
					entry.removeNode();
					node = entry.getNode();
				}
				node.setKind(EntryType.TREE);
				CommitId commitId = svnAttributesTree.writeTreeRecursive(repositoryContext, true, true);
				node.setCommitId(commitId);
			} else {
				entry.setNode(SvnNode.NULL_NODE);
			}
		}
	}
}
