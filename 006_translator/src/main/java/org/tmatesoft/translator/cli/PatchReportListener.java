/*
 * Prints a readable report of applying a patch through the TranslationListener callbacks. It
 * covers the paths that matched no repository, skipped files, the Subversion revision range
 * fetched before applying, the resulting commit, and per-branch failures with the conflict kinds.
 * Each callback writes its own message to the shared ReportMessages log and keeps no state between
 * calls.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Collection;
import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.listener.TranslationListener;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.TranslatorException;

public class PatchReportListener implements TranslationListener {

    @NotNull
    private final ReportMessages log;

    public PatchReportListener(@NotNull ReportMessages log) {
        this.log = log;
    }

    @Override
    public void onFileProcessed(@NotNull File file) {
        // do nothing
    }

    @Override
    public void onFileFiltered(@NotNull File file, @NotNull Collection<String> skippedPaths) {
        // Prints nothing when no paths were skipped; an empty path is shown as "" so that it stays
        // visible in the list.
        if (skippedPaths.size() > 0) {
            log.println("Changes in the following paths in the patch were not applied to any repository:");
            for (String path : skippedPaths) {
                log.printIndented((path.length() == 0 ? "\"\"" : path));
            }
        }
    }

    @Override
    public void onFileError(@NotNull File file, @NotNull TranslatorException error) {
        String reason = error.getMessage();
        // The exception message is appended only when it is non-null.
        if (reason != null) {
            log.warning("Skipping '%s': %s.", file, reason);
        } else {
            log.warning("Skipping '%s'.", file);
        }
    }

    @Override
    public void onRepositoryStarted(@NotNull TranslationLocation location) {
        log.println("Applying patch to '%s' repository.", location.getGitDir());
    }

    @Override
    public void onRepositoryPaths(@NotNull TranslationLocation location, @NotNull List<String> paths) {
        log.newLine();
    }

    @Override
    public void onRevisionRange(@NotNull TranslationLocation location, long startRevision, long endRevision) {
        // A start of 0 or less means no lower bound, and an end of -1 stands for HEAD. For
        // example, (0, 120) prints "up to r120", and (5, 10) prints "from r5 to r10".
        if (startRevision <= 0) {
            if (endRevision == -1) {
                log.println("Fetching SVN revisions up to %s before applying patch to '%s'.",
                        SVNRevision.HEAD, location.getGitDir());
            } else {
                log.println("Fetching SVN revisions up to r%s before applying patch to '%s'.",
                        endRevision, location.getGitDir());
            }
        } else {
            if (endRevision == -1) {
                log.println("Fetching SVN revisions from %s to r%s before applying patch to '%s'.",
                        startRevision, SVNRevision.HEAD, location.getGitDir());
            } else {
                log.println("Fetching SVN revisions from r%s to r%s before applying patch to '%s'.",
                        startRevision, endRevision, location.getGitDir());
            }
        }
    }

    @Override
    public void onCommitMapped(@NotNull TranslationLocation location, @NotNull Ref2 svnRevisionInfo, @NotNull CommitId gitCommitHash) {
        log.println("Patch was successfully applied: %s=%s", svnRevisionInfo, gitCommitHash);
    }

    @Override
    public void onRepositoryFinished(@NotNull TranslationLocation location) {
        log.println("Patch was successfully applied but resulted into empty commit, skipping.");
        // This commit will be skipped.
    }

    @Override
    public void onRepositoryRemoved(@NotNull TranslationLocation location, @NotNull List<String> paths) {
        log.println("Patch was NOT applied because of conflicts.");
    }

    @Override
    public void onBranchStarted(@NotNull TranslationLocation location, @NotNull String branch) {
        log.println("Applying changes to '%s'.", branch);
    }

    @Override
    public void onBranchExported(@NotNull TranslationLocation location, @NotNull String branch, boolean hasTextChanges, boolean hasPropertiesChanges, @NotNull File conflictsLog, boolean hasConflicts) {
        String conflictsMsg;
        // Picks the conflict wording from the two change flags, and the conflicts log pointer is
        // added only when hasConflicts is set. For example, text changes only with conflicts on
        // branch trunk prints "Couldn't apply changes to trunk because of text conflicts. See",
        // then the indented log path, then "for conflicts."
        if (hasTextChanges && hasPropertiesChanges) {
            conflictsMsg = " because of text and properties conflicts";
        } else if (hasTextChanges && !hasPropertiesChanges) {
            conflictsMsg = " because of text conflicts";
        } else if (!hasTextChanges && hasPropertiesChanges) {
            conflictsMsg = " because of properties conflicts";
        } else {
            conflictsMsg = "";
        }

        String logFile;
        if (hasConflicts) {
            logFile = ". " + String.format("See\n\t%s\nfor conflicts.", conflictsLog);
        } else {
            logFile = "";
        }

        log.println("Couldn't apply changes to %s%s%s", branch, conflictsMsg, logFile);
    }

    @Override
    public void onBranchFinished(@NotNull TranslationLocation location, @NotNull String branch) {
        // do nothing
    }
}
