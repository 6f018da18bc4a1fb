/*
 * Keeps the rules of one attributes file in file order and answers which of them may apply to a
 * path. entries holds literal text lines and AttributeEntry objects in the order added. Entries
 * with a directory-style pattern are also indexed by their slash-trimmed path; all others go to
 * plainEntries. findEntries merges the plain entries with those indexed under the exact path,
 * ordered by each entry's index, so callers see rules in the order they were added.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class EntryIndex {

  private final List<Object> entries;
  private final List<AttributeEntry> plainEntries;
  /**
   * Maps a trimmed path to a single AttributeEntry, or to a List once a second entry arrives for
   * that path; findEntries handles both shapes.
   */
  private final Map<String, Object> indexByPath;

  /**
   * Skips literal strings and returns only AttributeEntry paths, in order.
   */
  public final List<String> getPaths() {
    List<String> result = new ArrayList<String>();
    for (Object entry : entries) {
      if (!(entry instanceof AttributeEntry)) {
        continue;
      }
      result.add(((AttributeEntry) entry).path);
    }
    return result;
  }

  public boolean isEmpty() {
    return entries.size() == 0;
  }

  public List<Object> getEntries() {
    return entries;
  }

  /**
   * A literal takes a slot in entries, so it shifts the index of later entries but is never
   * matched.
   */
  public void addLiteral(String line) {
    entries.add(line);
  }

  public void addEntry(@NotNull AttributeEntry entry) {
    entries.add(entry);
    // Literals also count toward the index, so indexes within plainEntries can have gaps.
    entry.index = entries.size() - 1;
    if (entry.matcher.isDirectory()) {
      String targetPath = trimSlashes(entry.path);
      Object attrs = indexByPath.get(targetPath);
      if (attrs == null) {
        indexByPath.put(targetPath, entry);
      } else if (attrs instanceof AttributeEntry) {
        // On a second entry for the same path, the single value becomes a mutable list. For
        // example, "/a/b/" added after "/a/b" lands under the same key "a/b".
        indexByPath.put(targetPath, new ArrayList<AttributeEntry>(Arrays.asList((AttributeEntry) attrs, entry)));
      } else if (attrs instanceof List) {
        List list = (List) attrs;
        list.add(entry);
      } else {
        throw new RuntimeException();
      }
    } else {
      plainEntries.add(entry);
    }
  }

  public List<AttributeEntry> findEntries(String targetPath) {
    Object attrs = indexByPath.get(trimSlashes(targetPath));
    if (attrs == null) {
      // With nothing indexed for the path, the shared plainEntries list itself is returned, so
      // changes to the result would change this index.
      return plainEntries;
    }
    // Starts from a copy of plainEntries, which is already in index order, and inserts each
    // indexed entry at its sorted position.
    List<AttributeEntry> result = new ArrayList<AttributeEntry>(plainEntries);
    if (attrs instanceof AttributeEntry) {
      insertSorted((AttributeEntry) attrs, result);
    } else if (attrs instanceof List) {
      List<AttributeEntry> list = (List<AttributeEntry>) attrs;
      for (AttributeEntry entry : list) {
        insertSorted(entry, result);
      }
    } else {
      throw new RuntimeException();
    }
    return result;
  }

  public void clear() {
    entries.clear();
    plainEntries.clear();
    indexByPath.clear();
  }

  private static void insertSorted(AttributeEntry entry, List<AttributeEntry> result) {
    // The binary search relies on result already being sorted by ORDER. A negative result encodes
    // the insertion point as -(pos + 1); for example, -3 means insert at 2.
    int pos = Collections.binarySearch(result, entry, ORDER);
    if (pos >= 0) {
      result.add(pos, entry);
    } else {
      result.add(-(pos + 1), entry);
    }
  }

  /**
   * Drops at most one leading and one trailing slash: "/a/b/" becomes "a/b", while "//a" becomes
   * "/a".
   */
  private static String trimSlashes(String path) {
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  private static final Comparator<AttributeEntry> ORDER = new Comparator<AttributeEntry>() {
    @Override
    public int compare(AttributeEntry o1, AttributeEntry o2) {
      return o1.index < o2.index ? -1 : o1.index > o2.index ? 1 : 0;
    }
  };

  {
    entries = new ArrayList<Object>();
    plainEntries = new ArrayList<AttributeEntry>();
    indexByPath = new HashMap<String, Object>();
  }
}
