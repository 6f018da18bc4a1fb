/*
 * Splits a sequence of lines into PatternGroups: each run of consecutive literal lines becomes one
 * mapped group, and each run of other lines becomes one ordered group. add flushes the run of the
 * other kind before extending its own, so at most one run is pending, and finish only has to flush
 * that one.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GroupBuilder {
    private final List<PatternGroup> groups = new ArrayList<PatternGroup>();
    private Map<String, List<Line>> patternMap;
    private List<Line> plainList;

    public GroupBuilder() {
    }

    // Consecutive literal lines go into one mapped group, all others into one ordered group.
    public void add(Line line) {
        if (line.getPattern() == null) {
            return;
        }
        if (patternMap == null || plainList == null) {
            patternMap = new HashMap<String, List<Line>>();
            plainList = new ArrayList<Line>();
        }
        String pattern = line.getPattern().getPattern();
        if (AttributeFile.isLiteral(line, pattern)) {
            if (plainList.size() > 0) {
                groups.add(new PatternGroup(null, plainList));
                plainList = new ArrayList<Line>();
            }
            // Lines with the same text share one bucket in arrival order. Example: literal A, A,
            // then plain P, then literal B give mapped {A: 2 lines}, ordered [P], mapped {B}.
            List<Line> lines = patternMap.get(pattern);
            if (lines == null) {
                lines = new ArrayList<Line>(1);
                patternMap.put(pattern, lines);
            }
            lines.add(line);
        } else {
            if (patternMap.size() > 0) {
                groups.add(new PatternGroup(patternMap, null));
                patternMap = new HashMap<String, List<Line>>();
            }
            plainList.add(line);
        }
    }

    public List<PatternGroup> finish() {
        if (patternMap != null && patternMap.size() > 0) {
            groups.add(new PatternGroup(patternMap, null));
        } else if (plainList != null && plainList.size() > 0) {
            groups.add(new PatternGroup(null, plainList));
        }
        return groups;
    }
}
