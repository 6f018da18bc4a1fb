/*
 * Orders sync conflicts by numeric id, treating ids that do not parse as int as Integer.MAX_VALUE
 * so they sort after smaller numbers.
 */
package org.tmatesoft.translator.repository;

import java.util.Comparator;

final class ConflictIdComparator implements Comparator {
    public int compareIds(SyncConflict left, SyncConflict right) {
        int leftId;
        try {
            leftId = Integer.parseInt(left.getId());
        } catch (NumberFormatException exception) {
            leftId = 2147483647;
        }

        int rightId;
        try {
            rightId = Integer.parseInt(right.getId());
        } catch (NumberFormatException exception) {
            rightId = 2147483647;
        }

        // Equal numbers fall back to id length, so "7" sorts before "007", and two unparsable ids
        // compare by length alone.
        return leftId != rightId?leftId - rightId:left.getId().length() - right.getId().length();
    }

    public int compare(Object o1, Object o2) {
        return this.compareIds((SyncConflict)o1, (SyncConflict)o2);
    }
}
