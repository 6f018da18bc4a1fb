/*
 * Runs the "apply-patch" command, which applies a Git-format SVN patch to Git repositories. The
 * target can be a single repository, every repository under a shared daemon directory, every
 * registered repository, or each repository listed in a JSON revisions file. run reads the parsed
 * options, picks a JSON or report listener, opens the patch as a PatchIndex and rejects patches
 * that are not all in Git format. It then dispatches through executeForTarget to
 * executeOnRepository, which configures and runs a PatchApplier for each repository. Without
 * --keep, the first error that is not a "not configured" error stops the run. Otherwise errors go
 * to the listener and the loop continues.
 */
package org.tmatesoft.translator.cli;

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
import org.tmatesoft.translator.listener.PatchApplier;
import org.tmatesoft.translator.patch.PatchIndex;
import org.tmatesoft.translator.listener.TranslationListener;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.TaskFactory;

public class ApplyPatchCommand extends ConfigureCommandBase<ApplyPatchOptions>
{

    /**
     * The definition lists every option that ApplyPatchOptions.lookupOption accepts;
     * setEnabled(false) is passed to the builder.
     */
    public static final Command factory = new CommandDefinitionBuilder()
            .name("apply-patch")
            .option(ApplyPatchOptions.svnRoot)
            .option(ApplyPatchOptions.svnPatch)
            .option(ApplyPatchOptions.ref)
            .option(ApplyPatchOptions.message)
            .option(ApplyPatchOptions.author)
            .option(ApplyPatchOptions.json)
            .option(ApplyPatchOptions.excludePath)
            .option(ApplyPatchOptions.revision)
            .option(ApplyPatchOptions.revisionsFile)
            .option(ApplyPatchOptions.keep)
            .option(ApplyPatchOptions.keepConflicts)
            .setEnabled(false)
            .build();


    /**
     * Binds the command definition, its options class and this command class into one task
     * factory.
     */
    public static TaskFactory<ApplyPatchOptions, ConfigureContext, ApplyPatchCommand> runHooks()
    {
        return TaskFactory.create(factory, ApplyPatchOptions.class, ApplyPatchCommand.class);
    }

    public ApplyPatchCommand(@NotNull ConfigureContext context, @NotNull ApplyPatchOptions arguments)
    {
        super(context, arguments);
    }

