/*
 * Compares MappingRecord values by revision for sorting; compare casts both arguments to
 * MappingRecord.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.model.MappingRecord;

import java.util.Comparator;

class RevisionComparator2 implements Comparator {

    final SyncLocation outer;
    
    RevisionComparator2(SyncLocation outer) {
        this.outer = outer;
    }

    /**
     * Sorts in ascending order of getRevision().
     */
    public int compareRevisions(MappingRecord m1, MappingRecord m2) {
        // The revision difference gives the sign: revisions 7 and 3 yield 4, so 7 sorts after 3.
        return (int) (m1.getRevision() - m2.getRevision());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRevisions((MappingRecord) o1, (MappingRecord) o2);
    }
}
