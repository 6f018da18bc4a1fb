package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.b.m;

import java.util.Comparator;

class RevisionComparator2 implements Comparator {

    final SyncLocation outer;
    
    RevisionComparator2(SyncLocation outer) {
        this.outer = outer;
    }

    /**
     * Sorts in ascending order of b().
     */
    public int compareRevisions(m m1, m m2) {
        return (int) (m1.b() - m2.b());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRevisions((m) o1, (m) o2);
    }
}
