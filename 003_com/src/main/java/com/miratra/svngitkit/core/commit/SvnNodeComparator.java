/*
 * Orders nodes by path, treating identical references as equal and sorting null before any node.
 */
package com.miratra.svngitkit.core.commit;

import java.util.Comparator;

final class SvnNodeComparator implements Comparator<SvnNode> {
	@Override
	public int compare(SvnNode a, SvnNode b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}

		final EntryType kindA = a.getKind();
		final EntryType kindB = b.getKind();
		// Non-file paths get a trailing slash, so the file "a-b" sorts before the directory "a"
		// because '-' comes before '/'.
		return ((kindA.isFile() ? a.getPath() : a.getPath() + '/').compareTo((kindB.isFile() ? b.getPath() : b.getPath() + '/')));
	}
}
