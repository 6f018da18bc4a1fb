/*
 * Holds one Git tree directory in memory as a list of child nodes and converts it to and from Git
 * tree objects. writeTreeRecursive gets its bytes from serializeTree, which sorts a copy of the
 * children into Git tree order, stores them through a JGit ObjectInserter and records the new id
 * on this node. readTreeRecursive walks a stored tree one level at a time. It appends a
 * DirectoryEntry for each subtree and a TreeEntry for everything else, and can then descend into
 * the subtrees. A child's Git mode maps to its kind and executable flag through setTypeFromMode,
 * and back through toFileMode.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.filter.GitObjectWriter;
import com.miratra.svngitkit.core.internal.encoding.TextSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.error.GitKitException2;

public class DirectoryEntry extends TreeEntry implements Iterable<TreeNode> {
  private final ArrayList<TreeNode> entries = new ArrayList<TreeNode>();

  public DirectoryEntry() {
    super(false);
    setObjectId((CommitId) null);
    setName("");
  }

  @Override
  public Iterator<TreeNode> iterator() {
    return entries.iterator();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public void addEntry(TreeNode entry) {
    entries.add(entry);
  }

  public void removeEntry(TreeNode entry) {
    entries.remove(entry);
  }


  /**
   * Removes only the first child with that name; nothing happens when none matches.
   */
  public void removeEntryNamed(String name) {
    TreeNode child = findEntry(name);
    if (child != null) {
      removeEntry(child);
    }
  }

  /**
   * Appends without checking names, so two calls with the same name give two children that would
   * both be serialized; getOrCreateDirectory checks first.
   */
  public DirectoryEntry addDirectory(String name) {
    DirectoryEntry entry = new DirectoryEntry();
    entry.setName(name);
    entry.setExecutable(false);
    entry.setObjectId((CommitId) null);
    entries.add(entry);
    return entry;
  }

  /**
   * Returns null rather than replacing when the name belongs to a child of another kind, such as a
   * file.
   */
  @Nullable
  public DirectoryEntry getOrCreateDirectory(String name) {
    TreeNode child = findEntry(name);
    if (child != null) {
      return child.getKind() == NodeKind.TREE ? (DirectoryEntry) child : null;
    }
    return addDirectory(name);
  }

  public TreeEntry addFile(String name) {
    TreeEntry entry = new TreeEntry(name, true);
    entries.add(entry);
    return entry;
  }

  /**
   * Same rule for files: an existing child with that name that is not FILE, for example a symlink
   * or a directory, yields null.
   */
  @Nullable
  public TreeEntry getOrCreateFile(String name) {
    TreeNode child = findEntry(name);
    if (child != null) {
      return child.getKind() == NodeKind.FILE ? (TreeEntry) child : null;
    }
    return addFile(name);
  }

  /**
   * Linear scan with exact, case-sensitive comparison; when names repeat, the first match wins.
   */
  @Nullable
  public TreeNode findEntry(String name) {
    for (TreeNode child : entries) {
      if (child.getName().equals(name)) {
        return child;
      }
    }
    return null;
  }

  public CommitId writeTree(GitSvnRepository context) {
    return writeTreeRecursive(context, false, false);
  }

  /**
   * With forced, each DirectoryEntry child is written first, depth first, so its new id is in
   * place before this level is serialized. With allowNullObjectIds, children still lacking an id
   * are left out of the tree.
   */
  @SneakyThrows
  public CommitId writeTreeRecursive(GitSvnRepository context, final boolean allowNullObjectIds, boolean forced) {
    if (forced) {
      for (TreeNode entry : entries) {
        if (entry instanceof DirectoryEntry) {
          DirectoryEntry subDirectory = (DirectoryEntry) entry;
          subDirectory.writeTreeRecursive(context, allowNullObjectIds, forced);
        }
      }
    }

    ObjectId oid;
    ObjectInserter inserter;
    try {
      inserter = context.getRepository().newObjectInserter();
    } catch (Exception e) {
      throw new GitKitException2(e.getMessage(), e);
    }
    byte[] raw = serializeTree(allowNullObjectIds, context.getCommitHandlerOrNull());
    try {
      oid = inserter.insert(Constants.OBJ_TREE, raw);
      // Flush comes before close, and close runs in finally even when the insert fails.
      inserter.flush();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      inserter.close();
    }
    // The id is stored on this node as well as returned, so a parent serialized afterwards picks
    // it up.
    CommitId id = CommitId.ofNonZero(oid);
    setObjectId(id);
    return id;
  }


  /**
   * Unlike writeTreeRecursive, this leaves the node's own object id unchanged and writes no
   * subdirectories.
   */
  public CommitId writeTreeWith(GitObjectWriter gitObjectWriter, TextSource target) throws GitKitException2 {
    // A null id from the writer is reported as GitKitException2.
    ObjectId oid = gitObjectWriter.insertTree(serializeTree(false, target));
    if (oid == null) {
      throw new GitKitException2("An error occurred while writing tree object");
    }
    return CommitId.ofNonZero(oid);
  }

  /**
   * Each child becomes one record: mode bytes, a space, the encoded name, a zero byte and the raw
   * object id. Sorting a copy leaves the live list in its own order.
   */
  @SneakyThrows
  public byte[] serializeTree(boolean allowNullObjectIds, TextSource commitHandler) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    List<TreeNode> sorted = new ArrayList<TreeNode>(entries);
    sortEntries(commitHandler, sorted);
    for (TreeNode entry : sorted) {
      CommitId objectId = entry.getObjectId();
      if (allowNullObjectIds && objectId == null) {
        continue;
      }
      FileMode toOSPerms = toFileMode(entry);
      String name = entry.getName();
      Log.checkNotNull(objectId);
      Log.checkNotNull(name);
      try {
        toOSPerms.copyTo(bo);
        bo.write(' ');
        bo.write(commitHandler.encode(name));
        bo.write(0);
        if (objectId != null) {
          objectId.writeRawTo(bo);
        } else {
          CommitId.zero().writeRawTo(bo);
        }
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      }
    }
    return bo.toByteArray();
  }

  // Sorts by encoded name; non-file entries compare as if their name ended with '/'.
  private static void sortEntries(final TextSource commitHandler, List<TreeNode> sorted) throws GitKitException2 {
    // Names are encoded once up front, so the comparator never re-encodes. Example: file a.txt,
    // directory a and file a0 compare as a.txt, a/ and a0. Because '.' (0x2E) < '/' (0x2F) < '0'
    // (0x30), the order is a.txt, a, a0.
    final Map<TreeNode, byte[]> byteNames = new HashMap<TreeNode, byte[]>();
    for (TreeNode entry : sorted) {
      byteNames.put(entry, commitHandler.encode(entry.getKind().isFile() ? entry.getName() : entry.getName() + '/'));
    }


    Collections.sort(sorted,
        new Comparator<TreeNode>() {
          @Override
          public int compare(TreeNode first, TreeNode second) {
            if (first == second) {
              return 0;
            }
            if (first == null) {
              return -1;
            }
            if (second == null) {
              return 1;
            }
            return compareBytes(byteNames.get(first), byteNames.get(second));
          }
        });
  }

  /**
   * Compares the arrays lexicographically as unsigned bytes; when one array is a prefix of the
   * other, the shorter comes first. Example: {0x61} against {0x61, 0x2F} returns -1.
   */
  static int compareBytes(byte[] left, byte[] right) {
    final int lcnt = left.length;
    final int rcnt = right.length;
    final int cnt = Math.min(lcnt, rcnt);
    for (int k = 0; k < cnt; k++) {
      final byte lb = left[k];
      final byte rb = right[k];
      if (lb != rb) {
        return compareByte(lb, rb);
      }
    }
    if (lcnt == rcnt) {
      return 0;
    }
    return lcnt < rcnt ? -1 : 1;
  }

  /**
   * Masking with 0xff maps bytes to 0..255, so 0xC3 (195) sorts after 'a' (97); compared as signed
   * it would be -61 and sort first.
   */
  private static int compareByte(byte lb, byte rb) {
    return (lb & 0xff) - (rb & 0xff);
  }

  /**
   * Reads only the direct children; subdirectories get just their names and ids.
   */
  public void readTree(GitSvnRepository context, CommitId objectId) {
    readTreeRecursive(context, objectId, false);
  }

  /**
   * Children are appended to the current list, which is not cleared first. The walk is
   * non-recursive and accepts everything, so each step yields one direct child, whose raw path is
   * decoded with the repository's text handler and cut to its base name.
   */
  @SneakyThrows
  public void readTreeRecursive(GitSvnRepository context, CommitId objectId, boolean recursive) {
    final Repository repo = context.getRepository();
    TextSource commitHandler = context.getCommitHandlerOrNull();
    setObjectId(objectId);
    TreeWalk walk;
    try {
      walk = new TreeWalk(repo);
      walk.reset();
      walk.addTree(CommitId.toObjectId(objectId));
    } catch (IOException e) {
      throw new GitKitException2("Cannot parse tree " + objectId, e);
    }
    walk.setRecursive(false);
    walk.setFilter(TreeFilter.ALL);
    try {
      while (walk.next()) {
        String objectName = PathUtils.getBaseName(
            commitHandler.decode(walk.getRawPath()));
        FileMode objectMode = walk.getFileMode(0);

        CommitId objectIdInMode = CommitId.ofNonZero(walk.getObjectId(0));

        TreeEntry objectProp = objectMode == FileMode.TREE
            ? new DirectoryEntry()
            : new TreeEntry();
        objectProp.setName(objectName);
        objectProp.setObjectId(objectIdInMode);
        // Any mode other than regular, executable, symlink, tree or gitlink throws
        // UnsupportedOperationException and ends the read.
        setTypeFromMode(objectProp, objectMode);
        if (objectProp.getKind().isTree() && !FileMode.TREE.equals(objectMode)) {
          Log.get().info("A record with mode " + objectMode.toString() + " is considered as \"tree\" in " + objectId);
        }
        addEntry(objectProp);
      }
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
    // Recursion starts only after the whole listing is read and uses each subtree's stored id.
    if (recursive) {
      for (TreeNode entry : entries) {
        if (entry instanceof DirectoryEntry) {
          DirectoryEntry subDirectory = (DirectoryEntry) entry;
          subDirectory.readTreeRecursive(context, subDirectory.getObjectId(), recursive);
        }
      }
    }
  }

  public int size() {
    return entries.size();
  }

  /**
   * Reorders the live list, which changes iteration order but not the written tree, because
   * serializeTree sorts its own copy.
   */
  public void sortBy(Comparator<TreeNode> comparator) {
    Collections.sort(entries, comparator);
  }

  /**
   * Kind is set before the executable flag because setExecutable checks that only files are
   * executable. Symlinks, trees and gitlinks keep the flag they already had.
   */
  private static void setTypeFromMode(TreeNode entry, FileMode mode) {
    if (mode == FileMode.REGULAR_FILE) {
      entry.setKind(NodeKind.FILE);
      entry.setExecutable(false);
    } else if (mode == FileMode.EXECUTABLE_FILE) {
      entry.setKind(NodeKind.FILE);
      entry.setExecutable(true);
    } else if (mode == FileMode.SYMLINK) {
      entry.setKind(NodeKind.SYMLINK);
    } else if (mode == FileMode.TREE) {
      entry.setKind(NodeKind.TREE);
    } else if (mode == FileMode.GITLINK) {
      entry.setKind(NodeKind.GITLINK);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Inverse of setTypeFromMode: a FILE maps to the executable or regular mode according to its
   * flag, and any other kind throws UnsupportedOperationException.
   */
  private static FileMode toFileMode(TreeNode entry) {
    NodeKind kind = entry.getKind();
    if (kind == NodeKind.FILE) {
      return entry.isExecutable() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
    }
    if (kind == NodeKind.SYMLINK) {
      return FileMode.SYMLINK;
    }
    if (kind == NodeKind.TREE) {
      return FileMode.TREE;
    }
    if (kind == NodeKind.GITLINK) {
      return FileMode.GITLINK;
    }
    throw new UnsupportedOperationException();
  }
}
