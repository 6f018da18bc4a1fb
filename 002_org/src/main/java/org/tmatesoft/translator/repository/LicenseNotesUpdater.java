/*
 * Visits the commits named by git notes trees. A note path is an object id in hex, possibly split
 * by '/' fan-out directories; it is turned into a commit id, the commit is parsed, and the commit
 * goes to the CommitVisitor with the target file and the new root's commit time. With no old root,
 * every note in the new tree is visited. Otherwise a non-recursive TreeWalk diffs old against new,
 * and changed blob paths are queued in a tree-ordered set. Queued paths sorting before an old-tree
 * entry the walk reaches are visited, those equal to it once flattened are dropped, and any left
 * at the end are visited.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.RawParseUtils;
import org.tmatesoft.translator.log.Log;

class LicenseNotesUpdater {

  /**
   * Compares two whole paths in tree order; PathComparator and flushPending both use it, so the
   * pending set and the matching against walk entries share one order.
   */
  static int comparePaths(byte[] pathA, int modeA, byte[] pathB, int modeB) {
    return compareEntries(pathA, 0, pathA.length, modeA, pathB, 0, pathB.length, modeB);
  }

  // Compares two paths in tree order; the shorter path is extended by the
  // sort suffix of its mode.
  private static int compareEntries(byte[] pathA, int start, int end, int modeA, byte[] pathB, int oStart, int oEnd, int modeB) {
    // Bytes are compared unsigned through & 0xff, so a byte of 0x80 or above sorts after every
    // ASCII byte instead of before it.
    for (; start < end && oStart < oEnd; start++, oStart++) {
      final int cmp = (pathA[start] & 0xff) - (pathB[oStart] & 0xff);
      if (cmp != 0) {
        return cmp;
      }
    }
    if (start < end) {
      // Example: file "a.txt" against tree "a": after "a" the tree side is used up, so the result
      // is '.' (46) minus '/' (47) = -1 and the file sorts first.
      return (pathA[start] & 0xff) - sortSuffix(modeB);
    }
    if (oStart < oEnd) {
      return sortSuffix(modeA) - (pathB[oStart] & 0xff);
    }
    // Identical bytes: two files or two trees compare 0, while a tree sorts after a file of the
    // same name.
    return sortSuffix(modeA) - sortSuffix(modeB);
  }

  // A tree sorts as if its path ended with '/'.
  private static int sortSuffix(int mode) {
    return FileMode.TREE.equals(mode) ? '/' : 0;
  }

  private final RevTree oldTree; // may be null
  private final RevTree newTree;
  private final RevWalk revWalk;
  private final File targetFile;
  private final Date commitDate;
  private final CommitVisitor licenseWriter;
  /**
   * Raw new-side blob paths waiting to be matched; the comparator orders by content, so arrays
   * with equal bytes collapse to one entry.
   */
  private final Set /* <byte[]> */ pendingPaths;

  private static final byte[] EMPTY_PATH = new byte[0];
  private static final Comparator PATH_COMPARATOR = new PathComparator();

  public LicenseNotesUpdater(RevCommit oldRoot, RevCommit newRoot,
      RevWalk revWalk, File targetFile, CommitVisitor licenseWriter) {
    oldTree = oldRoot == null ? null : oldRoot.getTree();
    newTree = newRoot.getTree();
    this.revWalk = revWalk;
    this.targetFile = targetFile;
    // Commit time is in seconds; multiplying by 1000L keeps the product a long, e.g. 1500000000 s
    // becomes 1500000000000 ms, beyond the int range.
    commitDate = new Date(newRoot.getCommitTime() * 1000L);
    this.licenseWriter = licenseWriter;
    pendingPaths = new TreeSet(PATH_COMPARATOR);
  }

  public void run() {
    if (oldTree == null) {
      processAllNotes();
    } else {
      // Equal tree ids mean no note changed, so nothing is visited.
      if (!newTree.copy().equals(oldTree.copy())) {
        processChanges();
      }
    }
  }

  @SneakyThrows
  private void processAllNotes() {
    // Each Note is the id of the annotated object, copied before it is looked up as a commit.
    NoteMap noteMap = NoteMap.read(revWalk.getObjectReader(), newTree);
    for (Iterator i = noteMap.iterator(); i.hasNext();) {
      Note note = (Note)i.next();
      writeLicense(note.copy());
    }
  }

  @SneakyThrows
  private void processChanges() {
    TreeWalk treeWalk = new TreeWalk(revWalk.getObjectReader());
    // Non-recursive, so a subtree is entered only when its id differs and unchanged fan-out
    // directories are skipped whole.
    treeWalk.setRecursive(false);
    treeWalk.setFilter(TreeFilter.ALL);
    treeWalk.reset(this.oldTree, this.newTree);
    while (treeWalk.next()) {
      // Entries with equal ids or non-hex names are never queued, but the else branch still
      // flushes, so queued paths meet every old-tree entry the walk reaches.
      if (!(treeWalk.getObjectId(0).equals(treeWalk.getObjectId(1)))
          && isValidPath(treeWalk.getRawPath())) {
        FileMode fileMode = treeWalk.getFileMode(1);
        if (fileMode == FileMode.TREE) {
          // Directory
          flushPending(treeWalk);
          treeWalk.enterSubtree();
        } else {
          // This is a file
          if (fileMode.getObjectType() == Constants.OBJ_BLOB) {
            pendingPaths.add(treeWalk.getRawPath());
          }
          flushPending(treeWalk);
        }
      } else {
        flushPending(treeWalk);
      }
    }
    // Paths still queued met no old-tree entry with an equal flattened name, so they are all
    // visited.
    flushRemaining();
  }

  private void flushPending(TreeWalk treeWalk) {
    if (pendingPaths.isEmpty()) {
      return;
    }
    FileMode mode2 = treeWalk.getFileMode(0);
    // An entry absent from the old tree gives nothing to match, so the queue waits for a later
    // entry.
    if (mode2 == FileMode.MISSING) {
      return;
    }
    byte[] c2 = treeWalk.getRawPath();
    for (Iterator i = pendingPaths.iterator(); i.hasNext();) {
      byte[] c1 = (byte[])i.next();
      byte[] p1 = commonPrefix(c1, c2);
      // Only the part after the directory shared with the current entry is flattened, so both
      // sides compare at the same fan-out depth.
      byte[] prefixedC1 = appendWithoutSlashes(p1, c1);
      int cmp = comparePaths(prefixedC1, FileMode.REGULAR_FILE.getBits(), c2,
          mode2.getBits());
      // The queue is in tree order, so once one path sorts after the current entry every later one
      // does too, and the loop stops.
      if (cmp < 0) {
        writeLicense(toObjectId(c1));
        i.remove();
      } else if (cmp == 0) {
        i.remove();
      } else {
        break;
      }
    }
  }

  /**
   * Returns array1's bytes up to and including the last '/' in the shared leading bytes, else
   * EMPTY_PATH; e.g. "ab/cd/ef" and "ab/cd/xy" give "ab/cd/".
   */
  private byte[] commonPrefix(byte[] array1, byte[] array2) {
    int pathSep = 0;
    for (int i = 0; i < Math.min(array1.length, array2.length)
        && array1[i] == array2[i]; ++i) {
      if (array1[i] == '/') {
        pathSep = i;
      }
    }
    if (pathSep == 0) {
      return EMPTY_PATH;
    } else {
      byte[] result = new byte[pathSep + 1];
      System.arraycopy(array1, 0, result, 0, result.length);
      return result;
    }
  }

  /**
   * Keeps prefix as given and drops each '/' after it; prefix must lead path, e.g. "ab/" with
   * "ab/cd/ef" gives "ab/cdef".
   */
  private byte[] appendWithoutSlashes(byte[] prefix, byte[] path) {
    int slashes = 0;
    for (int i = prefix.length; i < path.length; ++i) {
      if (path[i] == '/') {
        ++slashes;
      }
    }
    if (slashes == 0) {
      return path;
    }
    byte[] result = new byte[path.length - slashes];
    System.arraycopy(prefix, 0, result, 0, prefix.length);
    int index = prefix.length;
    for (int i = prefix.length; i < path.length; ++i) {
      if (path[i] == '/') {
        continue;
      }
      result[index] = path[i];
      ++index;
    }
    return result;
  }

  private void flushRemaining() {
    for (Iterator i = pendingPaths.iterator(); i.hasNext();) {
      byte[] path = (byte[])i.next();
      writeLicense(toObjectId(path));
    }
  }

  private boolean isValidPath(byte[] path) {
    for (int i = 0; i < path.length; ++i) {
      if (path[i] == '/') {
        continue;
      }
      try {
        // parseHexInt4 signals a non-hex byte by throwing ArrayIndexOutOfBoundsException, which
        // makes the name invalid.
        RawParseUtils.parseHexInt4((byte)(0xFF & path[i]));
      } catch (ArrayIndexOutOfBoundsException e) {
        return false;
      }
    }
    return true;
  }

  private ObjectId toObjectId(byte[] path) {
    byte[] hex;
    int slashes = 0;
    for (byte b : path) {
      if (b == '/') ++slashes;
    }
    if (slashes == 0) {
      hex = path;
    } else {
      hex = new byte[path.length - slashes];
      int index = 0;
      for (byte b : path) {
        if (b != '/') {
          hex[index++] = b;
        }
      }
    }
    try {
      // An InvalidObjectIdException gives null, which writeLicense ignores.
      return ObjectId.fromString(hex, 0);
    } catch (InvalidObjectIdException e) {
      return null;
    }
  }

  private void writeLicense(ObjectId commitId) {
    try {
      if (commitId == null) return;
      RevCommit commit = revWalk.parseCommit(commitId);
      licenseWriter.visit(targetFile, commitDate, commit);
    } catch (Throwable e) {
      Log.get().warn(e, "License check: skip commit %s", commitId.name());
    }
  }
}
