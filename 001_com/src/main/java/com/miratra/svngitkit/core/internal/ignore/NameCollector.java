/*
 * Lists the distinct last-name parts of patterns that apply to one directory during a tree walk.
 * removeFile sets the path relative to each section in scope. matches records the name of every
 * basename-only pattern, or of a pattern whose parent matches that path. The first line seen for a
 * name decides it, so a negated line seen first keeps that name out for good. toText prints the
 * names one per line.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NameCollector extends Matcher {

  private final List<String> names = new ArrayList<String>();
  private final Set<String> seen = new HashSet<String>();
  private String path;

  public static NameCollector create(String path) {
    return new NameCollector(path);
  }

  private NameCollector(String path) {
    super(path);
    this.path = path;
  }

  @Override
  public boolean accepts(Section section) {
    return PathUtils.isAncestorPath(name, section.getPath(), false);
  }

  @Override
  public boolean matches(Section section, Line line) {
    IgnorePattern pattern = line.getPattern();

    if (pattern == null)
      return true;

    if (pattern.isBasenameOnly() || pattern.matchesParent(path)) {
      final String nextName = pattern.getName();
      // Entries naming .gitignore are never listed.
      if (nextName.equals(".gitignore"))
        return true;
      else if (seen.contains(nextName))
        // skip names already seen
        return true;
      // A name is marked seen even when its line is negated, which blocks later lines with that
      // name.
      seen.add(nextName);
      if (!pattern.isNegated() && !names.contains(nextName))
        names.add(nextName);
    }
    return true;
  }

  @Override
  public void removeFile(Section section) {
    path = PathUtils.relativize(section.getPath(), name);
    if (path == null && name.equals(section.getPath()))
      path = "";

    Log.assertNotNull(path);
  }

  @Override
  public void addFile(Section section) {/* nop */}

  @Override
  public void addSet(TreeWalker walker) {/* nop */}

  @Override
  public void removeSet(TreeWalker walker) {/* nop */}

  @Override
  @Nullable
  public String getKey() {
    return null;
  }


  @Override
  public String toString() {
    return toText();
  }

  @Override
  public boolean isExclusive() {
    return true;
  }

  @NotNull
  public String toText() {
    // names are written in reverse order of collection
    StringBuilder tmp = new StringBuilder();
    // Names come out reversed, so "a" then "b" prints "b\na\n".
    for (int i = names.size() - 1; i >= 0; i--) {
      tmp.append(names.get(i));
      tmp.append('\n');
    }

    return tmp.toString();
  }

}
