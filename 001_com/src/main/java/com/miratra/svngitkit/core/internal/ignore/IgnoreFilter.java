/*
 * Matcher that strips attribute settings from lines whose directory pattern covers a target path.
 * Each setting whose key the subclass's matches(String, boolean) accepts is removed from its
 * AttributeLine, and the key is recorded under the pattern text in matchesByPath. removeFile runs
 * before a section's lines and works out relativePath for that section. addFile runs after them:
 * it drops lines left with no settings from the section and hands them to AttributeFile.collect
 * when the section is one. Every matches call returns true, so walks never stop early.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IgnoreFilter extends Matcher {

  private final boolean matchBasename;
  private final List<Line> pendingEntries;
  private final String parentPath;
  private final Map<String, List<String>> matchesByPath;
  private String path;
  private String relativePath;

  /**
   * With names null every key is accepted; otherwise only keys found in a copied set of names. The
   * directory flag is not consulted.
   */
  public static IgnoreFilter create(String rootPath, @Nullable Collection<String> names, boolean matchBasename) {
    return new IgnoreFilter(rootPath, matchBasename) {
      final Set<String> allowed = names != null ? new HashSet<String>(names) : null;

      @Override
      public boolean matches(@NotNull String name, boolean isDirectory) {
        return names == null || allowed.contains(name);
      }
    };
  }

  public IgnoreFilter(@NotNull String rootPath, boolean matchBasename) {
    // The scope is the parent of rootPath, and parentPath holds rootPath's base name, which
    // resolvePaths later joins onto the section-relative path.
    super(PathUtils.getParent(rootPath));
    this.matchBasename = matchBasename;
    this.parentPath = PathUtils.getBaseName(rootPath);
    this.path = rootPath;
    this.path = scopePath;

    pendingEntries = new ArrayList<>();
    matchesByPath = new HashMap<>();
  }

  @Override
  public final boolean accepts(@NotNull Section section) {
    return PathUtils.isAncestorPath(scopePath, section.getPath(), false);
  }

  public abstract boolean matches(@NotNull String path, boolean isDirectory);

  @Override
  public final boolean matches(@NotNull Section section, @NotNull Line line) {
    // Lines without a pattern, and negated lines, are left untouched.
    IgnorePattern pattern = line.getPattern();
    if (pattern == null) {
      return true;
    }
    if (pattern.isNegated()) {
      return true;
    }
    String pat = pattern.getPattern();
    boolean matched;
    try {
      // Both branches also require the pattern to match directories.
      if (matchBasename) {
        // Check if path matched
        matched = pattern.matchesDirectory() && PathUtils.isAncestorPath(unescapePath(pat), relativePath, false);
      } else {
        // Check if name matched
        matched = pattern.matchesDirectory() && pattern.matchesName(relativePath);
      }
    } catch (PatternException e) {
      // A pattern that cannot be unescaped is skipped rather than reported as an error.
      return true;
    }
    if (matched) {
      // Lines that reach this point must be AttributeLines; the cast throws for any other kind.
      List<AttrSetting> settings = ((AttributeLine)line).getAttributes();
      // A list is created for the pattern text on the first match even if no key is then accepted,
      // so matchesByPath may hold empty lists.
      List<String> matchedPaths = matchesByPath.get(pat);
      if (matchedPaths == null) {
        matchedPaths = new ArrayList<>();
        matchesByPath.put(pat, matchedPaths);
      }
      boolean hasMatches = false;
      // The iterator's remove drops settings from the live list during the loop. For example,
      // settings a and b with only a accepted leave b on the line and record a.
      for (Iterator<AttrSetting> iterator = settings.iterator(); iterator.hasNext(); ) {
        AttrSetting setting = iterator.next();
        String key = setting.getKey();
        if (matches(key, pattern.isDirectoryOnly())) {
          hasMatches = true;
          iterator.remove();
          matchedPaths.add(key);
        }
      }
      if (hasMatches) {
        // A line that keeps some settings re-renders its text through load. A line left empty
        // waits in pendingEntries until addFile removes it from the section.
        if (settings.size() > 0) {
          line.load();
        } else {
          pendingEntries.add(line);
        }
      }
    }
    return true;
  }

  @Override
  public final void removeFile(@NotNull Section section) {
    // Clears lines left from the previous section before this section's paths are resolved.
    pendingEntries.clear();
    resolvePaths(section);
  }

  @Override
  public final void addFile(@NotNull Section section) {
    // Runs only after all of this section's lines have been visited, so the removal does not
    // disturb that iteration.
    section.getEntries().removeAll(pendingEntries);
    if (section instanceof AttributeFile) {
      AttributeFile file = (AttributeFile) section;
      file.collect(pendingEntries);
    }
  }

  @Override
  public final void addSet(@NotNull TreeWalker walker) {
  }

  @Override
  public final void removeSet(@NotNull TreeWalker walker) {
  }

  @Override
  @Nullable
  public String getKey() {
    return null;
  }

  public Map<String, List<String>> getMatchesByPath() {
    return matchesByPath;
  }

  private void resolvePaths(@NotNull Section section) {
    // Resolve paths
    path = PathUtils.relativize(section.getPath(), scopePath);
    // For rootPath "a/x" and a section at "a", path becomes "" and relativePath is PathUtils.join
    // of "" and "x".
    if (path == null && scopePath.equals(section.getPath())) {
      path = "";
    }
    Log.assertNotNull(path);

    relativePath = PathUtils.join(path, parentPath);
  }
}
