/*
 * Applies a Git-format patch file to one or more translated repositories and reports the progress
 * through a PatchReporter. doExecute reads the arguments, opens the patch index and picks a
 * console or JSON listener. It then calls applyRevisionEntry once for the positional path and
 * revision, or once for each entry of a JSON revisions file. applyRevisionEntry expands a missing
 * target into all configured locations, and a shared daemon directory into its mapped locations.
 * applyToRepository then builds a PatchApplier for each location. beginPatch comes before every
 * per-repository report, endPatch follows them only when no error escapes, and the patch index is
 * closed in a finally block.
 */
package org.tmatesoft.translator.applypatch;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.patch.PatchApplier;
import org.tmatesoft.translator.patch.PatchIndex;
import org.tmatesoft.translator.patch.PatchReporter;
import org.tmatesoft.translator.cli.MapCommand;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class ApplyPatchCommand extends AbstractTranslatorCommand<ApplyPatchArgs> {

    /**
     * The command is hidden from command listings. ApplyPatchArgs.lookupOption searches this
     * option list, so options unknown to the spec cannot be parsed.
     */
    public static final CommandSpec APPLY_PATCH_PROCESS = new CommandSpecBuilder()
            .name("apply-patch")
            .option(ApplyPatchArgs.REPO_ROOT_OPTION)
            .option(ApplyPatchArgs.SVN_PATCH_OPTION)
            .option(ApplyPatchArgs.REF_OPTION)
            .option(ApplyPatchArgs.MESSAGE_OPTION)
            .option(ApplyPatchArgs.AUTHOR_OPTION)
            .option(ApplyPatchArgs.JSON_OPTION)
            .option(ApplyPatchArgs.EXCLUDE_PATH_OPTION)
            .option(ApplyPatchArgs.REVISION_OPTION)
            .option(ApplyPatchArgs.REVISIONS_FILE_OPTION)
            .option(ApplyPatchArgs.KEEP_OPTION)
            .setVisible(false)
            .build();

    public static CommandFactory<ApplyPatchArgs, TranslatorContext, ApplyPatchCommand> createFactory() {
        return ReflectiveCommandFactory.of(APPLY_PATCH_PROCESS, ApplyPatchArgs.class, ApplyPatchCommand.class);
    }

    public ApplyPatchCommand(@NotNull TranslatorContext context, @NotNull ApplyPatchArgs args) {
        super(context, args);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        final RepositoryLocation svnRoot = getArguments().getSvnRoot();
        final File patchFile = getArguments().getPatchFile();
        final Ref2 ref = getArguments().getReference();
        final String commitMessage = getArguments().getMessage();
        final String author = getArguments().getAuthor();
        final List<String> excludePaths = getArguments().getExcludePaths();
        // keep is the negation of the keep flag. It goes to setFailOnConflict and also decides
        // whether applyToRepository rethrows errors. Giving the flag therefore turns conflicts and
        // errors into skip reports instead of failures.
        final boolean keep = !getArguments().isKeep();

        // The asserts rely on ApplyPatchArgs.execute having already rejected a missing patch file
        // or ref.
        assert patchFile != null;
        assert ref != null;

        final PatchReporter listener = getArguments().isJsonOutput()
                ? new JsonPatchListener(getOutput())
                : new ConsolePatchListener(getOutput());

        final PatchIndex patchIndex = PatchIndex.open(patchFile);
        // The format is checked before beginPatch, so a rejected patch produces no opening output
        // from the JSON listener.
        if (!patchIndex.isAllGitFormat()) {
            throw
                AuthErrors.create("Unsupported patch format: only Git patch format is supported.\nTry to re-generate SVN patch with\n\t%s\ncommand.",
                        "svn diff --git --show-copies-as-adds");
        }

        listener.beginPatch(patchFile);
        try {
            final File revisionsFile = getArguments().getRevisionsFile();
            // In single-target mode the trailing true becomes gitRoot for a direct path, which
            // enables the applier's root check.
            if (revisionsFile == null) {
                final File path = getArguments().getRepositoryPath();
                final SVNRevision revision = getArguments().getRevision();
                applyRevisionEntry(path, revision, patchIndex, svnRoot, ref, commitMessage, author, excludePaths, keep, true, listener);
            } else {
                if (!revisionsFile.isFile()) {
                    throw AuthErrors.create("'%s' doesn't exist or is not a file", revisionsFile);
                }
                // Entries in a revisions file can point at configured locations or daemon
                // directories, and applying to those requires the SVN root.
                if (svnRoot == null) {
                    throw UsageException.create("'%s' option is required when '%s' option is specified", ApplyPatchArgs.REPO_ROOT_OPTION.getName(), ApplyPatchArgs.REVISIONS_FILE_OPTION.getName());
                }
                final Map<File, SVNRevision> revisionsMap = readRevisionsFile(revisionsFile);
                // Entries are applied in HashMap iteration order, not file order. exceptions=false
                // turns checkRoot off for direct paths.
                for (Map.Entry<File, SVNRevision> revisionEntry : revisionsMap.entrySet()) {
                    applyRevisionEntry(revisionEntry.getKey(), revisionEntry.getValue(), patchIndex, svnRoot, ref, commitMessage, author, excludePaths, keep, false, listener);
                }
            }

            // The paths reported by the index are passed as the uncovered paths, which
            // ConsolePatchListener prints as changes not applied to any repository.
            listener.endPatch(patchFile, patchIndex.getPaths());
        } finally {
            // Closed on both success and failure, after the last applyToRepository call has used
            // the index.
            patchIndex.close();
        }
    }

    /**
     * Resolves one target hint into repository locations. A null hint means every configured
     * location and requires svnRoot. A hint that lists mapped files is a shared daemon directory
     * and expands to each of them. Any other hint is applied directly. Expanded targets always run
     * with checkRoot off. Configured locations are silently skipped when missing, while mapped
     * files and direct hints must exist.
     */
    protected void applyRevisionEntry(File hint, SVNRevision revision, PatchIndex patchIndex, RepositoryLocation svnRoot, Ref2 ref, String commitMessage, String author, List<String> excludePaths, boolean keep, boolean exceptions, PatchReporter listener) throws TranslatorException {
        if (hint == null) {
            if (svnRoot == null) {
                throw UsageException.create("'%s' option is required when the target is not specified", ApplyPatchArgs.REPO_ROOT_OPTION.getName());
            }
            final Collection<File> paths = MapCommand.collectConfiguredFiles(getContext());
            for (File path : paths) {
                // exceptions=false means missing locations are skipped without a report, and
                // configuration errors produce no skip report.
                applyToRepository(patchIndex, path, svnRoot, revision, ref, commitMessage, author, excludePaths, keep, false, false, listener);
            }
        } else {
            final Collection<File> paths = MapCommand.listMappedFiles(hint);
            // A non-empty mapping marks the hint as a shared daemon directory rather than a single
            // repository.
            if (paths.size() > 0) {
                if (svnRoot == null) {
                    throw UsageException.create("'%s' option is required when the target is a shared daemon directory", ApplyPatchArgs.REPO_ROOT_OPTION.getName());
                }
                for (File path : paths) {
                    applyToRepository(patchIndex, path, svnRoot, revision, ref, commitMessage, author, excludePaths, keep, true, false, listener);
                }
            } else {
                // exceptions is fixed to true here, while the caller's flag is passed as gitRoot.
                // A direct single target therefore has checkRoot on, and a revisions-file entry
                // has it off.
                applyToRepository(patchIndex, hint, svnRoot, revision, ref, commitMessage, author, excludePaths, keep, true, exceptions, listener);
            }
        }
    }

    private void applyToRepository(@NotNull PatchIndex patchIndex, @NotNull File file, @Nullable RepositoryLocation svnRoot, SVNRevision revision, @NotNull Ref2 ref, @Nullable String commitMessage, @Nullable String author, @NotNull List<String> excludePaths, boolean keep, boolean exceptions, boolean gitRoot, PatchReporter listener) throws TranslatorException {
        // A missing location is an error only when exceptions is true; otherwise it is skipped
        // with no listener call.
        if (!file.exists()) {
            if (exceptions) {
                throw AuthErrors.create("'%s' doesn't exist.", file);
            }
            return;
        }

        try {
            final PatchApplier applier = PatchApplier.applyFromFile(svnRoot, revision, ref, file, getContext());
            applier.setListener(listener);
            applier.setCommitMessage(commitMessage);
            applier.setAuthor(author);
            // The author value is used as the committer too, so both identities on the new commit
            // match.
            applier.setCommitter(author);
            applier.setSelectedPaths(excludePaths);
            applier.setFailOnConflict(keep);
            applier.setCheckRoot(gitRoot);
            applier.setProgress(getEnvironment());
            applier.apply(patchIndex);
        } catch (TranslatorException e) {
            final String message = e.getMessage();
            final String productName = Version.getInstance().getName();
            // Configuration errors are recognised only by matching the message text, and two of
            // the patterns include the product name from Version.
            final boolean configurationError = message != null &&
                    (
                            message.contains(String.format("is not a %s configured repository", productName))
                                    || message.contains(String.format("is not a valid configured location; %s configuration file is missing", productName))
                                    || message.contains("Translation is disabled for")
                    );

            // When keep is true, any other error stops the whole run, while configuration errors
            // are never rethrown.
            if (keep && !configurationError) {
                throw e;
            }
            // locations not configured for translation are only reported when given explicitly
            if (exceptions || !configurationError) {
                listener.reportSkipped(file, e);
            }
        }
    }

    @SneakyThrows
    private Map<File, SVNRevision> readRevisionsFile(File file) {
        try {
            final String json = SVNFileUtil.readFile(file);
            final JSONObject table = new JSONObject(json);
            final Map<File, SVNRevision> revisions = new HashMap<File, SVNRevision>();
            final Iterator<?> iterator = table.keys();
            while (iterator.hasNext()) {
                final String absolutePath = iterator.next().toString();
                // The parsed revision is not validated here, so an unparseable string reaches
                // applyRevisionEntry as UNDEFINED.
                final SVNRevision revision = SVNRevision.parse(table.getJSONObject(absolutePath).getString("revision"));
                revisions.put(new File(absolutePath), revision);
            }
            return revisions;
        } catch (SVNException e) {
            throw TranslatorException.wrapCause(e);
        } catch (JSONException e) {
            throw TranslatorException.wrapCause(e);
        }
    }
}
