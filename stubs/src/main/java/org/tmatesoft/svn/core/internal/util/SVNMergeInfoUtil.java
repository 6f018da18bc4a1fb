// Stands in for the org.tmatesoft.svn library: reads and combines svn:mergeinfo ("/path:1-5,7*" one path a line).
package org.tmatesoft.svn.core.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

public final class SVNMergeInfoUtil {

    private SVNMergeInfoUtil() {
    }

    /**
     * Reads svn:mergeinfo text into path -> ranges (into the given map, or a new one when null), and
     * returns the map. Each line is "/path:rangelist"; a range is "N" or "N-M" (N <= M, N > 0) with an
     * optional '*' for a non-inheritable range. The ranges of a path come out sorted and joined.
     */
    public static Map<String, SVNMergeRangeList> parseMergeInfo(StringBuffer mergeInfo, Map<String, SVNMergeRangeList> result) throws SVNException {
        if (result == null) {
            result = new TreeMap<>();
        }
        if (mergeInfo == null) {
            return result;
        }
        for (String rawLine : mergeInfo.toString().split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            int colon = line.lastIndexOf(':');
            if (colon <= 0) {
                error("Pathname not terminated by ':' in mergeinfo '" + line + "'");
            }
            String path = line.substring(0, colon).trim();
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            String rangeText = line.substring(colon + 1).trim();
            if (rangeText.isEmpty()) {
                error("Mergeinfo for '" + path + "' maps to an empty revision range");
            }
            List<SVNMergeRange> ranges = new ArrayList<>();
            for (String item : rangeText.split(",")) {
                ranges.add(parseRange(item.trim(), path));
            }
            SVNMergeRangeList list = SVNMergeRangeList.fromCollection(new ArrayList<SVNMergeRange>()).merge(SVNMergeRangeList.fromCollection(ranges));
            SVNMergeRangeList existing = result.get(path);
            result.put(path, existing == null ? list : existing.merge(list));
        }
        return result;
    }

    private static SVNMergeRange parseRange(String item, String path) throws SVNException {
        boolean inheritable = true;
        if (item.endsWith("*")) {
            inheritable = false;
            item = item.substring(0, item.length() - 1);
        }
        int dash = item.indexOf('-');
        long start;
        long end;
        try {
            if (dash < 0) {
                start = end = Long.parseLong(item);
            } else {
                start = Long.parseLong(item.substring(0, dash));
                end = Long.parseLong(item.substring(dash + 1));
            }
        } catch (NumberFormatException e) {
            error("Invalid revision range '" + item + "' in mergeinfo for '" + path + "'");
            return null;
        }
        if (start <= 0 || end <= 0) {
            error("Invalid revision number '0' found in range list of '" + path + "'");
        }
        if (start > end) {
            error("Unable to parse reversed revision range '" + item + "' of '" + path + "'");
        }
        return new SVNMergeRange(start - 1, end, inheritable);
    }

    private static void error(String message) throws SVNException {
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.MERGE_INFO_PARSE_ERROR, message));
    }

    /** Adds the ranges of source to target, path by path, and returns target. */
    public static Map<String, SVNMergeRangeList> mergeMergeInfos(Map<String, SVNMergeRangeList> target, Map<String, SVNMergeRangeList> source) throws SVNException {
        if (target == null) {
            target = new TreeMap<>();
        }
        if (source == null) {
            return target;
        }
        for (Map.Entry<String, SVNMergeRangeList> e : source.entrySet()) {
            SVNMergeRangeList mine = target.get(e.getKey());
            if (e.getValue() == null) {
                continue;
            }
            target.put(e.getKey(), mine == null ? e.getValue().dup() : mine.merge(e.getValue()));
        }
        return target;
    }

    /** The ranges of whiteboard without those of eraser (a new map; paths left with no ranges are dropped). */
    public static Map<String, SVNMergeRangeList> removeMergeInfo(Map<String, SVNMergeRangeList> eraser, Map<String, SVNMergeRangeList> whiteboard) {
        Map<String, SVNMergeRangeList> result = new TreeMap<>();
        if (whiteboard == null) {
            return result;
        }
        for (Map.Entry<String, SVNMergeRangeList> e : whiteboard.entrySet()) {
            SVNMergeRangeList ranges = e.getValue();
            SVNMergeRangeList erase = eraser == null ? null : eraser.get(e.getKey());
            if (ranges == null) {
                continue;
            }
            SVNMergeRangeList left = erase == null ? ranges.dup() : ranges.remove(erase);
            if (!left.isEmpty()) {
                result.put(e.getKey(), left);
            }
        }
        return result;
    }
}
