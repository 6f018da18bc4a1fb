package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.internal.GitConfig;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.GitUtil;
import com.miratra.svngitkit.core.internal.RefResolver;
import com.miratra.svngitkit.core.internal.RefValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.hook.RefUpdate;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.ObjectsValidator;
import org.tmatesoft.translator.hook2.RefLayout;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.hook2.GitDirectory;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.process.CommandDefinition;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.Messages;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.error.InvalidMetadataException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.GitRef;
import com.miratra.svngitkit.core.model.GitSession;
import com.miratra.svngitkit.core.model.RefName;

/**
 * Pre-receive hook.
 */
public class PreReceiveHook extends GitHook {

    public static final CommandDefinition PRE_RECEIVE_HOOK = new CommandDefinitionBuilder()
            .name("pre-receive")
            .build();

    public static final String RECEIVE_SECTION = "receive";
    public static final String DENY_DELETE_CURRENT = "denyDeleteCurrent";

    public static final String IGNORE_VALUE = "ignore";
    public static final String WARN_VALUE = "warn";

    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";

    @NotNull
    public static TaskFactory<GitHookOptions, GitHookEnvironment, PreReceiveHook> createHookConfig() {
        return TaskFactories.create(PRE_RECEIVE_HOOK, GitHookOptions.class, PreReceiveHook.class);
    }

    public PreReceiveHook(@NotNull GitHookEnvironment environment, @NotNull GitHookOptions hookInfo) {
        super(environment, hookInfo);
    }

    /**
     * Rejects the deletion of the current branch, registers the incoming packs, and checks that
     * the pushed objects are present, all before contacting the daemon. After that it hands the
     * push, sync or status request to the daemon.
     */
    @Override
    public void execute() throws TranslatorException {
        AbstractRepositoryConfigurator configurator = getConfigurator();
        TranslationLocation location = findLocation(configurator);

        List<RefUpdate> refUpdates = getRefUpdates();

        Collection<RefName> deletedRefs = collectDeletedRefs(refUpdates);
        // The deletion check runs before objects are processed, so a push that is refused never
        // registers packs with the daemon.
        if (deletedRefs.size() > 0) {
            RefName deletedBranch = findDeletedCurrentBranch(configurator, deletedRefs);
            if (deletedBranch != null) {
                throw new CommandWarningException("Cannot delete '%s' reference because deleting of the current branch is not allowed.\nYou can set '%s.%s' to 'warn' or to 'ignore' to overcome this restriction.",
                        deletedBranch, RECEIVE_SECTION, DENY_DELETE_CURRENT);

            }
        }

        // Packs must be registered before validation so that objects still in quarantine can be
        // found.
        processObjects(configurator, location, refUpdates);
        checkObjects(configurator, location, refUpdates);

        DaemonClient service = connect(configurator.getDaemonLocation());
        ProgressPrinter printer = new ProgressPrinter(getOutputHandler(), getSettings());

        // Special sync and status requests are checked first; only other updates are pushed as
        // translations.
        if (isSyncRequest(refUpdates)) {
            service.sync((SyncListener) printer);
        } else {
            if (isStatusRequest(refUpdates)) {
                service.showStatus((OutputHandler) printer);
            } else {
                service.push(location, refUpdates, printer);
            }
        }
    }

    /**
     * Git announces where newly received objects are through environment variables. When a
     * quarantine path is set it is the only directory used; otherwise the object directory and
     * every alternate directory are used.
     */
    private void processObjects(@NotNull AbstractRepositoryConfigurator configurator, @Nullable TranslationLocation location,
                                @NotNull List<RefUpdate> refs) throws TranslatorException {
        File gitDir = location == null ? null : location.getGitRepository().getDirectory();
        File quarantinePath = getQuarantinePath(gitDir);

        if (quarantinePath != null) {
            Logger2.get().debug("Git quarantine path from hook: '%s'.", quarantinePath);
            processObjectsAt(configurator, location, quarantinePath, refs);
        } else {
            File objectsPath = getObjectDirectory(gitDir);
            if (objectsPath != null) {
                Logger2.get().debug("Git objects path from hook: '%s'.", objectsPath);
                // Directories that do not look like Git object directories are skipped without an
                // error.
                if (isGitDirectory(objectsPath)) {
                    processObjectsAt(configurator, location, objectsPath, refs);
                }
            }
            Collection<File> alternateObjectDirectories = getAlternateObjectDirectories(gitDir);
            for (File directory : alternateObjectDirectories) {
                Logger2.get().debug("Alternate Git objects path from hook: '%s'.", directory);
                if (isGitDirectory(directory)) {
                    processObjectsAt(configurator, location, directory, refs);
                }
            }
        }
    }

