/*
 * Finds how one entry name is ignored within a directory and rewrites that state after the walk.
 * removeFile tracks the path of each section relative to the directory. matches looks for lines
 * naming the entry, picks an anchored line to replace, or decides that nothing needs to change.
 * The active flag starts as !inverted. removeSet removes the picked line, telling an AttributeFile
 * through collect, and when still active inserts a new line "parent/entry" whose negation follows
 * inverted into the directory's section.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PropertyFinder extends Matcher {

  private final String entryName;
  private final boolean inverted;
  @Nullable
  private IgnoreLine match;
  private Section parentNode;
  private String parentPath;
  private boolean active;
  private boolean modified;

  public static PropertyFinder create(String path, String name, boolean inverted) {
    return new PropertyFinder(path, name, inverted);
  }

  private PropertyFinder(String path, String name, boolean inverted) {
    super(path);
    this.entryName = name;
    this.inverted = inverted;
    this.active = !inverted;

    this.match = null;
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

    boolean parentMatched;
    try {
      // A line counts if it is basename-only, or if its unquoted parent equals the current
      // relative path. A GitKitException while checking makes the line be skipped.
      parentMatched = pattern.isBasenameOnly()
          || pattern.parentMatches() && unquote(pattern.getParentPath()).equals(parentPath);
    } catch (GitKitException e) {
      return true;
    }

    // Lines naming another entry, or with a parent that does not match, are ignored and the walk
    // goes on.
    if (!pattern.getName().equals(entryName) || !parentMatched) {
      return true;
    } else if (match != null) {
      // Once a line has been picked, the next relevant line decides active and stops the walk.
      active = pattern.isNegated() != inverted;
      return false;
    } else if (!pattern.isBasenameOnly() && pattern.getName().equals(entryName)) {
      // An anchored line whose negation differs from inverted is picked for replacement. Otherwise
      // the wanted state is already there, so nothing is added.
      if (pattern.isNegated() != inverted) {
        match = (IgnoreLine) line;
        parentNode = section;
        active = !inverted;
        modified = true;
        return true;
      } else {
        active = false;
        return false;
      }
    } else {
      // A basename-only line decides active by its negation and stops the walk.
      active = pattern.getName().equals(entryName) ? inverted != pattern.isNegated() : true;
      return false;
    }
  }

  @Override
  public void removeFile(Section section) {
    parentPath = relativePath(section);

    Log.assertNotNull(parentPath);
  }

  @Override
  public void addFile(Section section) {/* nop */}

  @Override
  public void addSet(TreeWalker walker) {/* nop */}

  @Override
  public void removeSet(TreeWalker walker) {
    // The picked line is removed even when active is false, so no new line is added.
    if (modified) {
      parentNode.getEntries().remove(match);
      if (parentNode instanceof AttributeFile) {
        AttributeFile parentPropertyFile = (AttributeFile) parentNode;
        parentPropertyFile.collect(Collections.singletonList((Line) match));
      }
    }

    if (!active)
      return;

    Section section = walker.findSection(name);
    if (section == null) {
      // With no section for the directory, an empty IgnoreFile is visited into the walker to hold
      // the line.
      section = new IgnoreFile("");
      walker.visit(section);
    }
    parentPath = relativePath(section);

    // Explicit flags make the line anchored and not directory-only, and negated exactly when
    // inverted.
    IgnorePattern pattern = new IgnorePattern(escape(parentPath) + "/" + entryName, inverted, false, false);
    IgnoreLine line = new IgnoreLine(pattern);
    if (line.getPattern() == null)
      return;

    List<Line> lines = section.getEntries();

    int index = findInsertIndex(lines, line, false);
    // The line before the insert point, or null at the top, is passed along with the index.
    Line previous = index == 0 ? null : lines.get(index - 1);
    lines.add(index, line);
    if (section instanceof AttributeFile) {
      AttributeFile propertyFile = (AttributeFile) section;
      propertyFile.insert(index, line, previous);
    }
  }

  @Override
  @Nullable
  public String getKey() {
    return null;
  }

  @Override
  public boolean isExclusive() {
    return true;
  }

  private String relativePath(Section section) {
    String path = PathUtils.relativize(section.getPath(), name);
    if (path == null && name.equals(section.getPath())) {
      path = "";
    }
    return path;
  }
}
