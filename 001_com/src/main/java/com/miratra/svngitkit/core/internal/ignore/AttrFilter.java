/*
 * Reports to a Handler the attribute settings of every attribute line that matches one path during
 * a tree walk. The constructor splits the path: its parent becomes the matcher's name, which sets
 * the scope, and its base name is kept as prefix. Before a section's lines are matched, removeFile
 * rebuilds resultPath relative to that section. matches then passes each setting of a matching
 * line to the handler, and it returns true in every branch, so the walk is never cut short.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import org.jetbrains.annotations.NotNull;

public class AttrFilter extends Matcher {

  private final Handler filter;
  private final String prefix;
  private String path;
  private String resultPath;

  public static AttrFilter create(@NotNull String pattern, @NotNull Handler filter) {
    return new AttrFilter(pattern, filter);
  }

  private AttrFilter(@NotNull String pattern, @NotNull Handler filter) {
    super(PathUtils.getParent(pattern));
    prefix = PathUtils.getBaseName(pattern);
    path = pattern;
    path = this.name;
    this.filter = filter;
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
    if (pattern.isNegated())
      return true;
    // Directory-only patterns are passed over while the handler still wants more settings.
    if (pattern.isDirectoryOnly() && !filter.isFinished())
      return true;

    if (pattern.matchesName(resultPath)) {
      // Lines that match must be AttributeLine instances, since the cast would otherwise fail.
      for (AttrSetting attribute : ((AttributeLine) line).getAttributes()) {
        filter.accept(attribute);
      }
    }
    return true;
  }

  @Override
  public void removeFile(Section section) {
    path = PathUtils.relativize(section.getPath(), name);
    // A section that is the parent directory itself gives an empty relative path, so resultPath
    // becomes just the prefix.
    if (path == null && name.equals(section.getPath()))
      path = "";

    Log.assertNotNull(path);

    this.resultPath = PathUtils.join(path, prefix);
  }

  @Override
  public void addFile(Section section) {/* nop */}

  @Override
  public void addSet(TreeWalker walker) {/* nop */}

  @Override
  public void removeSet(TreeWalker walker) {/* nop */}

  @Override
  public boolean isExclusive() {
    return true;
  }

  @Override
  public String getKey() {
    // Only set once removeFile has run for a section; before that it is null.
    return resultPath;
  }

}
