package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.eol.PropertyStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Plain mutable node of an in-memory Git tree (TreeDirectory holds them). The copied flag stands
 * for the executable bit. The node's SVN properties (getAttributes) are built lazily from its own
 * properties (getProperties) plus the pending property sets given to setChildren.
 */
public class TreeEntry implements SvnNode, Comparable {
  private String path;
  private CommitId commitId;
  private EntryType kind;
  private boolean copied;
  /**
   * Null means the merge has not run yet; the first getAttributes or setProperty builds it.
   */
  private Map attributes;
  private Map properties;
  /**
   * Holds the pending property sets (cast to PropertyStore when merged), not child nodes.
   */
  private List children;

  public TreeEntry() {
    this(false);
  }

  public TreeEntry(boolean isFile) {
    this(null, isFile);
  }

  public TreeEntry(String name, boolean isFile) {
    path = name;
    commitId = null;
    copied = false;
    kind = isFile ? EntryType.FILE : EntryType.TREE;
    attributes = null;
    properties = new HashMap();
    children = new ArrayList();
  }

  /**
   * Orders by name, with '/' appended to directory names.
   */
  public int compareEntry(TreeEntry o) {
    if (this == o) {
      return 0;
    }
    // Null sorts before every entry.
    if (o == null) {
      return 1;
    }
    // File "a" against directory "a" is "a" against "a/", so the file comes first. File "a.txt"
    // against directory "a" is "a.txt" against "a/"; '.' sorts below '/', so "a.txt" comes first.
    return (kind.isFile() ? path : path + '/').compareTo(o.getKind().isFile() ? o.path : o.path + '/');
  }

  @Override
  public int compareTo(Object other) {
    // Any other type than TreeEntry throws ClassCastException.
    return compareEntry((TreeEntry) other);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public void setPath(String path) {
    this.path = path;
  }

  @Override
  public CommitId getCommitId() {
    return commitId;
  }

  @Override
  public void setCommitId(CommitId commitId) {
    this.commitId = commitId;
  }

  @Override
  public EntryType getKind() {
    return kind;
  }

  @Override
  public void setKind(EntryType kind) {
    this.kind = kind;
  }

  @Override
  public boolean isCopied() {
    return copied;
  }

  @Override
  public void setCopied(boolean copied) {
    // Only files carry the executable bit, so setKind comes first.
    Log.check(!copied || kind.isFile());
    this.copied = copied;
  }

  @Override
  public boolean isReplaced() {
    return false;
  }

  @Override
  public Map getAttributes() {
    if (attributes == null) {
      mergeProperties();
    }
    return attributes;
  }

  @Override
  public Map getProperties() {
    return properties;
  }

  @Override
  public void setChildren(List children) {
    // The sets only count while attributes is still null, because mergeProperties runs just once.
    this.children = children;
  }

  @Override
  public void setProperty(String name, SVNPropertyValue value) {
    if (attributes == null) {
      mergeProperties();
    }
    if (value != null) {
      attributes.put(name, value);
    } else {
      attributes.remove(name);
    }
  }

  /**
   * The copy keeps the name, id, kind, executable bit and SVN properties; its own properties and
   * pending sets start empty.
   */
  @Override
  public SvnNode snapshot() {
    TreeEntry copy = new TreeEntry();
    copy.setCommitId(getCommitId());
    copy.setPath(getPath());
    copy.setKind(getKind());
    // The check in setCopied reads the kind, so setKind has to run first.
    copy.setCopied(isCopied());
    // getAttributes merges this node's pending sets first. The copy gets its own map, so
    // setProperty on it leaves this node alone.
    copy.attributes = new HashMap(getAttributes());
    return copy;
  }

  @Override
  public String toString() {
    return path;
  }

  /**
   * Pending sets are applied in list order over the node's own properties, then dropped, so each
   * is applied once.
   */
  private void mergeProperties() {
    attributes = new HashMap();
    // Own properties go in first, so a pending set overrides a property of the same name, and a
    // later set overrides an earlier one.
    attributes.putAll(properties);
    for (Object child : children) {
      attributes.putAll(((PropertyStore) child).getProperties());
    }
    // This empties the very list passed to setChildren, so the caller's list is emptied too.
    children.clear();
  }
}
