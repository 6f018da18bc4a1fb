/*
 * Coordinates an ordered list of property handlers while tree editors walk the directories of a
 * revision, and keeps .gitattributes and .gitsvnattributes in step with the properties. applyTo
 * runs when a directory is entered: it loads the attribute rules into the shared AttributeFileSet
 * and marks both files deleted, then calls each handler's visitTree. postProcess runs when the
 * directory is done and writes the files back, from the collected sections and from the in-memory
 * rootDirectory tree. Reads and content filters pass through the handlers from last to first,
 * while a property write reaches only the first handler that accepts the name.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.fetch.ChangeFilter;
import com.miratra.svngitkit.core.fetch.DiffListener;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.autoprops.EntryLister;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.ignore.AttributeFile;
import com.miratra.svngitkit.core.internal.ignore.AttributeFileSet;
import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttrValue;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;
import com.miratra.svngitkit.core.internal.ignore.Line;
import com.miratra.svngitkit.core.internal.ignore.PropertyUpdater;
import com.miratra.svngitkit.core.internal.ignore.Section;
import com.miratra.svngitkit.core.internal.eol.AbstractAttributeHandler;
import com.miratra.svngitkit.core.internal.eol.PropertyCollector;
import com.miratra.svngitkit.core.internal.eol.PropertyHandler;
import com.miratra.svngitkit.core.internal.eol.PropertyStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.error.GitKitException2;

public class PropertiesManager {
  /**
   * Name of the root-level entry that holds the rootDirectory tree; it is read and written only at
   * path "".
   */
  public static final String SVN_ATTRIBUTES_FILE = ".gitsvnattributes";
  private static final Collection<String> INTERNAL_SVN_PROPERTIES = new LinkedList<String>();

  static {
    INTERNAL_SVN_PROPERTIES.add("svn:wc:ra_dav:version-url");
    INTERNAL_SVN_PROPERTIES.add("svn:entry:committed-rev");
    INTERNAL_SVN_PROPERTIES.add("svn:entry:last-author");
    INTERNAL_SVN_PROPERTIES.add("svn:entry:uuid");
    INTERNAL_SVN_PROPERTIES.add("svn:entry:committed-date");
    INTERNAL_SVN_PROPERTIES.add("svnkit:entry:sha1-checksum");
  }

  /**
   * Exact, case-sensitive match against the six names listed above.
   */
  public static boolean isNotInternalProperty(String propertyName) {
    return !INTERNAL_SVN_PROPERTIES.contains(propertyName);
  }

  /**
   * Copies every option except the third constructor argument, which is forced to false.
   */
  @NotNull
  public static GitSvnSettings copyWithoutFlag(@NotNull GitSvnSettings options) {
    return new GitSvnSettings(
        options.isExternals(),
        options.isIgnore(),
        false,
        options.isProcessTags(),
        options.isSpecialFile(),
        options.isExecutableFlag()
    );
  }

  public static boolean hasTextProperties(@NotNull GitSvnSettings options) {
    return options.isEol() || options.isIgnore() || options.isSpecialFile();
  }

  public static boolean needsEolNormalization(@NotNull GitSvnSettings options) {
    return options.isEol() || options.isSpecialFile();
  }

  /**
   * The checks run in order, and with the special-file option every name passes; svn:special and
   * svn:executable always pass. Example: with only the eol option, svn:keywords fails every check
   * and returns false, while svn:mime-type returns true.
   */
  public static boolean appliesTo(@NotNull String propertyName, @NotNull GitSvnSettings options) {
    if (options.isEol() && ("svn:eol-style".equals(propertyName) || "svn:mime-type".equals(propertyName))) {
      return true;
    }
    if (options.isIgnore() && ("svn:ignore".equals(propertyName))) {
      return true;
    }
    if (options.isExternals() && ("svn:externals".equals(propertyName))) {
      return true;
    }
    if (options.isSpecialFile()) {
      return true;
    }
    if ("svn:special".equals(propertyName)) {
      return true;
    }
    if ("svn:executable".equals(propertyName)) {
      return true;
    }
    return false;
  }
  private final GitSvnRepository context;
  /**
   * Order matters: reads and filters run from the last handler to the first, and writes stop at
   * the first handler that accepts.
   */
  private final List<PropertyHandler> handlers;
  /**
   * Filled from .gitsvnattributes when the root is entered and written back when the root is
   * finished.
   */
  private final DirectoryEntry rootDirectory;
  private final long baseRevision;
  private final Collection<String> ignoredNames;
  /**
   * A single set shared with every AbstractAttributeHandler passed to addHandler.
   */
  private final AttributeFileSet attributes;
  final BranchBinding options;
  final PathFilter attributeSources;
  private PropertyRuleSet eolStore;
  private boolean recursive;
  private Provider propertiesFactory;

  public PropertiesManager(GitSvnRepository context,
                           FetchState fetchState,
                           Collection<String> ignoredNames,
                           BranchBinding options,
                           long baseRevision) {
    this.context = context;
    rootDirectory = new DirectoryEntry();
    this.options = options;
    this.baseRevision = baseRevision;
    this.ignoredNames = ignoredNames;
    handlers = new ArrayList<PropertyHandler>();
    attributes = new AttributeFileSet();
    eolStore = PropertyRuleSet.PLAIN;
    // Built from the metadata's admin, ignored and module paths under the fetch root.
    attributeSources = PathFilter.create(context.getMetadata().getAdminDirs(fetchState.getRootPath()),
                                         context.getMetadata().getIgnoredPaths(fetchState.getRootPath()),
                                         context.getMetadata().getSvnModulePaths(fetchState.getRootPath()));
    propertiesFactory = null;
  }

  @NotNull
  public DirectoryEntry getRootDirectory() {
    return rootDirectory;
  }

  public void setEolStore(@NotNull PropertyRuleSet eolStore) {
    this.eolStore = eolStore;
  }

  /**
   * Only handlers already added get the flag; addHandler does not pass it on.
   */
  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
    for (PropertyHandler handler : handlers) {
      handler.setActive(recursive);
    }
  }

  public void setPropertiesFactory(Provider propertiesFactory) {
    this.propertiesFactory = propertiesFactory;
  }

  public void initialize() {

  }

  /**
   * Handler 0 is merged last, so its values win on shared names. Example: if handlers A then B
   * give svn:eol-style as native and LF, B is merged first and A's native is the result.
   */
  public Map<String, SVNPropertyValue> getProperties(WorkItem item, String path) {
    Map<String, SVNPropertyValue> result = new HashMap<String, SVNPropertyValue>();
    for (int i = handlers.size() - 1; i >= 0; i--) {
      PropertyHandler handler = handlers.get(i);
      result.putAll(handler.readProperties(item, path));
    }
    return result;
  }

  /**
   * Same last-to-first order; a handler returning null adds nothing, so the list can be shorter
   * than the handler list.
   */
  public List<PropertyStore> getPropertyOverrides(@NotNull WorkItem item, @NotNull String path) {
    List<PropertyStore> result = new ArrayList<PropertyStore>();
    for (int i = handlers.size() - 1; i >= 0; i--) {
      PropertyStore overrides = handlers.get(i).getStore(item, path);
      if (overrides != null) {
        result.add(overrides);
      }
    }
    return result;
  }

  public void afterAdd(WorkItem item, String path) {
    for (PropertyHandler handler : handlers) {
      handler.loadIfMissing(item, path);
    }
  }

  /**
   * Keys found only on the left are cleared with null, and keys whose value changed get the right
   * value. Then every right key is passed again with its value, whether or not it changed.
   */
  public void diffProperties(WorkItem item, String path, TreeNode left, TreeNode right) {
    Map<String, SVNPropertyValue> leftProps = left.getSvnProperties();
    Map<String, SVNPropertyValue> rightProps = right.getSvnProperties();
    for (String key : leftProps.keySet()) {
      SVNPropertyValue rightProp = rightProps.get(key);
      if (rightProp == null) {
        setProperty(item, path, key, null);
      } else if (!rightProp.equals(leftProps.get(key))) {
        setProperty(item, path, key, rightProp);
      }
    }
    for (String key : rightProps.keySet()) {
      setProperty(item, path, key, rightProps.get(key));
    }
  }

  /**
   * Only the first accepting handler receives the value; when no handler accepts, the value is
   * dropped.
   */
  public void setProperty(WorkItem item, String path, String propertyName, SVNPropertyValue propertyValue) {
    for (PropertyHandler handler : handlers) {
      if (handler.acceptsProperty(propertyName)) {
        handler.setProperty(item, path, propertyName, propertyValue);
        break;
      }
    }
  }

  public void clearProperties(WorkItem item, String path) {
    for (PropertyHandler handler : handlers) {
      handler.reloadProperties(item, path);
    }
  }

  /**
   * The attribute section for path is removed only when an EntryLister handler is present.
   */
  public void onRemove(WorkItem item, String path) {
    for (PropertyHandler handler : handlers) {
      handler.finishDirectory(item, path);
    }
    if (hasGitAttributeHandler()) {
      attributes.removeSection(path);
    }
  }

  public void onMove(WorkItem item, String path) {
    for (PropertyHandler handler : handlers) {
      handler.clearState(item, path);
    }
  }

  /**
   * Each handler receives the previous handler's output, starting from the last handler, so
   * handler 0's transformation is applied last.
   */
  public BlobContent applyFilters(WorkItem item, String path, BlobContent content) {
    for (int i = handlers.size() - 1; i >= 0; i--) {
      PropertyHandler handler = handlers.get(i);
      content = handler.transformEntry(item, path, content);
    }
    return content;
  }

  /**
   * Handlers flush first. Then .gitattributes is written only when an EntryLister handler is
   * present, and .gitsvnattributes only when a PropertyCollector handler is present.
   */
  public void postProcess(WorkItem item, String path) {
    for (PropertyHandler handler : handlers) {
      handler.flushMatching(item, path);
    }

    if (hasGitAttributeHandler()) {
      updateGitattributes(item, path);
    }
    if (hasEolHandler()) {
      writeSvnAttributes(item, path);
    }
  }

  /**
   * This directory's attribute rules join the shared set before any handler's visitTree runs.
   * Rules are generated from the EntryLister handlers only at the root path, and only when no
   * .gitattributes entry exists there.
   */
  public WorkItem applyTo(WorkItem item, String path, boolean isSubmodule) {
    if (hasGitAttributeHandler()) {
      if (isGitattributesEmpty(item, path) && path.length() == 0) {
        loadGitattributes(item);
      }
      loadGitattributesFile(item, path);
    }
    if (hasEolHandler()) {
      loadGitsvnattributes(item, path);
    }

    for (PropertyHandler handler : handlers) {
      handler.visitTree(item, path, isSubmodule);
    }
    return item;
  }

  public void addHandler(PropertyHandler handler) {
    handlers.add(handler);
    if (handler instanceof AbstractAttributeHandler) {
      ((AbstractAttributeHandler) handler).setRules(attributes);
    }
  }

  public List<PropertyHandler> getHandlers() {
    return Collections.unmodifiableList(handlers);
  }

  private boolean hasEolHandler() {
    for (PropertyHandler handler : handlers) {
      if (handler instanceof PropertyCollector) {
        return true;
      }
    }
    return false;
  }

  private boolean hasGitAttributeHandler() {
    for (PropertyHandler handler : handlers) {
      if (handler instanceof EntryLister) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public AttributeFileSet getAttributes() {
    return attributes;
  }

  /**
   * Ignores both arguments and returns the collection given to the constructor.
   */
  public Collection<String> getIgnoredNamesFor(WorkItem item, String path) {
    return ignoredNames;
  }

  /**
   * Points the item at .gitattributes, returns true when that entry is missing, and resets the
   * path to null before returning.
   */
  private boolean isGitattributesEmpty(WorkItem item, String directoryPath) {
    item.setPath(".gitattributes");
    TreeNode present = item.getResult();
    boolean valid = present.isMissing();
    item.setPath(null);
    return valid;
  }

  /**
   * Gathers the lines each EntryLister derives from eolStore into one root-level file, which is
   * registered only if it has at least one line. The same lines then drive applyAttributeOverrides
   * for the root's direct children.
   */
  private void loadGitattributes(WorkItem item) {
    AttributeFile attributes = new AttributeFile("");
    List<AttributeLine> lines = new ArrayList<AttributeLine>();
    for (PropertyHandler handler : handlers) {
      if (!(handler instanceof EntryLister)) {
        continue;
      }
      EntryLister eolHandler = (EntryLister) handler;
      Collection<AttributeLine> eols = eolHandler.listEntries(eolStore);
      for (AttributeLine line : eols) {
        attributes.addLine(line);
        lines.add(line);
      }
    }
    if (attributes.getLines().size() > 0) {
      this.attributes.addFile(attributes);
    }
    applyAttributeOverrides(lines, readChildNames(item.skip()));
  }

  /**
   * For each child name, only the first line whose pattern matches counts. Each attribute of that
   * line with a set value gets an updater that unsets the key for that child. Example: a line
   * matching a.txt with keys k and m set yields two updaters, a.txt k=UNSET and a.txt m=UNSET.
   */
  private void applyAttributeOverrides(List<AttributeLine> lines, List<String> childNames) {
    for (String childName : childNames) {
      for (Line line : lines) {
        if (!(line instanceof AttributeLine)) {
          continue;
        }
        IgnorePattern pattern = ((AttributeLine) line).getPattern();
        if (pattern == null || !pattern.matchesName(childName)) {
          continue;
        }
        for (AttrSetting setting : ((AttributeLine) line).getAttributes()) {
          AttrValue value = setting.getValue();
          // Null and UNSET values need no override.
          if (value == null || value == AttrValue.UNSET) {
            continue;
          }

          PropertyUpdater updater = PropertyUpdater.create(childName,
                                                           new AttrSetting(setting.getKey(), AttrValue.UNSET),
                                                           false);
          attributes.addUpdater(updater);
        }
        break;
      }
    }
  }

  /**
   * The names of the item's direct children: the walk enters each child once and never descends
   * below them.
   */
  private List<String> readChildNames(WorkItem item) {
    final List<String> childNames = new ArrayList<String>();
    TreeWalker walker = new TreeWalker();
    walker.addItem(item);
    walker.setMode(new ChangeFilter() {
      @Override
      public boolean matches(FileChange change) {
        return true;
      }

      @Override
      public boolean matchesReverse(FileChange change) {
        // No descent: only direct children are collected.
        return false;
      }
    });
    walker.setStrategy(new DiffListener() {
      @Override
      public void enter(FileChange change) {
        childNames.add(change.getValue(0).getName());
      }

      @Override
      public void leave(FileChange change) {
      }
    });
    walker.walk();
    return childNames;
  }

  /**
   * If the existing file has an object id, it is parsed relative to directoryPath with the
   * repository's text handler and added to the shared set. The entry is then marked DELETED, and
   * updateGitattributes decides at postProcess whether to write it back.
   */
  private void loadGitattributesFile(WorkItem item, String directoryPath) {
    item.setPath(".gitattributes");
    TreeNode idAndType = item.getResult();
    CommitId objectId = idAndType.getObjectId();
    if (objectId != null) {
      byte[] blob = context.readBlob(objectId);
      Log.get().debug("Attributes loading started properties manager");
      AttributeFile fileAttributes = IgnoreLoader.parseAttributes(directoryPath,
                                                                  blob,
                                                                  context.getCommitHandlerOrNull());
      Log.get().debug("Attributes loading finished properties manager");
      attributes.addFile(fileAttributes);
    }
    item.setValue(TreeNode.DELETED);
    item.begin();
  }

  /**
   * An existing entry of that name that is not a file is left as it is, with a warning. Otherwise
   * only a section recorded for exactly this path changes the entry: an empty section deletes it,
   * and a non-empty one is built into a blob whose id goes on the entry, which is created as a
   * plain file when missing.
   */
  private void updateGitattributes(WorkItem item, String directoryPath) {
    item.setPath(".gitattributes");
    TreeNode result = item.getResult();

    if (!result.isMissing() && !result.getKind().isFile()) {
      item.setPath(null);
      Log.get().warn("Can't overwrite not file at " + PathUtils.join(directoryPath, ".gitattributes"));
      attributes.removeSection(directoryPath);
      return;
    }

    Section section = attributes.findSection(directoryPath);
    // If findSection returns a section for another path, this entry stays unchanged.
    if (section != null && section.getPath().equals(directoryPath)) {
      if (section.getEntries().size() == 0) {
        item.setValue(TreeNode.DELETED);
      } else {
        CommitId oid = CommitBuilders.build(context, section, context.getCommitHandlerOrNull());
        if (result.isMissing()) {
          result = new TreeEntry(".gitattributes", true);
          item.setValue(result);
        }
        result.setObjectId(oid);
      }
    }

    // The section is removed in every case once this directory is done.
    attributes.removeSection(directoryPath);
  }

  /**
   * Only the root reads the stored tree, fully recursively, into rootDirectory. In every directory
   * the entry is then marked DELETED, so only writeSvnAttributes at the root writes it back.
   */
  private void loadGitsvnattributes(WorkItem item, String directoryPath) {
    if (directoryPath.equals("")) {
      item.setPath(SVN_ATTRIBUTES_FILE);
      CommitId id = item.getResult().getObjectId();
      if (id != null) {
        rootDirectory.readTreeRecursive(context, id, true);
      }
    }
    item.setPath(SVN_ATTRIBUTES_FILE);
    item.setValue(TreeNode.DELETED);
    item.begin();
  }

  /**
   * Root only. An empty rootDirectory deletes the entry. Otherwise a missing entry is committed
   * first so getResult returns one to update, and the tree is written forced with
   * allowNullObjectIds: nested directories are stored first and children without ids are left out.
   */
  private void writeSvnAttributes(WorkItem item, String path) {
    if (path.equals("")) {
      item.setPath(SVN_ATTRIBUTES_FILE);
      if (rootDirectory.isEmpty()) {
        item.setValue(TreeNode.DELETED);
      } else {
        TreeNode node = item.getResult();
        if (node.isMissing()) {
          item.commit();
          node = item.getResult();
        }
        node.setKind(NodeKind.TREE);
        node.setObjectId(rootDirectory.writeTreeRecursive(context, true, true));
      }
    }
  }

  /**
   * Throws GitKitException when no factory was set through setPropertiesFactory.
   */
  public PropertiesManager recreatePropertiesManager() {
    if (propertiesFactory == null) {
      throw new GitKitException("Unable to recreate properties manager: " +
                                "properties manager factory is not specified");
    }
    return propertiesFactory.provide();
  }

  // The handler steps above under the names the tree editors use.

  public void clearState(WorkItem item, String path) {
    onMove(item, path);
  }

  public void reloadProperties(WorkItem item, String path) {
    clearProperties(item, path);
  }

  public AttributeFileSet getFileSet() {
    return getAttributes();
  }
}
