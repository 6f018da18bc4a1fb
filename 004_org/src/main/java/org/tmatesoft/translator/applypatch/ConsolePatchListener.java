/*
 * Writes human-readable patch progress to the console. It prints a line when each repository
 * starts, when SVN revisions are fetched, for each branch, and for each result. An empty line
 * follows each repository, and a summary of patch paths not applied anywhere is printed at the
 * end. beginPatch and ignoreBranch print nothing.
 */
package org.tmatesoft.translator.applypatch;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.patch.PatchReporter;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.util.TranslatorException;

public class ConsolePatchListener implements PatchReporter {

    @NotNull
    private final ConsolePrinter output;

    public ConsolePatchListener(@NotNull ConsolePrinter output) {
        this.output = output;
    }

    @Override
    public void beginPatch(@NotNull File patchfile) {
    }

    @Override
    public void endPatch(@NotNull File patchFile, @NotNull Collection<String> uncoveredPaths) {
        if (uncoveredPaths.size() > 0) {
            output.println("Changes in the following paths in the patch were not applied to any repository:");
            for (String path : uncoveredPaths) {
                // An empty path is printed as a quoted empty string so its bullet is not blank.
                output.printBullet(path.length() == 0 ? "\"\"" : path);
            }
        }
    }

    @Override
    public void reportSkipped(@NotNull File skippedFile, @NotNull TranslatorException e) {
        final String message = e.getMessage();
        // Exceptions without a message still get a warning naming the skipped file.
        if (message != null) {
            output.printWarning("Skipping '%s': %s.", skippedFile, message);
        } else {
            output.printWarning("Skipping '%s'.", skippedFile);
        }
    }


    @Override
    public void startRepository(@NotNull TranslationLocation sessions) {
        output.println("Applying patch to '%s' repository.", sessions.getGitDir());
    }

    @Override
    public void finishRepository(@NotNull TranslationLocation sessions, @NotNull List<String> excludePaths) {
        // The empty line separates the reports of consecutive repositories.
        output.newLine();
    }

    @Override
    public void fetchRevisions(@NotNull TranslationLocation sessions, long baseRevision, long revision) {
        // a revision of -1 stands for HEAD
        if (baseRevision <= 0) {
            if (revision == -1) {
                output.println("Fetching SVN revisions up to %s before applying patch to '%s'.", SVNRevision.HEAD, sessions.getGitDir());
            } else {
                output.println("Fetching SVN revisions up to r%s before applying patch to '%s'.", revision, sessions.getGitDir());
            }
        } else {
            if (revision == -1) {
                output.println("Fetching SVN revisions from r%s to %s before applying patch to '%s'.", baseRevision, SVNRevision.HEAD, sessions.getGitDir());
            } else {
                output.println("Fetching SVN revisions from r%s to r%s before applying patch to '%s'.", baseRevision, revision, sessions.getGitDir());
            }
        }
    }

    @Override
    public void reportApplied(@NotNull TranslationLocation sessions, @NotNull Ref2 ref, @NotNull CommitId commitId) {
        output.println("Patch was successfully applied: %s=%s", ref, commitId);
    }

    @Override
    public void reportEmpty(@NotNull TranslationLocation sessions) {
        output.println("Patch was successfully applied but resulted into empty commit, skipping.");
    }

    @Override
    public void reportConflicts(@NotNull TranslationLocation sessions, @NotNull List<String> branches) {
        // The list of conflicting branches is not printed; per-branch details come through
        // reportFailure.
        output.println("Patch was NOT applied because of conflicts.");
    }

    @Override
    public void reportFailure(@NotNull TranslationLocation sessions, @NotNull String branch, boolean changeConflicts, boolean propertyConflicts) {
        final String suffix;
        // Each flag combination picks its own suffix. For example, text-only conflicts give "
        // because of text conflicts", and no flags give an empty suffix.
        if (changeConflicts && propertyConflicts) {
            suffix = " because of text and properties conflicts";
        } else if (changeConflicts && !propertyConflicts) {
            suffix = " because of text conflicts";
        } else if (!changeConflicts && propertyConflicts) {
            suffix = " because of properties conflicts";
        } else {
            suffix ="";
        }
        output.println("Couldn't apply changes to %s%s", branch, suffix);
    }

    @Override
    public void startBranch(@NotNull TranslationLocation sessions, @NotNull String branch) {
        output.println("Applying changes to '%s'.", branch);
    }

    @Override
    public void ignoreBranch(@NotNull TranslationLocation sessions, @NotNull String branch) {
    }
}
