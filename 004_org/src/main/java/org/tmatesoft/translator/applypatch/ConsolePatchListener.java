package org.tmatesoft.translator.applypatch;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.c.U;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.patch.PatchReporter;
import org.tmatesoft.translator.process.ConsoleOutput;
import org.tmatesoft.translator.chook.GitSessions;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Human-readable progress and result messages for applying a patch.
 */
public class ConsolePatchListener implements PatchReporter {

    @NotNull
    private final ConsoleOutput output;

    public ConsolePatchListener(@NotNull ConsoleOutput output) {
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
                // An empty path is the patch root; it is shown as "" so the bullet is not blank.
                output.printBullet(path.length() == 0 ? "\"\"" : path);
            }
        }
    }

    @Override
    public void reportSkipped(@NotNull File skippedFile, @NotNull TranslatorException e) {
        final String message = e.getMessage();
        if (message != null) {
            output.printWarning("Skipping '%s': %s.", skippedFile, message);
        } else {
            output.printWarning("Skipping '%s'.", skippedFile);
        }
    }


    @Override
    public void startRepository(@NotNull GitSessions sessions) {
        output.println("Applying patch to '%s' repository.", sessions.getLocation());
    }

    @Override
    public void finishRepository(@NotNull GitSessions sessions, @NotNull List<String> excludePaths) {
        output.newLine();
    }

    @Override
    public void fetchRevisions(@NotNull GitSessions sessions, long baseRevision, long revision) {
        // a revision of -1 stands for HEAD
        if (baseRevision <= 0) {
            // For example, base 0 with revision 42 prints "up to r42", while base 10 with revision
            // -1 prints "from r10 to HEAD".
            if (revision == -1) {
                output.println("Fetching SVN revisions up to %s before applying patch to '%s'.", SVNRevision.HEAD, sessions.getLocation());
            } else {
                output.println("Fetching SVN revisions up to r%s before applying patch to '%s'.", revision, sessions.getLocation());
            }
        } else {
            if (revision == -1) {
                output.println("Fetching SVN revisions from r%s to %s before applying patch to '%s'.", baseRevision, SVNRevision.HEAD, sessions.getLocation());
            } else {
                output.println("Fetching SVN revisions from r%s to r%s before applying patch to '%s'.", baseRevision, revision, sessions.getLocation());
            }
        }
    }

    @Override
    public void reportApplied(@NotNull GitSessions sessions, @NotNull U ref, @NotNull CommitId commitId) {
        output.println("Patch was successfully applied: %s=%s", ref, commitId);
    }

    @Override
    public void reportEmpty(@NotNull GitSessions sessions) {
        output.println("Patch was successfully applied but resulted into empty commit, skipping.");
    }

    @Override
    public void reportConflicts(@NotNull GitSessions sessions, @NotNull List<String> branches) {
        output.println("Patch was NOT applied because of conflicts.");
    }

    @Override
    public void reportFailure(@NotNull GitSessions sessions, @NotNull String branch, boolean changeConflicts, boolean propertyConflicts) {
        final String suffix;
        // Both flags false leaves the suffix empty, giving a message with no reason.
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
    public void startBranch(@NotNull GitSessions sessions, @NotNull String branch) {
        output.println("Applying changes to '%s'.", branch);
    }

    @Override
    public void ignoreBranch(@NotNull GitSessions sessions, @NotNull String branch) {
    }
}
