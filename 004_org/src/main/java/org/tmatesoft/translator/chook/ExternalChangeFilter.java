/*
 * The constructor reduces the given ref targets to the highest known revision per branch binding.
 * acceptsEntry then walks a log entry's changed paths under the configured root. It rejects the
 * entry if one of those paths touches a branch at a revision newer than the one recorded for that
 * branch. The revision map is logged on every call.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RefTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.translator.logging.Log2;

/** Decides whether a log entry was changed externally. */
public class ExternalChangeFilter {
    @NotNull
    private final FetchState branchConfig;
    @NotNull
    private final List<RefTarget> branches;
    /**
     * Holds one entry per binding returned by findMatching; the value is the largest revision seen
     * among targets resolving to it.
     */
    @NotNull
    private final Map<BranchBinding, Long> lastChangedRevisions;

    public ExternalChangeFilter(@NotNull FetchState branchConfig,
            @NotNull List<RefTarget> branches,
            @NotNull BranchInfo refResolver) {
        this.branchConfig = branchConfig;
        this.branches = branches;
        this.lastChangedRevisions = new HashMap<BranchBinding, Long>();

        // Example: two targets resolving to the same binding with revisions 100 and 120 leave 120
        // whatever their order, since a smaller later value never replaces a larger one.
        for (RefTarget branch : branches) {
            BranchBinding branchName = refResolver.findMatching(branch.getRef());

            // overwrite numbers while branch has newer revisions
            Long lastChangedRevisionNumber = lastChangedRevisions.get(branchName);
            if (lastChangedRevisionNumber == null || lastChangedRevisionNumber < branch.getRevision()) {
                lastChangedRevisions.put(branchName, branch.getRevision());
            }
        }
    }

    public boolean acceptsEntry(@NotNull SVNLogEntry logEntry) {
        if (branches.size() == 0) {
            // everything is accepted if no branches are given
            return true;
        }

        //noinspection unchecked
        Set<? extends Map.Entry> entries = logEntry.getChangedPaths().entrySet();
        Log2.getInstance().log("Unexpected revisions check: our branches to changed revisions");
        for (Map.Entry<BranchBinding, Long> branchNameLongEntry : lastChangedRevisions.entrySet()) {
            Log2.getInstance().logf("\t'%s' => %s", branchNameLongEntry.getKey().getPath(), branchNameLongEntry.getValue());
        }
        // Changed paths arrive relative to the repository root with a leading slash. They are
        // stripped and then made relative to this root before being compared with binding paths.
        String branchLocation = branchConfig.getRelativeRootPath();
        // Raw Map.Entry is used because getChangedPaths is untyped; keys are path strings and
        // values are SVNLogEntryPath.
        for (Map.Entry entry : entries) {
            String svnChangedPathPath = (String)entry.getKey();
            SVNLogEntryPath changedPath = (SVNLogEntryPath)entry.getValue();

            String svnPathWithinRepository = PathUtils.stripLeadingSlash(svnChangedPathPath);
            // Paths that fail this ancestry check are skipped and cannot cause a rejection.
            if (PathUtils.isAncestorPath(svnPathWithinRepository, branchLocation, false)) {
                String changedPathWithinBranch = PathUtils.relativize(branchLocation, svnPathWithinRepository);
                // A path that passes the ancestry check against any binding counts as covered and
                // is not examined further.
                boolean isPathReferredToAnyBranch = false;
                for (Map.Entry<BranchBinding, Long> branchNameLongEntry : lastChangedRevisions.entrySet()) {
                    if (PathUtils.isAncestorPath(branchNameLongEntry.getKey().getPath(), changedPathWithinBranch, true)) {
                        isPathReferredToAnyBranch = true;
                        break;
                    }
                }
                if (!isPathReferredToAnyBranch) {
                    // Only paths covered by no binding reach this reverse check against each
                    // binding.
                    for (Map.Entry<BranchBinding, Long> branchNameLongEntry : lastChangedRevisions.entrySet()) {
                        BranchBinding branchName = branchNameLongEntry.getKey();
                        if (PathUtils.isAncestorPath(changedPathWithinBranch, branchName.getPath(), false)) {
                            boolean pathChangedExternally = true;
                            // When the path equals the binding path itself, only a modification
                            // counts, so an 'A' or 'D' on the branch directory is not treated as
                            // external.
                            if (java.util.Objects.equals(changedPathWithinBranch, branchName.getPath())) {
                                // branches are the same => rely on event type (should be 'modified')
                                pathChangedExternally = changedPath.getType()=='M';
                            }

                            // A change inside a branch after that branch's last known
                            // revision is treated as external, so the entry is rejected.
                            boolean isExternalChange = pathChangedExternally && logEntry.getRevision() > branchNameLongEntry.getValue();
                            // Example: a binding last known at r120 rejects r125 but accepts r118
                            // for the same path.
                            if (isExternalChange) {
                                //add external log
                                Log2.getInstance().logf("r%s log entry is changed externally: %s %s",
                                        logEntry.getRevision(), changedPath.getType(), changedPathWithinBranch);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // Reached when no changed path qualified, including entries whose paths all fail the root
        // check.
        return true;
    }

}
