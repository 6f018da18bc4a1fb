/*
 * Pre-receive hook. It reads the pushed ref updates, and it stops the push with a warning when the
 * input is empty, has lines that `CommitRecord.findInvalid` flags, or includes refs outside the
 * mapping or under `refs/svn/`. It then saves GitLab ids when present and runs the inherited flow,
 * which sends the daemon the working and hook directories, the ref updates, and the Git
 * object-directory variables. Afterwards it prints either an unsynced-commits, license or
 * error-report message. It also records in the rejected-refs store any updated refs that the
 * layout does not hold.
 */
package org.tmatesoft.translator.hook;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefNameCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.UnsyncedBranch;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;

public class PreReceiveHook extends AbstractRefHook {

    /**
     * GitLab environment variable names, read only by `storeGitlabMetadata`.
     */
    private static final String GITLAB_ID = "GL_ID";
    private static final String GITLAB_REPOSITORY = "GL_REPOSITORY";
    /**
     * environment variable is named {@code GIT_QUARANTINE_PATH}
     */
    public static final String QUARANTINE_PATH_VAR = "GIT_QUARANTINE_PATH";
    /**
     * environment variable is named {@code GIT_OBJECT_DIRECTORY}
     */
    public static final String OBJECT_DIRECTORY_VAR = "GIT_OBJECT_DIRECTORY";
    /**
     * environment variable is named {@code GIT_ALTERNATE_OBJECT_DIRECTORIES}
     */
    public static final String ALTERNATE_OBJECT_DIRECTORIES_VAR = "GIT_ALTERNATE_OBJECT_DIRECTORIES";

    public static final String HOOK_NAME = "pre-receive";

    /**
     * Command spec named after the hook, used by `factory` for reflective creation.
     */
    private static final CommandSpec PROCESS_DEFINITION = new CommandSpecBuilder()
            .setName(HOOK_NAME)
            .build();

    @NotNull
    public static CommandFactory<HookSettings, HookEnvironment, PreReceiveHook> factory() {
        return ReflectiveCommandFactory.of(PROCESS_DEFINITION, HookSettings.class, PreReceiveHook.class);
    }

    public PreReceiveHook(@NotNull HookEnvironment cfg, @NotNull HookSettings settings) {
        super(cfg, settings);
    }

    @Override
    protected void runHook() throws TranslatorException {
        // Reading the refs here consumes standard input; the same cached list is later used by
        // `shouldSync`, the packet and `reportMissingRefs`.
        final List<CommitRecord> records = getRefUpdates();
        // Validation uses a freshly built location rather than `getLayout`, so it runs even when
        // the SubGit layout branch left `layout` null.
        rejectInvalidRefs(createLocation().getLocation(), records);
        // Ids are saved only after all refs pass validation and before the daemon is contacted.
        storeGitlabMetadata();
        super.runHook();

        // A failure while building or printing the message is only logged, so it cannot change the
        // push result.
        try {
            reportPreReceiveError(getErrorReport());
        } catch (Throwable e) {
            Logger2.getInstance().logExceptionWithMessage(e, "Failed to print pre-receive hook message");
        }

        reportMissingRefs();
    }

    /**
     * Collects both kinds of bad refs first so that one warning lists them all; `execute` prints
     * it via `reportHookMessage` and rethrows, which stops the hook.
     */
    public static void rejectInvalidRefs(@NotNull LocationOptions options, @NotNull List<CommitRecord> refRecords) throws CommandWarningException {
        final List<CommitRecord> unknownRefs = findUnknownRefs(options, refRecords);
        final List<CommitRecord> refsSvnPrefixed = filterRefsByPrefix(refRecords, "refs/svn/");

        if (unknownRefs.isEmpty() && refsSvnPrefixed.isEmpty()) {
            return;
        }
        final String messageText = ReportMessages.buildRejectedRefsMessage(unknownRefs, refsSvnPrefixed);
        throw new CommandWarningException(messageText);
    }

    @NotNull
    private static List<CommitRecord> findUnknownRefs(@NotNull LocationOptions options, @NotNull List<CommitRecord> refRecords) {
        final List<CommitRecord> result = new ArrayList<CommitRecord>();
        final RefNameCodec repository = TranslationLocation.getBinding(options);
        for (final CommitRecord record : refRecords) {
            final Ref2 ref = record.getRef();
            try {
                repository.toPath(ref);
            } catch (PatternException e) {
                result.add(record);
            }
        }
        return result;
    }

