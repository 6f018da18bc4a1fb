/*
 * Pulls out of each visited section the lines whose pattern has an empty or directory-matching
 * parent that is related by ancestry to the current relative path. removeFile recomputes that path
 * for the section, matches gathers qualifying lines, and addFile removes them from the section's
 * entries and hands them to AttributeFile.collect. The list is cleared after each section, so each
 * section needs the order removeFile, matches, addFile.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EntryCollector extends Matcher {

  private final List<Line> matched = new ArrayList<Line>();
  private String path;

  public static EntryCollector create(String path) {
    return new EntryCollector(path);
  }

  private EntryCollector(String path) {
    super(path);
    this.path = path;
  }

  @Override
  public boolean accepts(Section section) {
    return true;
  }

  @Override
  public boolean matches(Section section, Line line) {
    IgnorePattern pattern = line.getPattern();

    if (pattern == null)
      return true;

    try {
      if (pattern.parentMatches()) {
        // The parent path is unquoted first; if that throws PatternException, the line is simply
        // not collected.
        if (PathUtils.isAncestorPath(unquote(pattern.getParentPath()), path, false))
          matched.add(line);
      }
    } catch (PatternException e) {
      // Ignore error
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
  public void addFile(Section section) {
    // Removal happens before the list is cleared, so only lines gathered for this section are
    // taken from it.
    section.getEntries().removeAll(matched);
    if (section instanceof AttributeFile) {
      AttributeFile attrFile = (AttributeFile) section;
      attrFile.collect(matched);
    }
    matched.clear();
  }

  @Override
  public void addSet(TreeWalker walker) {/* nop */}

  @Override
  public void removeSet(TreeWalker walker) {/* nop */}

  @Override
  @Nullable
  public String getKey() {
    return null;
  }

}
