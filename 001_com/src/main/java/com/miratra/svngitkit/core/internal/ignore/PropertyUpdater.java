/*
 * Sets, changes or removes one attribute on one path across the attribute sections of a tree walk.
 * The constructor keeps the path's parent as the matcher's scope and its base name. removeFile
 * rebuilds contentPath relative to each section. matches picks parentGroup, which is either the
 * first matching directory line or a newly built exact-path line, and records in currentGroup and
 * index a directory line that already holds the key. removeSet applies the change, drops a line
 * left empty, and inserts a new line into the section for the scope directory.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.util.a;
import org.jetbrains.annotations.Nullable;

public class PropertyUpdater extends Matcher {

  private final AttrSetting setting;
  private final String baseName;
  private String path;
  private String contentPath;
  /**
   * The first matching directory line, or a line built for the exact path when created is true.
   */
  @Nullable
  private AttributeLine parentGroup;
  /**
   * Line holding the key, paired with index, whose setting removeSet replaces or removes.
   */
  @Nullable
  private AttributeLine currentGroup;
  private Section section;
  private int index;
  private boolean removed;
  private boolean matched;
  private boolean conflicting;
  private boolean created;
  private boolean replacing;

  public static PropertyUpdater create(String pattern, AttrSetting setting) {
    return create(pattern, setting, true);
  }

  public static PropertyUpdater create(String pattern, AttrSetting setting, boolean replacing) {
    return new PropertyUpdater(pattern, setting, replacing);
  }

  private PropertyUpdater(String pattern, AttrSetting setting, boolean replacing) {
    super(PathUtils.getParent(pattern));
    this.setting = setting;
    baseName = PathUtils.getBaseName(pattern);
    contentPath = pattern;
    path = this.name;

    parentGroup = null;
    created = false;

    matched = false;
    conflicting = false;
    currentGroup = null;
    removed = false;
    index = -1;

    this.replacing = replacing;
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

    if (!pattern.matchesName(contentPath)) {
      // A non-matching line ends the walk only once the key was found without recording
      // currentGroup.
      return !matched || currentGroup != null;
    }

    boolean directory = pattern.matchesDirectory();

    // Only the first matching line decides parentGroup.
    if (parentGroup == null) {
      if (directory) {
        parentGroup = (AttributeLine) line;
      } else {
        // This line belongs to no section until removeSet inserts it.
        parentGroup = new AttributeLine(new IgnorePattern(escape(contentPath), false, false, false));
        created = true;
      }
    }

    AttributeLine attributes = (AttributeLine) line;
    List<AttrSetting> attributeList = attributes.getAttributes();
    for (int i = 0; i < attributeList.size(); i++) {
      AttrSetting current = attributeList.get(i);

      if (!setting.getKey().equals(current.getKey()))
        continue;

      matched = true;

      if (currentGroup != null) {
        // A second line holding the key marks the change as done here. If the helper comparison of
        // this line's value with the new setting holds, the earlier entry at index is removed and
        // an emptied line is flagged; otherwise that entry is overwritten.
        conflicting = true;
        if (a.a(current.getValue(), setting.getValue())) {
          currentGroup.getAttributes().remove(index);
          if (currentGroup.getAttributes().size() == 0)
            removed = true;
        } else {
          currentGroup.getAttributes().set(index, setting);
        }
        currentGroup.sort();
        return false;
      } else if (a.a(setting.getValue(), current.getValue())) {
        // setting exists
        return false;
      } else if (!directory) {
        // For a non-directory match, the setting is added to parentGroup and the walk stops.
        parentGroup.getAttributes().add(setting);
        parentGroup.sort();
        return false;
      }

      // A directory line holding the key is remembered for removeSet, and the walk continues.
      currentGroup = attributes;
      this.section = section;
      index = i;
      return true;
    }
    return !matched || currentGroup != null;
  }

  @Override
  public void removeFile(Section section) {
    updatePath(section);
  }

  @Override
  public void addFile(Section section) {/* nop */}

  @Override
  public void addSet(TreeWalker walker) {/* nop */}

  @Override
  public void removeSet(TreeWalker walker) {
    if (currentGroup != null && !conflicting) {
      // A null value deletes the recorded entry, and a line left with no settings is flagged for
      // removal.
      if (setting.getValue() != null) {
        // replace the found setting with the new value
        currentGroup.getAttributes().set(index, setting);
        currentGroup.sort();
      } else {
        currentGroup.getAttributes().remove(index);
        currentGroup.sort();
        removed = currentGroup.getAttributes().size() == 0;
      }
    }

    if (removed) {
      // The emptied line leaves its section and is handed to AttributeFile.collect.
      section.getEntries().remove(currentGroup);
      if (section instanceof AttributeFile) {
        AttributeFile attrFile = (AttributeFile) section;
        attrFile.collect(Collections.singletonList((Line) currentGroup));
      }
    }

    if (parentGroup == null || created) {
      // A new or missing group goes into the scope directory's section, and an AttributeFile with
      // an empty path is created if there is none.
      Section section = walker.findSection(name);
      if (section == null) {
        section = new AttributeFile("");
        walker.visit(section);
      }
      updatePath(section);

      if (parentGroup == null) {
        // Removing a setting that was never found adds nothing.
        if (setting.getValue() == null)
          return;

        IgnorePattern pattern = new IgnorePattern(escape(contentPath), false, false, false);
        parentGroup = new AttributeLine(pattern);
        parentGroup.getAttributes().add(setting);
        parentGroup.sort();
      } else if (!matched && setting.getValue() != null) {
        parentGroup.getAttributes().add(setting);
        parentGroup.sort();
      }

      // A group with no settings is not inserted.
      if (parentGroup.getAttributes().size() > 0) {
        List<Line> lines = section.getEntries();

        int index = findInsertIndex(lines, parentGroup, true);
        Line previous = index == 0 ? null : lines.get(index - 1);
        lines.add(index, parentGroup);
        if (section instanceof AttributeFile) {
          AttributeFile attrFile = (AttributeFile) section;
          attrFile.insert(index, parentGroup, previous);
        }
      }
      return;
    }

    // An existing directory line that lacked the key gets the setting appended.
    if (!matched && setting.getValue() != null) {
      parentGroup.getAttributes().add(setting);
      parentGroup.sort();
    }
  }

  @Override
  public boolean isExclusive() {
    return true;
  }

  @Override
  public String getKey() {
    return contentPath;
  }

  private void updatePath(Section section) {
    path = PathUtils.relativize(section.getPath(), name);
    if (path == null && name.equals(section.getPath()))
      path = "";

    Log.assertNotNull(path);

    // For a section path "a", scope name "a/b" and base name "f", this gives the scope's path
    // relative to the section joined with "f". For the scope's own section it gives just "f".
    contentPath = PathUtils.join(path, baseName);
  }
}
