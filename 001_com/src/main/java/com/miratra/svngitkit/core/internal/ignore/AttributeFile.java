/*
 * Indexes a section's lines into groups so attribute lines can be looked up by a path key. match
 * builds the groups from the inherited entries on its first call; collect and insert then edit
 * them in place, and do nothing while the groups are still unbuilt. Each group is either mapped,
 * keying literal directory patterns by their text, or ordered, holding every other line. Groups
 * keep the order of the lines they hold.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AttributeFile extends Section {
    private List<PatternGroup> groups;

    public AttributeFile() {
        super();
    }

    public AttributeFile(String path) {
        super(path);
    }

    @NotNull
    public Iterable<Line> match(@NotNull String key, boolean inverse) {
        if (groups == null) {
            groups = buildGroups(entries);
        }
        ArrayList<Line> matches = new ArrayList<Line>();
        // Mapped groups add only the lines whose pattern text equals key, while ordered groups add
        // all their lines, so the caller still has to test those lines against key.
        for (PatternGroup group : groups) {
            group.collectMatches(key, matches);
        }
        if (inverse) {
            Collections.reverse(matches);
        }
        return matches;
    }

    public void collect(Collection<Line> lines) {
        if (groups == null) {
            return;
        }
        for (PatternGroup group : groups) {
            group.removeAll(lines);
        }
    }

    /**
     * The loop turns lineNo into an offset inside one group by subtracting the sizes of earlier
     * groups. Example: with groups sized 2 (mapped) and 3 (ordered), an ordered line at lineNo 4
     * reaches the second group with offset 2 and goes in at position 2.
     */
    public void insert(int lineNo, Line line, Line before) {
        if (this.groups == null) {
            return;
        }
        // A literal line may only join a mapped group, and any other line only an ordered one; the
        // line must have a pattern.
        boolean isDirectory = isLiteral(line, line.getPattern().getPattern());
        int adjustedIndex = lineNo;

        int idx;
        int recIdx;
        PatternGroup group;
        GroupBuilder builder;
        List<Line> allEntries;
        List<PatternGroup> add;
        for (idx = 0, recIdx = 0; recIdx < groups.size(); ++recIdx) {
            group = groups.get(recIdx);
            if (adjustedIndex == group.size()) {
                if (group.isMapped() == isDirectory) {
                    group.addEntry(adjustedIndex, line, before);
                    return;
                }
                if (recIdx + 1 < groups.size()) {
                    PatternGroup nextGroup = groups.get(recIdx + 1);
                    if (nextGroup.isMapped() == isDirectory) {
                        nextGroup.addEntry(0, line, before);
                        return;
                    }
                    GroupBuilder builder1 = new GroupBuilder();
                    builder1.add(line);
                    groups.addAll(recIdx + 1, builder1.finish());
                    return;
                }
            } else {
                if (adjustedIndex < group.size()) {
                    if (group.isMapped() == isDirectory) {
                        group.addEntry(adjustedIndex, line, before);
                        return;
                    }
                    if (adjustedIndex != 0) {
                        // Replace the group by groups rebuilt from the section's entries.
                        builder = new GroupBuilder();
                        allEntries = this.getEntries();
                        // The group's size plus one entries, read from idx, cover the old group
                        // and the new line, so the section's entries must already hold that line.
                        // Example: a literal line at offset 1 of a 3-line ordered group yields
                        // ordered [1], mapped [1], ordered [2].
                        for (int i = 0; i < group.size() + 1; ++i) {
                            builder.add(allEntries.get(i + idx));
                        }
                        add = builder.finish();
                        groups.remove(recIdx);
                        groups.addAll(recIdx, add);
                        return;
                    }
                    if (recIdx == 0) {
                        builder = new GroupBuilder();
                        builder.add(line);
                        groups.addAll(0, builder.finish());
                        return;
                    }
                    // Any other offset-0 case logs every line of the section, and the loop goes on
                    // to the next group.
                    StringBuilder builder2 = new StringBuilder();
                    Iterator<Line> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Line line2 = iterator.next();
                        builder2.append(line2).append('\n');
                    }
                    Log.error("An error occurred while building .gitattributes index, i = "
                            + recIdx + ", position = " + adjustedIndex + ", config is: \n"
                            + builder2.toString());
                } else {
                    adjustedIndex -= group.size();
                }
            }
            idx += group.size();
        }
        // Reached when the offset lies past every group or there are no groups: the line gets a
        // new group at the end.
        builder = new GroupBuilder();
        builder.add(line);
        groups.addAll(builder.finish());
    }

    @NotNull
    List<PatternGroup> buildGroups(@NotNull List<Line> entries) {
        GroupBuilder builder = new GroupBuilder();
        for (Line entry : entries) {
            builder.add(entry);
        }
        return builder.finish();
    }

    static boolean isLiteral(Line line, String value) {
        return line.getPattern().matchesDirectory() && !containsSpecialChar(value);
    }

    private static boolean containsSpecialChar(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ' ' || c == '[' || c == ']' || c == '\\' || c == '!' || c == '*' || c == '?') {
                return true;
            }
        }
        return false;
    }
}