    @Override
    protected void run() throws TranslatorException
    {
        RepositoryLocation svnRoot = getOptions().getSvnRoot();
        File svnPatch = getOptions().getSvnPatch();
        Ref2 ref = getOptions().getRef();
        String message = getOptions().getMessage();
        String author = getOptions().getAuthor();
        List<String> excludePaths = getOptions().getExcludePaths();
        // --keep inverts failure handling: with it, repository errors are reported and processing
        // goes on.
        boolean failOnError = !getOptions().isKeep();
        boolean keepConflicts = getOptions().isKeepConflicts();

        // configure in ApplyPatchOptions already rejects a missing --svn-patch or --ref, so both
        // are non-null here.
        assert svnPatch != null;
        assert ref != null;

        TranslationListener listener;
        // --json selects JsonMappingListener; otherwise a PatchReportListener writes to the
        // console.
        if (getOptions().isJson())
        {
            listener = new JsonMappingListener(getConsole());
        }
        else
        {
            listener = new PatchReportListener(getConsole());
        }

        PatchIndex filter = PatchIndex.open(svnPatch);
        // Any file in the patch that is not in Git format rejects the whole patch before any
        // repository is touched.
        if (!filter.isAllGitFormat())
        {
            throw FormattedException.create(
                    "Unsupported patch format: only Git patch format is supported.\n" +
                            "Try to re-generate SVN patch with\n\t%s\ncommand.", "svn diff --git --show-copies-as-adds");
        }
        // Reported once for the patch file, before any repository is processed.
        listener.onFileProcessed(svnPatch);

        try
        {
            File revisionsFile = getOptions().getRevisionsFile();
            // Without a revisions file, the target is the optional positional path with --revision
            // (BASE when omitted), and a not-configured single repository is treated as an error.
            if (revisionsFile == null)
            {
                executeForTarget(getOptions().getRepositoryPath(), getOptions().getRevision(), filter, svnRoot, ref, message, author, excludePaths,
                        failOnError, true, keepConflicts, listener);
            }
            else
            {
                // The revisions file has to be a regular file, and --svn-root is required because
                // the file supplies only paths and revisions.
                if (!revisionsFile.isFile())
                {
                    throw FormattedException.create("'%s' doesn't exist or is not a file", revisionsFile);
                }

                if (svnRoot == null)
                {
                    throw UsageException.create("'%s' option is required when '%s' option is specified", ApplyPatchOptions.svnRoot.getName(),
                            ApplyPatchOptions.revisionsFile.getName());
                }

                Map<File, SVNRevision> revisions = readRevisionsFile(revisionsFile);
                // Each entry runs with errorOnNotConfigured false; HashMap gives no fixed order
                // for the entries.
                for (Map.Entry<File, SVNRevision> entry : revisions.entrySet())
                {
                    executeForTarget(entry.getKey(), entry.getValue(), filter, svnRoot, ref, message, author, excludePaths,
                            failOnError, false, keepConflicts, listener);
                }
            }

            // Reached only when no exception escaped from the repository loop.
            listener.onFileFiltered(svnPatch, filter.getPaths());
        }
        finally
        {
            // Releases the patch index after success or after an exception thrown inside the try.
            filter.close();
        }
    }

    /**
     * Chooses the target set from path. A null path means every registered repository: missing
     * ones are skipped silently and not-configured errors are not reported. A directory for which
     * listMappedFiles returns files is a shared daemon: each mapped repository must exist, but
     * root validation is off. Any other path is one repository that must exist, and validation
     * follows errorOnNotConfigured. The first two cases require svnRoot.
     */
    protected void executeForTarget(final File path, final SVNRevision currentRevision, final PatchIndex filter,
                                    final RepositoryLocation svnRoot, final Ref2 ref, final String message, final String author,
                                    final List<String> excludePaths, final boolean failOnError,
                                    final boolean errorOnNotConfigured, final boolean keepConflicts, final TranslationListener listener)
            throws TranslatorException
    {
        if (path == null)
        {
            Logger2.getInstance().log("Executing %s command on all registered repositories.", factory.getName());

            if (svnRoot == null)
            {
                throw UsageException.create("'%s' option is required when the target is not specified", ApplyPatchOptions.svnRoot.getName());
            }

            Collection<File> repositories = MapCommand.collectConfiguredFiles(getRegistry());
            for (File repository : repositories)
            {
                executeOnRepository(filter, repository, svnRoot, currentRevision, ref, message, author,
                        excludePaths, failOnError, false, false, keepConflicts, listener);
            }
        }
        else
        {
            Collection<File> wrappers = MapCommand.listMappedFiles(path);
            if (wrappers.size() > 0)
            {
                // handle Shared Daemon
                Logger2.getInstance().log("Executing %s command on all repositories managed by shared daemon '%s'.", factory.getName(), path);

                if (svnRoot == null)
                {
                    throw UsageException.create("'%s' option is required when the target is a shared daemon directory", ApplyPatchOptions.svnRoot.getName());
                }

                for (File wrapper : wrappers)
                {
                    executeOnRepository(filter, wrapper, svnRoot, currentRevision, ref, message, author,
                            excludePaths,
                            failOnError, true, false, keepConflicts, listener);
                }
            }
            else
            {
                // handle a single repository
                Logger2.getInstance().log("Executing %s command on '%s' repository.", factory.getName(), path);

                executeOnRepository(filter, path, svnRoot, currentRevision, ref, message, author, excludePaths,
                        failOnError, true, errorOnNotConfigured, keepConflicts, listener);
            }
        }
    }

