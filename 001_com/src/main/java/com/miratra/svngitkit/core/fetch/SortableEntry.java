/*
 * Key/value pair ordered by the segment count that PathUtils.countSegments gives for its key,
 * largest count first. equals and hashCode use the key, the value and that count.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.PathUtils;

class SortableEntry implements Comparable
{
    final String key;
    final String value;
    private final int keyHash;

    public SortableEntry(String key, String value) {
        this.key = key;
        this.value = value;
		keyHash = PathUtils.countSegments(key);
    }

	public int compareDescending(SortableEntry untracked) {
		// Negates the difference, so a key with 3 segments against one with 1 gives -2 and sorts
		// earlier.
		return -compareHash(untracked);
	}

	private int compareHash(SortableEntry other) {
        // A null other counts as smaller, so compareDescending gives -1 and this entry sorts
        // first.
        if (other == null) return 1;
		return keyHash - other.keyHash;
	}

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        SortableEntry that = (SortableEntry)o;
		if (keyHash != that.keyHash)
            return false;
        if(!value.equals(that.value))
            return false;
        if(!key.equals(that.key))
            return false;
        return true;
    }

    public int hashCode()
    {
        int result = key.hashCode();
        result = 31 * result + value.hashCode();
		result = 31 * result + keyHash;
        return result;
    }

    public int compareTo(Object o)
    {
		return compareDescending((SortableEntry) o);
    }
}
