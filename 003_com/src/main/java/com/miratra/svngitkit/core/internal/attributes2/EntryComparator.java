/*
 * Orders tree entries by byte keys looked up in a shared map, so a sort does not have to encode
 * names again. Identical references compare equal, and a null entry sorts first.
 */
package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.SvnNode;

import java.util.Comparator;
import java.util.Map;

final class EntryComparator implements Comparator {
	final Map sortKeys;

	EntryComparator(Map sortKeys) {
		super();
		this.sortKeys = sortKeys;
	}

	public int compareEntries(SvnNode a, SvnNode b) {
		if (a == b) {
			return 0;
		} else if (a == null) {
			return -1;
		} else if (b == null) {
			return 1;
		} else {
			// Each non-null entry must have a key in the map, because compareBytes reads the
			// length of both arrays.
			return TreeDirectory.compareBytes((byte[]) this.sortKeys.get(a), (byte[]) this.sortKeys.get(b));
		}
	}

	@Override
	public int compare(Object obj0, Object obj1) {
		return compareEntries((SvnNode) obj0, (SvnNode) obj1);
	}
}
