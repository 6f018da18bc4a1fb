/*
 * Drives a Matcher over the sections from getSections. addSet and removeSet bracket the whole
 * walk; for each accepted section, removeFile runs before its lines and addFile after them.
 * Non-exclusive walks go through sections and their lines first to last, and exclusive walks go
 * last to first. When the matcher has a key, AttributeFile.match picks the lines. A walk stops
 * once any matches call returns false.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TreeWalker {

  /**
   * walk under the name the attribute handlers use.
   */
  public void visit(@NotNull Matcher matcher) {
    walk(matcher);
  }

  public void walk(@NotNull Matcher matcher) {
    walk(matcher, matcher.isExclusive());
  }

  /**
   * exclusive sets the direction: sections [root, a, a/b] are visited as a/b, a, root when
   * exclusive is true.
   */
  public void walk(@NotNull Matcher matcher, boolean exclusive) {
    Log.getLogger().d("Attributes query started");
    matcher.addSet(this);
    List<? extends Section> files = getSections();
    if (!exclusive) {
      for (Section file : files) {
        if (!matcher.accepts(file)) {
          continue;
        }
        if (walkEntries(matcher, file, exclusive)) {
          break;
        }
      }
    } else {
      for (int i = files.size() - 1; i >= 0; i--) {
        Section file = files.get(i);
        if (!matcher.accepts(file)) {
          continue;
        }
        if (walkEntries(matcher, file, exclusive)) {
          break;
        }
      }
    }
    matcher.removeSet(this);
    Log.getLogger().d("Attributes query ended");
  }

  @Nullable
  public Section findSection(String path) {
    // Searches from the last section backward and returns the first whose path passes
    // isAncestorPath with the query path as the first argument, or null when none does.
    List<? extends Section> files = getSections();
    int length = files.size();
    if (length == 0) {
      return null;
    }
    for (int i = length - 1; i >= 0; i--) {
      Section file = files.get(i);
      if (!PathUtils.isAncestorPath(path, file.getPath(), false)) {
        continue;
      }
      return file;
    }
    return null;
  }

  public void removeIfLast(@NotNull String path) {
    // Removes the last section only when its path equals path exactly, and does nothing on an
    // empty list. This relies on getSections returning the live, modifiable list.
    List<? extends Section> files = getSections();
    int length = files.size();
    if (length < 1) {
      return;
    }
    Section last = files.get(length - 1);
    if (last.getPath().equals(path)) {
      files.remove(length - 1);
    }
  }

  protected boolean walkEntries(Matcher matcher, Section file, boolean exclusive) {
    // Returns true when the matcher returned false for some line, which also ends the outer walk.
    // addFile still runs in that case, because the loops only break.
    boolean matches = false;
    matcher.removeFile(file);
    String key = matcher.getKey();
    // When the matcher has a key and the section is an AttributeFile, the file chooses the lines
    // for that key; otherwise every line is offered.
    if (key != null && file instanceof AttributeFile) {
      AttributeFile attributeFile = (AttributeFile) file;
      Iterable<Line> lines = attributeFile.match(key, exclusive);
      for (Line line : lines) {
        if (matcher.matches(file, line)) {
          continue;
        }
        matches = true;
        break;
      }
    } else {
      List<Line> lines = file.getEntries();
      if (!exclusive) {
        for (Line line : lines) {
          if (matcher.matches(file, line)) {
            continue;
          }
          matches = true;
          break;
        }
      } else {
        for (int i = lines.size() - 1; i >= 0; i--) {
          Line line = lines.get(i);
          if (matcher.matches(file, line)) {
            continue;
          }
          matches = true;
          break;
        }
      }
    }
    matcher.addFile(file);
    return matches;
  }

  public abstract List<? extends Section> getSections();

  public abstract void visit(Section file);

  public abstract void leave(Section file);
}
