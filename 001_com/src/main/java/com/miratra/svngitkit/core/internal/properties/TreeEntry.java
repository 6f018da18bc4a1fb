/*
 * Holds one tree node: its name, object id, kind, executable flag and Subversion properties. The
 * property map is built lazily on first read from the extra properties plus the pending deltas,
 * and that build consumes the deltas. compareTo orders entries by name, with non-files compared as
 * if their names ended in '/'.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.eol.PropertyStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class TreeEntry implements TreeNode, Comparable {
  private String name;

  private CommitId objectId;
  private NodeKind kind;
  private boolean executable;
  private Map<String, SVNPropertyValue> svnProperties;
  private Map<String, SVNPropertyValue> extraProperties;
  private List<PropertyStore> propertyDeltas;

  public TreeEntry() {
    this(false);
  }

  public TreeEntry(boolean isFile) {
    this(null, isFile);
  }

  /**
   * A false isFile gives kind TREE; svnProperties stays null until it is first read.
   */
  public TreeEntry(String aName, boolean isFile) {
    name = aName;
    objectId = null;
    executable = false;
    kind = isFile ? NodeKind.FILE : NodeKind.TREE;
    svnProperties = null;
    extraProperties = new HashMap<String, SVNPropertyValue>();
    propertyDeltas = new ArrayList<PropertyStore>();
  }

  /**
   * Null sorts before any entry. Example: file a.txt against directory a compares a.txt with a/,
   * and '.' < '/' puts the file first. This compares UTF-16 chars, whereas DirectoryEntry compares
   * encoded bytes.
   */
  public int compareEntry(TreeEntry o) {
    if (this == o) {
      return 0;
    }
    if (o == null) {
      return 1;
    }
    return (kind.isFile() ? name : name + '/')
        .compareTo(o.getKind().isFile() ? o.name : o.name + '/');
  }

  @Override
  public void setObjectId(CommitId gitObjectId) {
    this.objectId = gitObjectId;
  }

  @Override
  public void setProperty(@NotNull String propertyName, @Nullable SVNPropertyValue propertyValue) {
    // Builds svnProperties from extras and deltas on first use. The deltas are consumed by that
    // build.
    getSvnProperties();
    if (propertyValue != null) {
      svnProperties.put(propertyName, propertyValue);
    } else {
      svnProperties.remove(propertyName);
    }
  }

  /**
   * Kind is set before the flag so that setExecutable's file check sees the real kind. The copy
   * gets its own snapshot of the merged properties but no extras or deltas, and reading the
   * properties here consumes this entry's deltas.
   */
  @Override
  public TreeNode copy() {
    TreeEntry copy = new TreeEntry();
    copy.setObjectId(getObjectId());
    copy.setName(getName());
    copy.setKind(getKind());
    copy.setExecutable(isExecutable());
    copy.svnProperties = new HashMap<String, SVNPropertyValue>(getSvnProperties());
    return copy;
  }

  @Override
  @Nullable
  public CommitId getObjectId() {
    return objectId;
  }

  @Override
  public void setName(String aName) {
    this.name = aName;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  @NotNull
  public NodeKind getKind() {
    return kind;
  }

  @Override
  public boolean isMissing() {
    return false;
  }

  /**
   * Once built, the map is kept, so deltas set later through setPropertyDeltas are never merged
   * in.
   */
  @Override
  @NotNull
  public Map<String, SVNPropertyValue> getSvnProperties() {
    if (svnProperties == null) {
      mergeProperties();
    }
    return svnProperties;
  }

  @Override
  @NotNull
  public Map<String, SVNPropertyValue> getExtraProperties() {
    return extraProperties;
  }

  /**
   * The list is kept by reference, so the clear in mergeProperties empties the caller's list.
   */
  @Override
  public void setPropertyDeltas(@NotNull List<PropertyStore> deltas) {
    this.propertyDeltas = deltas;
  }

  @Override
  public void setExecutable(boolean isExecutable) {
    Log.check(!isExecutable || kind.isFile());
    this.executable = isExecutable;
  }

  @Override
  public void setKind(NodeKind aKind) {
    this.kind = aKind;
  }

  @Override
  public boolean isExecutable() {
    return executable;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Later deltas override earlier ones and the extras. Example: extras {a=1} with deltas [{a=2},
   * {b=3}] give {a=2, b=3}.
   */
  private void mergeProperties() {
    svnProperties = new HashMap<String, SVNPropertyValue>();
    svnProperties.putAll(extraProperties);
    for (PropertyStore propertyDelta : propertyDeltas) {
      svnProperties.putAll(propertyDelta.getProperties());
    }
    propertyDeltas.clear();
  }

  @Override
  public int compareTo(Object other) {
    return compareEntry((TreeEntry) other);
  }
}
