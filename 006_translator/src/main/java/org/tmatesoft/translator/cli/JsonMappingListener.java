/*
 * Writes mapped commits as a JSON-like object, one "directory": "revision" pair per line.
 * onFileProcessed opens the brace, each onCommitMapped appends a pair, and onFileFiltered closes
 * it. The first field carries comma placement between these calls. Conflicts reported by
 * onBranchExported become warnings, and every other callback does nothing.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Collection;
import java.util.List;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.listener.TranslationListener;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.TranslatorException;

public class JsonMappingListener implements TranslationListener {

    @NotNull
    private final ReportMessages log;

    /**
     * True once at least one pair has been printed since the last onFileProcessed, so the next
     * pair is preceded by a comma and the closing brace by a line break.
     */
    private boolean first;

    public JsonMappingListener(@NotNull ReportMessages log) {
        this.log = log;
        this.first = false;
    }

    @Override
    public void onFileProcessed(@NotNull File file) {
        log.println("{");
        first = false;
    }

    @Override
    public void onFileFiltered(@NotNull File file, Collection<String> paths) {
        // Pairs are printed without a trailing newline. With two pairs, for example, the output is
        // "{", the first pair ending in ",", the second pair, and then "}" on its own line. With
        // no pairs, "}" follows "{" directly.
        if (first) {
            log.newLine();
        }
        log.println("}");
    }

    @Override
    public void onFileError(@NotNull File file, @NotNull TranslatorException error) {

    }

    @Override
    public void onRepositoryStarted(@NotNull TranslationLocation location) {

    }

    @Override
    public void onRepositoryPaths(@NotNull TranslationLocation location, @NotNull List<String> paths) {

    }

    @Override
    public void onRevisionRange(@NotNull TranslationLocation location, long startRevision, long endRevision) {

    }

    @Override
    public void onCommitMapped(@NotNull TranslationLocation location, @NotNull Ref2 svnRevisionInfo, @NotNull CommitId gitCommitHash) {
        if (first) {
            log.println(",");
        }
        // Both the key (the absolute directory of the location's context) and the value (the
        // Subversion revision name) are escaped with JSONObject.quote.
        log.print("  %s: %s", JSONObject.quote(location.getContext().getDirectory().getAbsolutePath()), JSONObject.quote(svnRevisionInfo.getName()));
        first = true;
    }

    @Override
    public void onRepositoryFinished(@NotNull TranslationLocation location) {

    }

    @Override
    public void onRepositoryRemoved(@NotNull TranslationLocation location, @NotNull List<String> paths) {

    }

    @Override
    public void onBranchStarted(@NotNull TranslationLocation location, @NotNull String branch) {

    }

    @Override
    public void onBranchExported(@NotNull TranslationLocation location, @NotNull String branch, boolean hasTextChanges, boolean hasPropertiesChanges, @NotNull File conflictsLog, boolean hasConflicts) {
        if (hasConflicts) {
            log.warning("See\n\t%s\nfor conflicts.", conflictsLog);
        }
    }

    @Override
    public void onBranchFinished(@NotNull TranslationLocation location, @NotNull String branch) {

    }

}