    @NotNull
    private static List<CommitRecord> filterRefsByPrefix(@NotNull List<CommitRecord> refRecords, @NotNull String prefix) {
        final List<CommitRecord> result = new ArrayList<CommitRecord>();
        // A trailing slash is dropped before the ancestor test; for example, `refs/svn/` becomes
        // `refs/svn`.
        final String normalizedPrefix = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - "/".length()) : prefix;
        for (final CommitRecord record : refRecords) {
            if (PathUtils.isAncestorPath(record.getRef().getName(), normalizedPrefix, true)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Stores the GitLab user and repository ids from the environment in the Git config.
     */
    private void storeGitlabMetadata() {
        // Only repositories resolved as a SubGit layout get the ids stored.
        if (getRepositoryInfo() instanceof SubgitLayout) {
            final String userId = System.getenv(GITLAB_ID);
            final String userName = System.getenv(GITLAB_REPOSITORY);
            // When either variable is set, both options are written, including one that may be
            // null.
            if (userId != null || userName != null) {
                final ProjectContext context = ProjectContext.openGitConfig(getRepositoryInfo().getGitlabDir(), getWorkingDirectory());
                context.setString(OptionName.hookUserId, userId);
                context.setString(OptionName.hookRepository, userName);
                // Saved atomically so that the config is written as a whole.
                context.saveAtomically();
            }
        }
    }

    @Override
    @NotNull
    protected List<CommitRecord> readRefUpdates() throws TranslatorException {
        final List<String> lines = readLines(System.in);
        final List<String> invalidRefs = CommitRecord.findInvalid(lines);
        if (!invalidRefs.isEmpty()) {
            throw new CommandWarningException(ReportMessages.buildNonAsciiRefsMessage(invalidRefs));
        }
        if (lines.isEmpty()) {
            final String messageText = ReportMessages.buildNoRefsMessage();
            throw new CommandWarningException(messageText);
        }
        return CommitRecord.parseAll(lines);
    }

    @SneakyThrows
    private void reportMissingRefs() {
        final TranslationLocation layout = getLayout();

        // Without a `TranslationLocation` (the SubGit branch of `resolvePaths`) there is no layout
        // to compare against.
        if (layout == null) {
            return;
        }

        final RepositoryLayout svnGitRepository = layout.getLocation().getLayout();
        final RefNameCodec svnGitRepositorydbStorage = layout.getOptionsBinding();

        final List<CommitRecord> missingRefs = new ArrayList<CommitRecord>();
        for (final CommitRecord ref : getRefUpdates()) {
            // Only updates are checked; other records are skipped.
            if (!ref.isUpdate()) {
                continue;
            }

            final Ref2 gitRef;

            try {
                // The ref is mapped through the location's options codec, and the mapped name is
                // the one looked up in the layout.
                gitRef = Ref2.fromName(svnGitRepositorydbStorage.toPath(ref.getRef()).getName());
            } catch (PatternException e) {
                throw TranslatorException.wrap(e);
            }

            if (!svnGitRepository.hasRef(gitRef)) {
                missingRefs.add(ref);
            }
        }

        if (!missingRefs.isEmpty()) {
            // Rejected refs are stored under the absolute hook directory path, so each repository
            // keeps its own entries.
            final String groupPath = getDaemonConfig().getDirectory().getAbsolutePath();
            getSettings().getRejectedRefsStore().recordRejectedRefs(groupPath, missingRefs);
        }
    }

    /**
     * With translation enabled and the repository not mirrored, the unsynced-commits message is
     * shown, or the license summary if there are no unsynced commits. With translation disabled, a
     * warning is built from the error report. At most one message is printed.
     */
    private void reportPreReceiveError(ErrorReport errorReport) {
        String message = null;
        if (isTranslationEnabled()) {
            if (!getSettings().getMirrorType().isMirrored()) {
                message = buildHookMessage();
                if (message == null) {
                    message = getLicenseSummary();
                }
            }

        } else if (errorReport != null) {
            message = ReportMessages.buildWarningMessage(getWorkingDirectory(), errorReport);
        }

        if (message != null) {
            getReporter().printErrLine(message);
        }
    }

    private String buildHookMessage() {
        // Commits from every unsynced branch are merged into one list; returns null when there is
        // no layout or nothing is unsynced.
        final TranslationLocation layout = getLayout();
        if (layout != null) {
            final List<UnsyncedBranch> unsyncedRefs = layout.listUnsyncedRefs();
            if (!unsyncedRefs.isEmpty()) {
                final List commits = new ArrayList();
                for (final UnsyncedBranch unsyncedRef : unsyncedRefs) {
                    commits.addAll(unsyncedRef.getCommits());
                }
                return ReportMessages.buildUnsyncedCommitsMessage(commits);
            }
        }
        return null;
    }

    /**
     * Copies each of the three Git object variables only when set, logging either its value or its
     * absence, so the daemon receives just the variables present in this process.
     */
    private Map<String, String> collectEnvVars() {
        final Map<String, String> env = new HashMap<String, String>();

        final String quarantinePath = System.getenv(QUARANTINE_PATH_VAR);
        if (quarantinePath != null) {
            Logger2.getInstance().logFormatted("Quarantine path is: '%s'.", quarantinePath);
            env.put(QUARANTINE_PATH_VAR, quarantinePath);
        } else {
            Logger2.getInstance().logMessage("Quarantine path is not set.");
        }

        final String objectsPath = System.getenv(OBJECT_DIRECTORY_VAR);
        if (objectsPath != null) {
            Logger2.getInstance().logFormatted("Objects directory path is: '%s'.", objectsPath);
            env.put(OBJECT_DIRECTORY_VAR, objectsPath);
        } else {
            Logger2.getInstance().logMessage("Objects directory path is not set.");
        }

        final String alternatePath = System.getenv(ALTERNATE_OBJECT_DIRECTORIES_VAR);
        if (alternatePath != null) {
            Logger2.getInstance().logFormatted("Alternate objects directory path is: '%s'.", alternatePath);
            env.put(ALTERNATE_OBJECT_DIRECTORIES_VAR, alternatePath);
        } else {
            Logger2.getInstance().logMessage("Alternate directory path is not set.");
        }

        return env;
    }

    @Override
    @NotNull
    protected Packet createHookExecution() throws TranslatorException {
        final List<String> arguments = new ArrayList<String>();

        // Order sent: working directory, then hook directory, both as slash paths; the ref updates
        // travel as the packet's input (the daemon's pre-receive needs their commit ids) and the
        // environment as its properties.
        arguments.add(DaemonClient.toSlashPath(getWorkingDirectory()));
        arguments.add(DaemonClient.toSlashPath(getDaemonConfig().getDirectory()));

        // `CommitRecord.formatList` turns the cached updates back into the packet's input.
        return Packet.build(HOOK_NAME, CommitRecord.formatList(getRefUpdates()), collectEnvVars(), arguments.toArray(new String[arguments.size()]));
    }

}
