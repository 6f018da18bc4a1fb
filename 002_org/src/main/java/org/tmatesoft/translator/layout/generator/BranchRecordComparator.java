/*
 * Orders records by target segment count, shorter first, then by the targets' comparePaths order.
 * This lets resolveConflicts have shallower targets claim names before deeper ones are renamed
 * against them.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Comparator;

class BranchRecordComparator implements Comparator {
    final LayoutResolver owner;

    BranchRecordComparator(LayoutResolver layoutResolver) {
        this.owner = layoutResolver;
    }

    public int compareRecords(BranchRecord o1, BranchRecord o2) {
        if (o1.targetPath.getSegmentCount() != o2.targetPath.getSegmentCount()) {
            return Integer.valueOf(o1.targetPath.getSegmentCount()).compareTo(Integer.valueOf(o2.targetPath.getSegmentCount()));
        }
        return o1.targetPath.comparePaths(o2.targetPath);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRecords((BranchRecord) o1, (BranchRecord) o2);
    }
}
