/*
 * Accepts a change when both of its nodes are files whose own path is exactly .gitattributes or
 * .gitignore and whose commit ids differ. After such a match, it keeps accepting later changes
 * related to that change path, until a change with a different, unrelated path clears the match.
 * Every other change, and every pair check, is decided by COPY_PAIR.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.PathUtils;

public class GitAttributesFilter implements ChangeFilter {

	private String lastPath;
	private boolean matching;

	public GitAttributesFilter() {
		lastPath = "";
		matching = false;
	}

	@Override
	public boolean accept(ChangeSource source) {

		SvnNode source0 = source.getNode(0);
		SvnNode source1 = source.getNode(1);
		String path = source.getPath();

		// While a match is active, any path that PathUtils.isAncestorPath relates to the last
		// matched path is accepted without looking at its nodes.
		if (matching && PathUtils.isAncestorPath(path, lastPath, false)) {
			return true;
		}

		// A different path ends the shortcut above. A repeat of the same path keeps it active.
		if (!lastPath.equals(path)) {
			matching = false;
		}

		if (isAttributesFile(source0, source1, ".gitattributes")
				|| isAttributesFile(source0, source1, ".gitignore")) {
			lastPath = path;
			matching = true;
			return true;
		}
		return COPY_PAIR.accept(source);
	}

	@Override
	public boolean acceptPair(ChangeSource source) {
		return COPY_PAIR.acceptPair(source);
	}

	private boolean isAttributesFile(SvnNode source0, SvnNode source1, String path) {
		if (source0.getKind() != EntryType.FILE || source1.getKind() != EntryType.FILE) {
			return false;
		}
		// Equal commit ids, including both null, mean the file is unchanged between the two nodes,
		// so it is not treated as an attributes change.
		if (java.util.Objects.equals(source0.getCommitId(), source1.getCommitId())) {
			// has not changed in this copy
			return false;
		}
		if (path.equals(source0.getPath()) && path.equals(source1.getPath())) {
			return true;
		}
		return false;
	}
}
