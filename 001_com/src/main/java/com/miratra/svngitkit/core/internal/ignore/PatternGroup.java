/*
 * One run of lines from a section, stored either by literal pattern text for exact lookup or as an
 * ordered list. A cached count is kept in step by removeAll and addEntry. AttributeFile walks
 * these groups in order, using size() to map section positions onto them and isMapped() to pick a
 * group of the right kind.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

// Holds a run of lines either keyed by their literal pattern or kept as an ordered list.
class PatternGroup {
    private final Map<String, List<Line>> patternMap;
    private final List<Line> entries;
    private int size;

    public PatternGroup(Map<String, List<Line>> val, List<Line> pattern) {
        assert (val == null) != (pattern == null);
        patternMap = val;
        entries = pattern;
        // For a mapped group the size is the sum of all bucket lengths, so duplicates under one
        // key count separately.
        int calculatedSize = 0;
        if (patternMap != null) {
            for (Map.Entry<String, List<Line>> entry : patternMap.entrySet()) {
                List<Line> lineList = entry.getValue();

                if (lineList != null) {
                    calculatedSize += lineList.size();
                }
            }
        } else if (entries != null) {
            calculatedSize = entries.size();
        }

        size = calculatedSize;
    }

    final boolean isMapped() {
        return patternMap != null;
    }

    final int size() {
        return size;
    }

    public void collectMatches(@NotNull String key, List<Line> out) {
        if (patternMap != null) {
            List<Line> found = patternMap.get(key);

            if (found != null) {
                out.addAll(found);
            }
        } else if (entries != null) {
            out.addAll(entries);
        }
    }

    public void removeAll(Collection<Line> toRemove) {
        for (Line line : toRemove) {
            if (patternMap != null) {
                IgnorePattern pattern = line.getPattern();

                if (pattern != null) {
                    List<Line> patternList = patternMap.get(pattern.getPattern());

                    if (patternList != null) {
                        // List.remove drops at most the first equal element, so size falls by 0 or
                        // 1; emptied buckets are removed from the map.
                        final int before = patternList.size();
                        patternList.remove(line);
                        final int after = patternList.size();
                        size -= (before - after);
                        if (patternList.size() == 0) {
                            patternMap.remove(pattern.getPattern());
                        }
                    }
                }
            } else if (entries != null) {
                final int before = entries.size();
                entries.remove(line);
                final int after = entries.size();
                size -= (before - after);
            }
        }
    }

    /**
     * In a mapped group lineNo is ignored, and the line goes into its pattern's bucket right after
     * before, or first when before is null. If before is not in the bucket, indexOf gives -1 and
     * the line also lands at index 0. A line without a pattern is not added. In an ordered group
     * before is ignored, and lineNo must lie from 0 to the list size.
     */
    public void addEntry(int lineNo, Line add, Line before) {
        if (patternMap != null) {
            IgnorePattern pattern = add.getPattern();
            if (pattern != null) {
                List<Line> val = patternMap.get(pattern.getPattern());
                if (val == null) {
                    val = new ArrayList<Line>(1);
                    patternMap.put(pattern.getPattern(), val);
                }
                if (before == null) {
                    val.add(0, add);
                } else {
                    int idx = val.indexOf(before);
                    val.add(idx + 1, add);
                }
                size++;
            }
        } else if (this.entries != null) {
            this.entries.add(lineNo, add);
            size++;
        }
    }

}
