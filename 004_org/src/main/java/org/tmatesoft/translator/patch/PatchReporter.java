package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Receives the progress of applying one patch file: per patch file, per repository it is applied
 * to, and per branch of that repository.
 */
public interface PatchReporter {

    /**
     * Ignores every callback (PatchApplier's listener until setListener is called).
     */
    PatchReporter NO_OP = new PatchReporter() {
        // NO_OP implements every callback, so each method added to the interface needs an empty
        // body here as well.
        public void beginPatch(@NotNull File patchFile) {}
        public void endPatch(@NotNull File patchFile, @NotNull Collection<String> uncoveredPaths) {}
        public void reportSkipped(@NotNull File skippedFile, @NotNull TranslatorException e) {}
        public void startRepository(@NotNull TranslationLocation sessions) {}
        public void finishRepository(@NotNull TranslationLocation sessions, @NotNull List<String> excludePaths) {}
        public void fetchRevisions(@NotNull TranslationLocation sessions, long baseRevision, long revision) {}
        public void reportApplied(@NotNull TranslationLocation sessions, @NotNull Ref2 ref, @NotNull CommitId commitId) {}
        public void reportEmpty(@NotNull TranslationLocation sessions) {}
        public void reportConflicts(@NotNull TranslationLocation sessions, @NotNull List<String> branches) {}
        public void reportFailure(@NotNull TranslationLocation sessions, @NotNull String branch, boolean changeConflicts, boolean propertyConflicts) {}
        public void startBranch(@NotNull TranslationLocation sessions, @NotNull String branch) {}
        public void ignoreBranch(@NotNull TranslationLocation sessions, @NotNull String branch) {}
    };

    void beginPatch(@NotNull File patchFile);

    /**
     * uncoveredPaths are the patch paths that were applied to no repository.
     */
    void endPatch(@NotNull File patchFile, @NotNull Collection<String> uncoveredPaths);

    /**
     * Reports a file that was not applied, with the exception that stopped it.
     */
    void reportSkipped(@NotNull File skippedFile, @NotNull TranslatorException e);

    void startRepository(@NotNull TranslationLocation sessions);

    void finishRepository(@NotNull TranslationLocation sessions, @NotNull List<String> excludePaths);

    /**
     * The SVN revisions fetched before the patch is applied: a base of 0 or below means from the
     * start, a revision of -1 stands for HEAD.
     */
    void fetchRevisions(@NotNull TranslationLocation sessions, long baseRevision, long revision);

    void reportApplied(@NotNull TranslationLocation sessions, @NotNull Ref2 ref, @NotNull CommitId commitId);

    void reportEmpty(@NotNull TranslationLocation sessions);

    /**
     * branches lists every branch of the repository whose patch conflicted.
     */
    void reportConflicts(@NotNull TranslationLocation sessions, @NotNull List<String> branches);

    /**
     * The two flags separately mark conflicts in file changes and in properties for that branch.
     */
    void reportFailure(@NotNull TranslationLocation sessions, @NotNull String branch, boolean changeConflicts, boolean propertyConflicts);

    void startBranch(@NotNull TranslationLocation sessions, @NotNull String branch);

    void ignoreBranch(@NotNull TranslationLocation sessions, @NotNull String branch);
}