    /**
     * error controls whether a missing repository or a not-configured failure is reported.
     * errorOnNotConfigured becomes the applier's root validation.
     */
    private void executeOnRepository(@NotNull PatchIndex filter, @NotNull File repository,
                                     @Nullable RepositoryLocation svnRoot, SVNRevision currentRevision, @NotNull Ref2 ref, @Nullable String message,
                                     @Nullable String author, @NotNull List<String> excludePaths, boolean failOnError,
                                     boolean error, boolean errorOnNotConfigured, boolean keepConflicts, TranslationListener listener)
            throws TranslatorException
    {
        Logger2.getInstance().log("Running %s command on '%s' repository.", factory.getName(), repository);

        // A missing repository is always logged, but it throws only when error is true; otherwise
        // it is skipped without a listener event.
        if (!repository.exists())
        {
            Logger2.getInstance().log("'%s' repository doesn't exist.", repository);
            if (error)
            {
                throw FormattedException.create("'%s' doesn't exist.", repository);
            }

            return;
        }

        try
        {
            PatchApplier executor = PatchApplier.forFile(svnRoot, currentRevision, ref, repository, getEnvironment());
            executor.setListener(listener);

            executor.setCommitMessage(message);
            executor.setAuthor(author);
            // The same author value is used as both author and committer; null passes straight
            // through.
            executor.setCommitter(author);

            executor.setFilterPaths(excludePaths);
            // failOnError is passed to setFailOnConflicts, errorOnNotConfigured to
            // setValidateRoot, and --keep-conflicts to setWriteRejects.
            executor.setFailOnConflicts(failOnError);
            executor.setValidateRoot(errorOnNotConfigured);
            executor.setWriteRejects(keepConflicts);

            executor.setFetchPolicy(new TranslationEventLogger(getConsole()));

            // Lets the applier poll the command's monitor so an interrupted run can stop
            // mid-patch.
            executor.setInterruptCheck(getMonitor());

            executor.applyPatch(filter);
        }
        catch (TranslatorException e)
        {
            String message1 = e.getMessage();
            String ourName = Version.getInstance().getReadableName();

            // A "not configured" failure is recognised only by matching message text that includes
            // the product's readable name. If those texts change where they are produced, such
            // failures are classified as ordinary errors.
            boolean notConfigured = (message1 != null) &&
                    (message1.contains(String.format("is not a %s configured repository", ourName))
                            || message1.contains(String.format("is not a valid configured location; %s configuration file is missing", ourName))
                            || message1.contains("Translation is disabled for"));

            // Example: without --keep, a merge failure in a configured repository is rethrown and
            // stops the remaining repositories. A not-configured failure never reaches the
            // rethrow.
            if (failOnError && !notConfigured)
            {
                throw e;
            }

            // repositories that are not configured are reported only when an error is expected for them
            if (error || !notConfigured)
            {
                // With --keep, a failure in a configured repository lands here, and the caller's
                // loop moves on to the next repository.
                listener.onFileError(repository, e);
            }
        }
    }

    @SneakyThrows
    private Map<File, SVNRevision> readRevisionsFile(File revisionsFile)
    {
        try
        {
            String contents = SVNFileUtil.readFile(revisionsFile);
            JSONObject json = new JSONObject(contents);
            Map<File, SVNRevision> map = new HashMap<>();
            for (Iterator keys = json.keys(); keys.hasNext(); )
            {
                String repositoryPath = keys.next().toString();
                String revisionString = json.getJSONObject(repositoryPath).getString("revision");

                SVNRevision revision = SVNRevision.parse(revisionString);
                map.put(new File(repositoryPath), revision);
            }

            return map;
        }
        catch (SVNException | JSONException e)
        {
            throw TranslatorException.wrap(e);
        }
    }
}
