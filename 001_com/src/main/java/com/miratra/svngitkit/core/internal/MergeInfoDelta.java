package com.miratra.svngitkit.core.internal;

/**
 * The svn:mergeinfo a commit has to set on its branch: the merge info its Git parents bring in,
 * computed by the push planner when a commit has several parents.
 */
public class MergeInfoDelta {
    private final MergeInfo mergeInfo;

    public MergeInfoDelta(MergeInfo mergeInfo) {
        this.mergeInfo = mergeInfo;
    }

    public MergeInfo getMergeInfo() {
        return mergeInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MergeInfoDelta other = (MergeInfoDelta) o;
        // Two deltas are equal when their merge info is equal, and two nulls count as equal.
        // hashCode follows the same rule.
        return mergeInfo != null ? mergeInfo.equals(other.mergeInfo) : other.mergeInfo == null;
    }

    @Override
    public int hashCode() {
        return mergeInfo != null ? mergeInfo.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints "null" for a delta without merge info.
        return String.valueOf(mergeInfo);
    }
}
