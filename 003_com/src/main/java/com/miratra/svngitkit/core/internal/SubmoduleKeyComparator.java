/*
 * Orders config key names for output: null comes first, then names found in
 * SubmoduleConfig.ATTRIBUTE_NAMES in their position there, then all other names alphabetically.
 * For example, any listed name sorts before an unlisted one such as "extra".
 */
package com.miratra.svngitkit.core.internal;

import java.util.Comparator;

class SubmoduleKeyComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2)
    {
        return compareKeys(o1, o2);
    }

    public int compareKeys(String k1, String k2)
    {
        if (k1 == null)
            return (k2 == null ? 0 : -1);
        if (k2 == null)
            return 1;
        final int index1 = indexOfKnownName(k1);
        final int index2 = indexOfKnownName(k2);
        if (index1 == -1 && index2 == -1)
            return k1.compareTo(k2);
        else if (index1 == -1)
            return 1;
        else if (index2 == -1)
            return -1;
        else
            return index1 - index2;
    }

    /**
     * Linear search that returns -1 for names not in the list.
     */
    private int indexOfKnownName(String name)
    {
        for (int i = 0; i < SubmoduleConfig.ATTRIBUTE_NAMES.length; i++) {
            String knownName = SubmoduleConfig.ATTRIBUTE_NAMES[i];
            if (knownName.equals(name))
            {
                return i;
            }
        }
        return -1;
    }

}
