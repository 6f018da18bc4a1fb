/*
 * Orders RefKey values first by their type, using the type's own compareTo, then by the string
 * form of their name. compare casts both arguments, so anything other than a RefKey fails with
 * ClassCastException.
 */
package org.tmatesoft.translator.repository;

import java.util.Comparator;

import org.tmatesoft.translator.graph.RefKey;

class EntryComparator implements Comparator {

    final SyncLocation outer;
    
    EntryComparator(SyncLocation outer) {
        this.outer = outer;
    }

    public int compareKeys(RefKey key1, RefKey key2) {
        int result = key1.getType().compareTo(key2.getType());
        if (result != 0) {
            return result;
        }
        String name1 = key1.getName().toString();
        String name2 = key2.getName().toString();
        return name1.compareTo(name2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareKeys((RefKey) o1, (RefKey) o2);
    }

}
