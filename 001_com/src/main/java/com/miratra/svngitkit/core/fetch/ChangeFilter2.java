/*
 * Decides whether a file change is kept: it passes when its path relates to an include or exclude
 * path, when the RELEVANT filter accepts it, or when its pending properties differ between the old
 * and new tree entries.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNProperties;

public class ChangeFilter2 implements ChangeFilter {

    private final List<String> includePaths;
    private final List<String> excludePaths;

    public ChangeFilter2(List<String> includePaths, List<String> excludePaths) {
        this.includePaths = includePaths;
        this.excludePaths = excludePaths;
    }

    @Override
    public boolean matches(FileChange change) {
        String path = change.getPath();

        // Ancestry is tested in both directions, so a path above or below an include path, as
        // PathUtils.isAncestorPath decides, returns true.
        for (String includePath : includePaths) {
            if (PathUtils.isAncestorPath(path, includePath, false) || PathUtils.isAncestorPath(includePath, path, false)) {
                return true;
            }
        }
        for (String excludePath : excludePaths) {
            if (PathUtils.isAncestorPath(excludePath, path, false)) {
                return true;
            }
        }

        if (RELEVANT.matches(change)) {
            return true;
        }

        return hasPropertyChanges(change);
    }

    @Override
    public boolean matchesReverse(FileChange change) {
        // Reverse matching ignores both path lists and the property comparison.
        return RELEVANT.matchesReverse(change);
    }

    /**
     * Entry 0 is the old node and entry 1 the new one. Any difference that SVNProperties.compareTo
     * reports counts as a property change.
     */
    private boolean hasPropertyChanges(FileChange change) {
        TreeNode oldNode = change.getEntry(0);
        TreeNode newNode = change.getEntry(1);

        Map oldProps = oldNode.getPendingProperties();
        Map newProps = newNode.getPendingProperties();

        return SVNProperties.wrap(oldProps).compareTo(SVNProperties.wrap(newProps)).size() != 0;
    }
}
