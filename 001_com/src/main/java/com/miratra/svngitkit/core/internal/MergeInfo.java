/*
 * Holds Subversion merge info as a sorted map from path to revision ranges, built either by
 * parsing an svn:mergeinfo value or from a map. Instances are combined through SVNKit's merge info
 * utilities by mergeWith and subtract, which return new instances unless the argument is null.
 * formatMergeInfo writes them back out, and toString, equals and handle all use it.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfo {
    private final Map<String, SVNMergeRangeList> mergeRanges;

    public static MergeInfo parse(String mergeinfoProperty) {
        if (mergeinfoProperty == null) {
            // Null input and text that SVNKit cannot parse both give null, so callers cannot tell
            // the two apart.
            return null;
        }
        try {
            final Map<String, SVNMergeRangeList> mergeRanges = new HashMap<>();
            SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeinfoProperty), mergeRanges);
            return new MergeInfo(mergeRanges);
        } catch (SVNException ignored) {
        }
        return null;
    }

    @Nullable
    public static MergeInfo merge(@Nullable MergeInfo info1, @Nullable MergeInfo info2) {
        if (info1 == null) {
            return info2;
        }
        // Either side may be null; when both are null the result is null.
        return info1.mergeWith(info2);
    }

    public MergeInfo(Map<String, SVNMergeRangeList> mergeRanges) {
        // Copying into a TreeMap orders the paths, so formatMergeInfo emits them sorted and two
        // instances with equal ranges format alike.
        this.mergeRanges = new TreeMap<>(mergeRanges);
    }

    @Override
    public String toString() {
        return formatMergeInfo();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        MergeInfo mergeInfo = (MergeInfo) other;
        if (!formatMergeInfo().equals(mergeInfo.formatMergeInfo())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return mergeRanges.hashCode();
    }

    public Map<String, SVNMergeRangeList> getMergeRanges() {
        return Collections.unmodifiableMap(mergeRanges);
    }

    @NotNull
    public String formatMergeInfo() {
        StringBuilder builder = new StringBuilder();
        for (String path : mergeRanges.keySet()) {
            builder.append(path);
            builder.append(":");
            builder.append(mergeRanges.get(path).toString());
            builder.append('\n');
        }
        // Each line is the path, a colon and the range list; trim drops the final newline.
        return builder.toString().trim();
    }

    @NotNull
    @SneakyThrows
    public MergeInfo mergeWith(@Nullable MergeInfo mergeInfo) {
        if (mergeInfo == null) {
            return this;
        }
        try {
            // Hands SVNKit a copy of this instance's map rather than the map itself, so this
            // instance's ranges stay as they were.
            Map<String, SVNMergeRangeList> merge = SVNMergeInfoUtil.mergeMergeInfos(
                    new TreeMap<>(mergeRanges),
                    mergeInfo.mergeRanges);
            return new MergeInfo(merge);
        } catch (SVNException e) {
            throw new PatternException(e);
        }
    }

    @Nullable
    public MergeInfo subtract(@Nullable MergeInfo mergeInfo) {
        if (mergeInfo == null) {
            return this;
        }
        // Removes the argument's ranges from this instance's ranges; if no path keeps any range,
        // the result is null rather than an empty instance.
        Map<String, SVNMergeRangeList> result = SVNMergeInfoUtil.removeMergeInfo(mergeInfo.mergeRanges, mergeRanges);
        if (result.size() == 0) {
            return null;
        }
        return new MergeInfo(result);
    }

    /**
     * Sets this merge info as the svn:mergeinfo of the directory the editor has open (the branch a
     * commit goes to; fetch.SvnCommitter calls it right after opening that directory).
     */
    public void handle(@NotNull com.miratra.svngitkit.core.internal.filter.DeltaEditor editor) {
        editor.changeDirProperty("svn:mergeinfo", org.tmatesoft.svn.core.SVNPropertyValue.create(formatMergeInfo()));
    }
}
