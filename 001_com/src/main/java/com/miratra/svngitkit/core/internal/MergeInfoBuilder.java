/*
 * Collects revisions and revision ranges per path under a base path. build then reverses each
 * path's list of ranges, passes it through MergeInfoCalculator.mergeRanges and wraps the result as
 * MergeInfo.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNMergeRangeList;

public class MergeInfoBuilder {
    private final String basePath;
    private Map<String, SVNMergeRangeList> ranges;

    public MergeInfoBuilder(@NotNull String basePath) {
        this.basePath = basePath;
        this.ranges = new HashMap<>();
    }

    public MergeInfoBuilder addRevision(String path, long revision) {
        return addRange(path, revision, revision);
    }

    @NotNull
    public MergeInfoBuilder addRange(String path, long startRevision, long endRevision) {
        // Keys are the path joined to basePath, with a leading slash. The start is stored minus
        // one, since an SVN merge range excludes its start revision, so addRevision(p, 5) stores
        // 4-5.
        path = "/" + PathUtils.join(basePath, path);
        SVNMergeRangeList rangeList = ranges.get(path);
        if (rangeList == null) {
            rangeList = new SVNMergeRangeList(startRevision - 1, endRevision, true);
            ranges.put(path, rangeList);
        } else {
            // Later ranges for the same path are appended to the list already stored.
            rangeList.pushRange(startRevision - 1, endRevision, true);
        }
        return this;
    }

    @Nullable
    public MergeInfo build() {
        if (ranges.size() == 0) {
            // With nothing added, build gives null rather than an empty MergeInfo.
            return null;
        }
        // Both steps rewrite the values of the builder's own map in place.
        ranges = reverseRanges(ranges);
        ranges = normalizeRanges(ranges);

        return new MergeInfo(ranges);
    }

    @NotNull
    private static Map<String, SVNMergeRangeList> reverseRanges(@NotNull Map<String, SVNMergeRangeList> ranges) {
        for (Map.Entry<String, SVNMergeRangeList> entry : ranges.entrySet()) {
            List rangesAsList = entry.getValue().getRangesAsList();
            Collections.reverse(rangesAsList);
            entry.setValue(SVNMergeRangeList.fromCollection(rangesAsList));
        }
        return ranges;
    }

    @NotNull
    private Map<String, SVNMergeRangeList> normalizeRanges(@NotNull Map<String, SVNMergeRangeList> ranges) {
        for (Map.Entry<String, SVNMergeRangeList> entry : ranges.entrySet()) {
            entry.setValue(MergeInfoCalculator.mergeRanges(entry.getValue(), null));
        }
        return ranges;
    }
}
