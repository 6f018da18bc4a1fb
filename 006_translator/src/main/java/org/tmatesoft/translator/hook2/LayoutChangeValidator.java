package org.tmatesoft.translator.hook2;

import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.model.MappingRecord;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * Decides whether a Subversion revision made outside the translation, found between the
 * revisions a push created, may stay among the revisions the fetch translates later. A revision
 * that adds, deletes or replaces a branch path on which a later pushed revision was made
 * contradicts the pushed history: the pushed revisions were translated against the layout it
 * changed, so marking them as fetched would skip that change.
 */
public class LayoutChangeValidator {
    @NotNull
    private final FetchState svnBinding;
    @NotNull
    private final List<MappingRecord> pushedRevisions;
    @NotNull
    private final BranchInfo layout;

    public LayoutChangeValidator(@NotNull FetchState svnBinding, @NotNull List<MappingRecord> pushedRevisions, @NotNull BranchInfo layout) {
        this.svnBinding = svnBinding;
        this.pushedRevisions = pushedRevisions;
        this.layout = layout;
    }

    public boolean accepts(@NotNull SVNLogEntry entry) {
        String rootPath = svnBinding.getRelativeRootPath();
        // One contradicting path rejects the whole revision; the paths after it are not looked at.
        for (Object changedPathObject : entry.getChangedPaths().entrySet()) {
            Map.Entry changedPath = (Map.Entry) changedPathObject;
            SVNLogEntryPath entryPath = (SVNLogEntryPath) changedPath.getValue();
            // Modifications keep the layout as it is.
            if (entryPath.getType() == 'M') {
                continue;
            }
            // Canonicalized before the ancestor checks below.
            String path = SVNPathUtil.canonicalizePath((String) changedPath.getKey());
            if (PathUtils.isAncestorPath(rootPath, path, false)) {
                // The project root itself, or a directory above it, was added, deleted or
                // replaced: every branch of the project is affected.
                if (hasPushedRevisionAfter(entry.getRevision(), null)) {
                    return false;
                }
                continue;
            }
            // Paths outside the project root do not touch this project's layout.
            if (!PathUtils.isAncestorPath(path, rootPath, false)) {
                continue;
            }
            String relativePath = PathUtils.relativize(rootPath, path);
            // Only branch paths, and directories holding branch paths, belong to the layout.
            if (layout.findBranchForPath(relativePath) == null && !layout.containsBranchPath(relativePath, true)) {
                continue;
            }
            if (hasPushedRevisionAfter(entry.getRevision(), relativePath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a pushed revision newer than the given one was made on the given path, below it or
     * above it (any path when null).
     */
    private boolean hasPushedRevisionAfter(long revision, String relativePath) {
        for (MappingRecord record : pushedRevisions) {
            // A pushed revision at or before the changed one was made before the change, so it
            // cannot contradict it.
            if (record.getRevision() <= revision) {
                continue;
            }
            // Null means the whole root changed, so any newer pushed revision contradicts it.
            if (relativePath == null) {
                return true;
            }
            String branchPath = record.getPath();
            // A record without a path cannot be tied to a branch and is skipped here, though it
            // still counts in the null case above.
            if (branchPath == null) {
                continue;
            }
            // Both directions count: a change to "branches" hits a push on "branches/a", and so
            // does a change to "branches/a/sub".
            if (PathUtils.isAncestorPath(branchPath, relativePath, false) || PathUtils.isAncestorPath(relativePath, branchPath, false)) {
                return true;
            }
        }
        return false;
    }
}