    /**
     * If no single location was matched, the packs are registered for every location of the
     * configurator.
     */
    private void processObjectsAt(@NotNull AbstractRepositoryConfigurator configurator, @Nullable TranslationLocation location, @NotNull File gitDir,
                                  @NotNull List<RefUpdate> refs) throws TranslatorException {
        try {
            if (location != null) {
                registerPacks(location, gitDir);
            } else {
                for (TranslationLocation currentLocation : configurator.getLocations(configurator.getSettings())) {
                    registerPacks(currentLocation, gitDir);
                }
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void registerPacks(@NotNull TranslationLocation currentLocation, @Nullable File gitDir) {
        List<File> files = new ArrayList<>();
        currentLocation.getGitRepository().collectFiles(gitDir, files);
        // Only files under the "pack" subdirectory that end in ".pack" are registered. For
        // example, objects/pack/pack-1.pack is kept, while objects/pack/pack-1.idx and loose
        // objects are dropped.
        String packDirectory = SVNFileUtil.getFilePath(new File(gitDir, "pack"));
        List<File> packFiles = files.stream()
                .filter(file -> SVNPathUtil.isWithinBasePath(packDirectory, SVNFileUtil.getFilePath(file)))
                .filter(file -> SVNFileUtil.getFilePath(file).endsWith(".pack"))
                .collect(Collectors.toList());
        getPackRegistry().register(currentLocation.getId(), packFiles);
    }

    /**
     * The first location that has a missing object aborts the whole push with a formatted message.
     */
    private void checkObjects(@NotNull AbstractRepositoryConfigurator configurator, @Nullable TranslationLocation location,
                              @NotNull List<RefUpdate> refs) throws TranslatorException {
        if (location != null) {
            try {
                ObjectsValidator.validate(configurator.getRepository(), location.getId(), refs);
            } catch (MissingObjectException e) {
                throw missingObjectFailure(location, e);
            }
        } else {
            for (TranslationLocation currentLocation : configurator.getLocations(configurator.getSettings())) {
                try {
                    ObjectsValidator.validate(configurator.getRepository(), currentLocation.getId(), refs);
                } catch (MissingObjectException e) {
                    throw missingObjectFailure(currentLocation, e);
                }
            }
        }
    }

    @NotNull
    private static TranslatorException missingObjectFailure(@NotNull TranslationLocation location, @NotNull MissingObjectException e) {
        ObjectId objectId = e.getObjectId();
        String gitHash = CommitId.toHexString(objectId);

        return new FormattedException(Messages.formatMissingObject(e.getMessage(), gitHash, location.getId(), location.getSvnLocation().getUrl(),
                location.getGitLocation().getPath()));
    }

    /**
     * Picks the location whose Git directory matches this repository. It returns null when there
     * are no locations, when nothing matches, or when several locations match only with case
     * ignored.
     */
    @Nullable
    private TranslationLocation findLocation(AbstractRepositoryConfigurator configurator) throws TranslatorException {
        List<TranslationLocation> groupLocations = configurator.getLocations(getSettings());
        if (groupLocations.isEmpty()) {
            return null;
        }
        // A single location is returned without comparing its directory at all.
        if (groupLocations.size() == 1) {
            return groupLocations.get(0);
        }
        List<TranslationLocation> caseInsensitiveCandidates = new ArrayList<>();

        File objectDirectory = getEnvironment().getRepositories()
                .find(GitDirectory.of(getOptions().getRepository()))
                .getDirectory();

        for (TranslationLocation location : groupLocations) {
            File locationGitDirectory = location.getGitRepository().getDirectory();
            if (objectDirectory.equals(locationGitDirectory)) {
                return location;
            }
            // Case-insensitive matches are only used as a fallback, for file systems where paths
            // that differ only by case are the same directory.
            if (objectDirectory.getAbsolutePath().equalsIgnoreCase(locationGitDirectory.getAbsolutePath())) {
                caseInsensitiveCandidates.add(location);
            }
        }

        if (caseInsensitiveCandidates.isEmpty()) {
            return null;
        }
        if (caseInsensitiveCandidates.size() == 1) {
            return caseInsensitiveCandidates.get(0);
        }

        // More than one case-insensitive candidate is ambiguous, so no location is chosen.
        return null;
    }

    @NotNull
    private Collection<RefName> collectDeletedRefs(@NotNull List<RefUpdate> refUpdates) {
        List<RefName> deletedRefs = new ArrayList<>();

        for (RefUpdate refRecord : refUpdates) {
            if (refRecord.isDeleted()) {
                deletedRefs.add(refRecord.getRefName());
            }
        }
        return deletedRefs;
    }

    /**
     * Returns the deleted ref that is HEAD's symbolic target in a location which maps one of the
     * deleted refs. It returns null if receive.denyDeleteCurrent is ignore, warn or false (case
     * ignored), or if HEAD is detached or missing.
     */
    @SneakyThrows
    @Nullable
    private static RefName findDeletedCurrentBranch(@NotNull AbstractRepositoryConfigurator configurator, @NotNull Collection<RefName> deletedRefs) {
        for (TranslationLocation location : configurator.getLocations(configurator.getSettings())) {
            RefLayout layout = location.getConfig().getRefLayout();

            boolean found = false;
            for (RefName refRecord : deletedRefs) {
                RefResolver refHandler = location.getRefResolver();

                GitRef ref = null;
                try {
                    ref = refHandler.resolve(refRecord);
                } catch (InvalidMetadataException e) {
                    throw TranslatorException.wrap(e);
                }

                // A location is inspected only when at least one deleted ref is mapped by its ref
                // layout.
                if (layout.findMapping(ref) != null) {
                    found = true;
                }
            }

            if (found) {
                GitSession gitHookEnv = location.openSession(HookOptions.DEFAULT, null);

                try {
                    GitContext git = gitHookEnv.getContext();

                    GitConfig config = git.getConfig();
                    config.load();

                    String denyDeleteCurrentOption = config.getString(RECEIVE_SECTION, null, DENY_DELETE_CURRENT);
                    // An unset option is treated like the default, which denies the deletion; so
                    // does any value other than ignore, warn or false.
                    if (denyDeleteCurrentOption == null || (!IGNORE_VALUE.equalsIgnoreCase(denyDeleteCurrentOption) &&
                            !WARN_VALUE.equalsIgnoreCase(denyDeleteCurrentOption) && !FALSE_VALUE.equalsIgnoreCase(denyDeleteCurrentOption))) {
                        RefValue head = git.readRef(GitRef.HEAD);
                        if (head != null && head.isSymbolic()) {
                            RefName currentBranch = head.getTarget();

                            if (deletedRefs.contains(currentBranch)) {
                                return currentBranch;
                            }
                        }
                    }
                } catch (GitKitException2 e) {
                    throw TranslatorException.wrap(e);
                } finally {
                    // The session is always closed, including when a branch is found and returned
                    // early.
                    gitHookEnv.close();
                }
            }
        }

        return null;
    }

    @NotNull
    private List<RefUpdate> getRefUpdates() {
        return getOptions().getRefUpdates();
    }

    @Nullable
    private File getQuarantinePath(@Nullable File gitDirectory) {
        return resolveEnvPath(gitDirectory, "GIT_QUARANTINE_PATH");
    }

    @Nullable
    private File getObjectDirectory(@Nullable File gitDirectory) {
        return resolveEnvPath(gitDirectory, "GIT_OBJECT_DIRECTORY");
    }

    @NotNull
    private Collection<File> getAlternateObjectDirectories(@Nullable File gitDirectory) {
        String alternates = getEnvValue("GIT_ALTERNATE_OBJECT_DIRECTORIES");
        if (alternates == null) {
            return Collections.emptyList();
        }

        // A set drops duplicate alternates. Entries are split on ":", and each one is trimmed and
        // resolved against the Git directory.
        Collection<File> files = new HashSet<>();
        // split() works with a regex pattern
        for (String alternate : alternates.split(":")) {
            alternate = alternate.trim();
            if (alternate.length() == 0) {
                // disregard empty file names
                continue;
            }
            files.add(resolvePath(gitDirectory, alternate));
        }
        return files;
    }

    @Nullable
    private File resolveEnvPath(@Nullable File gitDirectory, @NotNull String envName) {
        String value = getEnvValue(envName);
        if (value == null) {
            return null;
        }
        return resolvePath(gitDirectory, value);
    }

    @Nullable
    private String getEnvValue(@NotNull String envName) {
        Map<String, String> envMap = getOptions().getEnvironmentVariables();
        if (envMap == null) {
            return null;
        }
        return envMap.get(envName);
    }

    /**
     * Relative paths are resolved against the Git directory; when there is none, they stay
     * relative to the process working directory.
     */
    @NotNull
    private static File resolvePath(@Nullable File gitDirectory, String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        } else {
            return gitDirectory == null ? new File(path) : new File(gitDirectory, path);
        }
    }

    private boolean isGitDirectory(@NotNull File file) {
        return GitUtil.isObjectDirectory(file);
    }
}
