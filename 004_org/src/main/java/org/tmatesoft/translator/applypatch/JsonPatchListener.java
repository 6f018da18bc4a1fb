/*
 * Prints one JSON object that maps each repository's absolute directory path to the name of the
 * ref that received the applied commit. beginPatch opens the object, each reportApplied adds one
 * member, and endPatch closes it. Every other callback prints nothing, so only these members
 * appear between the braces.
 */
package org.tmatesoft.translator.applypatch;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.tmatesoft.translator.patch.PatchReporter;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.util.TranslatorException;

public class JsonPatchListener implements PatchReporter {

    @NotNull
    private final ConsolePrinter console;

    /**
     * True once a member has been printed, so each later member is preceded by a comma.
     */
    private boolean needsSeparator;

    public JsonPatchListener(@NotNull ConsolePrinter console) {
        this.console = console;
        this.needsSeparator = false;
    }

    @Override
    public void beginPatch(@NotNull File patchfile) {
        console.println("{");
        // Reset so that the first member of this patch gets no leading comma.
        needsSeparator = false;
    }

    @Override
    public void endPatch(@NotNull File patchFile, Collection<String> uncoveredPaths) {
        // Members are printed without a line end, so the last one is terminated here before the
        // closing brace.
        if (needsSeparator) {
            console.newLine();
        }
        console.println("}");
    }

    @Override
    public void startRepository(@NotNull TranslationLocation sessions) {
    }

    @Override
    public void finishRepository(@NotNull TranslationLocation sessions, @NotNull List<String> excludePaths) {
    }

    @Override
    public void fetchRevisions(@NotNull TranslationLocation sessions, long baseRevision, long revision) {
    }

    @Override
    public void reportApplied(@NotNull TranslationLocation sessions, @NotNull Ref2 ref, @NotNull CommitId commitId) {
        if (needsSeparator) {
            console.println(",");
        }
        // JSONObject.quote escapes both strings. Two successes give the members "/a":
        // "refs/heads/x" and "/b": "refs/heads/y", one per line and separated by a comma.
        console.print("  %s: %s", JSONObject.quote(sessions.getContext().getDirectory().getAbsolutePath()), JSONObject.quote(ref.getName()));
        needsSeparator = true;
    }

    @Override
    public void reportEmpty(@NotNull TranslationLocation sessions) {
    }

    @Override
    public void reportConflicts(@NotNull TranslationLocation sessions, @NotNull List<String> branches) {
    }

    @Override
    public void reportFailure(@NotNull TranslationLocation sessions, @NotNull String branch, boolean changeConflicts, boolean propertyConflicts) {
    }

    @Override
    public void startBranch(@NotNull TranslationLocation sessions, @NotNull String branch) {
    }

    @Override
    public void ignoreBranch(@NotNull TranslationLocation sessions, @NotNull String branch) {
    }

    @Override
    public void reportSkipped(@NotNull File skippedFile, @NotNull TranslatorException e) {
    }
}
