/*
 * Matcher that, during a TreeWalker walk, gathers into matchedPaths the paths below basePath named
 * by pattern lines. When names is set, it keeps only lines whose attribute keys fit those names.
 * removeFile runs before each section's lines and rewrites basePath relative to that section, so
 * matches works in that section's frame. Every matches call returns true, so a walk never stops
 * early because of this filter. The collected paths are read through getNames once the walk ends.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeFilter extends Matcher {

  private final boolean requireAll;
  private final Collection<String> names;
  private final boolean matchDirectory;
  private final Set<String> matchedPaths;
  private String basePath;

  /**
   * names may be null; then every qualifying line is recorded without any attribute check.
   */
  public AttributeFilter(@NotNull String rootPath, boolean matchDirectory, Collection<String> names, boolean requireAll) {
    super(rootPath);
    this.matchDirectory = matchDirectory;
    this.names = names;
    this.requireAll = requireAll;
    this.matchedPaths = new HashSet<>();
    this.basePath = rootPath;
  }

  @Override
  public boolean accepts(@NotNull Section section) {
    // Uses the current basePath, which removeFile rewrites for each section.
    return PathUtils.isAncestorPath(basePath, section.getPath(), false);
  }

  @Override
  public boolean matches(@NotNull Section section, @NotNull Line line) {
    IgnorePattern pattern = line.getPattern();
    if (pattern == null) {
      return true;
    }
    if (pattern.isBasenameOnly()) {
      return true;
    }
    if (!pattern.parentMatches()) {
      return true;
    }
    if (pattern.isNegated()) {
      return true;
    }
    String parentPath;
    try {
      parentPath = unescapePath(pattern.getParentPath());
    } catch (PatternException e) {
      return true;
    }
    if (!PathUtils.isAncestorPath(parentPath, basePath, false)) {
      return true;
    }
    // With matchDirectory the parent path itself is the candidate; otherwise the name is appended,
    // so parent "a/b" and name "c" give "a/b/c".
    String path = matchDirectory ? parentPath : (parentPath + "/" + pattern.getName());
    if (!PathUtils.isAncestorPath(path, basePath, true)) {
      return true;
    }
    String relative = PathUtils.getSegment(path, basePath);
    // An empty segment is never recorded. When names is set, the line must also be an
    // AttributeLine that passes matchesAttributes.
    if (relative.length() > 0 && (names == null || (line instanceof AttributeLine && matchesAttributes((AttributeLine) line)))) {
      matchedPaths.add(relative);
    }
    return true;
  }

  /**
   * With requireAll, names {a, b} against keys a, b, c gives true. Otherwise the result is true as
   * soon as one key is missing from names, and false when every key is in names or the line has no
   * settings.
   */
  private boolean matchesAttributes(AttributeLine line) {
    // With requireAll, every name must appear among the setting keys.
    if (requireAll) {
      // Intersection
      Set<String> keys = new HashSet<>();
      for (AttrSetting attrSetting : line.getAttributes()) {
        keys.add(attrSetting.getKey());
      }
      return keys.containsAll(names);
    } else {
      // Subtraction
      for (AttrSetting attrSetting : line.getAttributes()) {
        if (!names.contains(attrSetting.getKey())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void removeFile(@NotNull Section section) {
    // Resolve paths
    basePath = PathUtils.relativize(section.getPath(), basePath);
    if (basePath == null && scopePath.equals(section.getPath())) {
      basePath = "";
    }
    Log.assertNotNull(basePath);
  }

  @Override
  public void addFile(@NotNull Section section) {
  }

  @Override
  public void addSet(@NotNull TreeWalker walker) {
  }

  @Override
  public void removeSet(@NotNull TreeWalker walker) {
  }

  @Override
  @Nullable
  public String getKey() {
    return null;
  }

  /**
   * Returns the field itself, not a copy, so later walks keep adding to the same set.
   */
  public Set<String> getNames() {
    return matchedPaths;
  }
}
