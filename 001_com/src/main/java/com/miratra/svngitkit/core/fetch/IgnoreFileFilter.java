/*
 * Stateful change filter: it accepts .gitattributes and .gitignore entries that are files on both
 * sides, remembers that path, and sends everything else to RELEVANT; reverse matching always goes
 * to RELEVANT.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.PathUtils;

/* package */class IgnoreFileFilter implements ChangeFilter {

    private String lastPath = "";
    private boolean matchedAttribute = false;

    @Override
    public boolean matches(FileChange change) {
        final TreeNode first = change.getNode(0);
        final TreeNode second = change.getNode(1);
        final String path = change.getPath();

        // State makes results depend on call order: after an accepted attribute or ignore file,
        // paths that PathUtils.isAncestorPath relates to it are accepted too.
        if (matchedAttribute && PathUtils.isAncestorPath(path, lastPath, false)) {
            return true;
        }
        if (!lastPath.equals(path)) {
            matchedAttribute = false;
        }

        if (isSameNamedFile(first, second, ".gitattributes") || isSameNamedFile(first, second, ".gitignore")) {
            lastPath = path;
            matchedAttribute = true;
            return true;
        }

        return RELEVANT.matches(change);
    }

    @Override
    public boolean matchesReverse(FileChange change) {
        return RELEVANT.matchesReverse(change);
    }

    private boolean isSameNamedFile(TreeNode first, TreeNode second, String name) {
        if (first.getKind() == NodeKind.FILE && second.getKind() == NodeKind.FILE) {
            // A true result from this call on the two object ids rules out a match.
            if (org.eclipse.jgit.util.a.a(first.getObjectId(), second.getObjectId())) {
                return false;
            }
            if (name.equals(first.getName()) && name.equals(second.getName())) {
                return true;
            }
        }
        return false;
    }
}
