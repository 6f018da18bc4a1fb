/*
 * Gathers per-directory statistics while commit nodes are visited. For tracked paths it stores the
 * old and new commit ids, and it counts changes per parent directory. For copied paths it counts
 * which source directory each target directory was copied from, and when a directory's node ends
 * it writes the most frequent source and its count into result maps owned by the caller.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class AuthorMapper implements NodeListener {
	final Set tracked;
	final Map values;
	final Map changes;
	final HashMap renames;
	final Map byName;
	final Map bestNames;
	final Map bestCounts;
	final CommitOperation outer;
	private final Map authorIds;
	AuthorMapper(CommitOperation owner1, Set segments, Map refCount, Map propChanges, HashMap originalNames, Map contribVersion, Map contribNames, Map contribCounts) {
		outer = owner1;
		tracked = segments;
		values = refCount;
		changes = propChanges;
		renames = originalNames;
		byName = contribVersion;
		bestNames = contribNames;
		bestCounts = contribCounts;
		authorIds = new HashMap();
	}
	@Override
	public void onNode(ChangeSource change) {
		final String path = change.getPath();
		if (tracked.contains(path)) {
			final SvnNode oldNode = change.getNode(0);
			// Each side is recorded only when that node is not replaced, so a path may appear in
			// one map and not the other.
			if (!oldNode.isReplaced()) {
				values.put(path, oldNode.getCommitId());
			}
			final SvnNode newNode = change.getNode(1);
			if (!newNode.isReplaced()) {
				changes.put(path, newNode.getCommitId());
			}
		}
		final String unboxedName = PathUtils.getParent(path);
		// Top-level entries have an empty parent and are not counted.
		if (unboxedName.length() == 0) return;
		outer.incrementCount(unboxedName, authorIds);
		// For a copied path, the parent of its source is counted under the parent of the target;
		// for example, a/x copied from b/x adds one to byName[a][b].
		if (renames.containsKey(path)) {
			Map counts = (Map)byName.get(unboxedName);
			if (counts == null) {
				counts = new HashMap();
				byName.put(unboxedName, counts);
			}
			final String fromPath = PathUtils.getParent((String)renames.get(path));
			if (fromPath.length() > 0) {
				outer.incrementCount(fromPath, counts);
			}
		}
	}

	@Override
	public void onNodeEnd(ChangeSource change) {
		final String unboxedName = change.getPath();
		outer.getCount(unboxedName, authorIds);
		final Map activeNames = (Map)byName.get(unboxedName);
		if (activeNames != null) {
			String topName = null;
			int topCount = 0;
			// Only a strictly greater count replaces the leader, so among ties the first name in
			// map order wins. The results are rewritten on each pass and hold the final leader
			// when the loop ends; for counts b=2 and c=3 they end as c and 3.
			for (String name : (Set<String>)activeNames.keySet()) {
				final int duplicates = outer.getCount(name, activeNames);
				if (duplicates > topCount) {
					topCount = duplicates;
					topName = name;
				}
				if (name != null) {
					bestNames.put(unboxedName, topName);
					bestCounts.put(unboxedName, topCount);
				}
			}
		}
	}
}
