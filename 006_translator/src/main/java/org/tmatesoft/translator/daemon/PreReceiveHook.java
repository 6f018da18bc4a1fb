/*
 * Runs as the Git pre-receive hook for a mirrored repository and checks a push before handing it
 * to the daemon. It first picks the translation location that matches the pushed repository. It
 * then rejects deleting the checked-out branch unless receive.denyDeleteCurrent lifts that rule.
 * Next it registers the pushed pack and loose object files with the location, checks that the
 * pushed objects can be found, and finally asks a daemon session to sync, show status or push.
 * When no single location matches, the location is null, and object registration and checking loop
 * over every configured location. Registration runs before checking, so the validator, which reads
 * the location's Git directory, can see objects that the push just added.
 */
package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.internal.ConfigFile;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitObjectsDirectory;
import com.miratra.svngitkit.core.internal.RefNameCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.ObjectsValidator;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositorySession;

/**
 * Pre-receive hook.
 */
public class PreReceiveHook extends GitHook {

    /**
     * Command spec named "pre-receive", from which createHookConfig builds this hook by
     * reflection.
     */
    public static final CommandSpec PRE_RECEIVE_HOOK = new CommandSpecBuilder()
            .name("pre-receive")
            .build();

    /**
     * Git config section and key read by findDeletedCurrentBranch; the rejection message in
     * execute also names them, so a user knows which setting to change.
     */
    public static final String RECEIVE_SECTION = "receive";
    public static final String DENY_DELETE_CURRENT = "denyDeleteCurrent";

    /**
     * Config values compared without regard to case: "ignore", "warn" or "false" turn off the
     * current-branch deletion check, while any other value, "true" included, or no value at all
     * keeps the check on.
     */
    public static final String IGNORE_VALUE = "ignore";
    public static final String WARN_VALUE = "warn";

    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";

    @NotNull
    public static CommandFactory<GitHookOptions, CommandRequest, PreReceiveHook> createHookConfig() {
        return ReflectiveCommandFactory.of(PRE_RECEIVE_HOOK, GitHookOptions.class, PreReceiveHook.class);
    }

    public PreReceiveHook(@NotNull CommandRequest environment, @NotNull GitHookOptions hookInfo) {
        super(environment, hookInfo);
    }

    @Override
    public void execute() throws TranslatorException {
        AbstractRepositoryConfigurator configurator = getConfigurator();
        // Null when the hook's repository matches none, or more than one, of the configured
        // locations; later steps then act on all locations.
        TranslationLocation location = findLocation(configurator);

        List<CommitRecord> refUpdates = getRefUpdates();

        Collection<Ref2> deletedRefs = collectDeletedRefs(refUpdates);
        // The check runs only when the push deletes something, because it may open a repository
        // session for each location.
        if (deletedRefs.size() > 0) {
            Ref2 deletedBranch = findDeletedCurrentBranch(configurator, deletedRefs);
            if (deletedBranch != null) {
                // Thrown before any object is registered or the daemon is contacted, so a rejected
                // push leaves no trace in the translation locations.
                throw new CommandWarningException("Cannot delete '%s' reference because deleting of the current branch is not allowed.\nYou can set '%s.%s' to 'warn' or to 'ignore' to overcome this restriction.",
                        deletedBranch, RECEIVE_SECTION, DENY_DELETE_CURRENT);

            }
        }

        // Registration must come before checkObjects, or objects that exist only in the push's
        // quarantine would be reported as missing.
        processObjects(configurator, location, refUpdates);
        checkObjects(configurator, location, refUpdates);

        DaemonSession service = connect(configurator.getRepositoryAccess());
        ProgressPrinter printer = new ProgressPrinter(getOutputHandler(), getSettings());

        if (isSyncRequest(refUpdates)) {
            // ProgressPrinter implements both SyncListener and OutputHandler; the casts pick which
            // of the two roles the session receives.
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
     * Finds where Git put the pushed objects, using the hook's environment. GIT_QUARANTINE_PATH
     * wins when it is set, and the object directory and alternates are then not looked at.
     * Otherwise GIT_OBJECT_DIRECTORY and each entry of GIT_ALTERNATE_OBJECT_DIRECTORIES are
     * processed in turn.
     */
    private void processObjects(@NotNull AbstractRepositoryConfigurator configurator, @Nullable TranslationLocation location,
                                @NotNull List<CommitRecord> refs) throws TranslatorException {
        // With no location there is no Git directory, so relative paths from the environment
        // resolve against the process's working directory instead.
        File gitDir = location == null ? null : getGitAccess().getDirectory(location.getGitDir());
        File quarantinePath = getQuarantinePath(gitDir);

        if (quarantinePath != null) {
            Logger2.get().debug("Git quarantine path from hook: '%s'.", quarantinePath);
            processObjectsAt(configurator, location, quarantinePath, refs);
        } else {
            File objectsPath = getObjectDirectory(gitDir);
            if (objectsPath != null) {
                Logger2.get().debug("Git objects path from hook: '%s'.", objectsPath);
                // A directory is processed only if it has a pack subdirectory (see
                // isGitDirectory); others are logged and skipped.
                if (isGitDirectory(objectsPath)) {
                    processObjectsAt(configurator, location, objectsPath, refs);
                }
            }
            // Alternates are read even when GIT_OBJECT_DIRECTORY is unset or is not a usable
            // objects directory.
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
     * Registers one objects directory with the given location or, when that is null, with every
     * configured location. GitKitException2 from registration is wrapped into TranslatorException.
     */
    private void processObjectsAt(@NotNull AbstractRepositoryConfigurator configurator, @Nullable TranslationLocation location, @NotNull File gitDir,
                                  @NotNull List<CommitRecord> refs) throws TranslatorException {
        try {
            if (location != null) {
                registerPacks(location, gitDir);
            } else {
                for (TranslationLocation currentLocation : configurator.getLocations(configurator.getRepositorySettings())) {
                    registerPacks(currentLocation, gitDir);
                }
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Adds to the location's Git access two kinds of files: the .pack files under gitDir/pack and
     * the loose object files found anywhere under gitDir, both in one addFiles call.
     */
    private void registerPacks(@NotNull TranslationLocation currentLocation, @Nullable File gitDir) {
        List<File> files = new ArrayList<>();
        files.addAll(Arrays.asList(FileUtil.listFilesRecursive(gitDir, false)));
        // Of the "pack" subdirectory only the files that end in ".pack" are registered (each with
        // its index): objects/pack/pack-1.pack is kept, objects/pack/pack-1.idx is not listed.
        String packDirectory = SVNFileUtil.getFilePath(new File(gitDir, "pack"));
        List<File> packFiles = files.stream()
                .filter(file -> SVNPathUtil.isWithinBasePath(packDirectory, SVNFileUtil.getFilePath(file)))
                .filter(file -> SVNFileUtil.getFilePath(file).endsWith(".pack"))
                .collect(Collectors.toList());
        // A push of few objects reaches the quarantine unpacked (receive.unpackLimit): its loose
        // objects (two hex digits directory, 38 hex digits name) are registered as well.
        files.stream()
                .filter(file -> file.getParentFile().getName().matches("[0-9a-f]{2}") && file.getName().matches("[0-9a-f]{38}"))
                .forEach(packFiles::add);
        getGitAccess().addFiles(currentLocation.getGitDir(), packFiles);
    }

    /**
     * Checks the pushed refs against one location, or against each location in turn when none was
     * chosen. The first MissingObjectException stops the loop and becomes a formatted failure for
     * that location.
     */
    private void checkObjects(@NotNull AbstractRepositoryConfigurator configurator, @Nullable TranslationLocation location,
                              @NotNull List<CommitRecord> refs) throws TranslatorException {
        if (location != null) {
            try {
                ObjectsValidator.validate(configurator.getRepositoryFactory(), location.getGitDir(), refs);
            } catch (MissingObjectException e) {
                throw missingObjectFailure(location, e);
            }
        } else {
            for (TranslationLocation currentLocation : configurator.getLocations(configurator.getRepositorySettings())) {
                try {
                    ObjectsValidator.validate(configurator.getRepositoryFactory(), currentLocation.getGitDir(), refs);
                } catch (MissingObjectException e) {
                    throw missingObjectFailure(currentLocation, e);
                }
            }
        }
    }

    /**
     * Builds the failure message from the missing object's hex id, the location's Git directory
     * and path, and the SVN base URL bound to the location.
     */
    @NotNull
    private static TranslatorException missingObjectFailure(@NotNull TranslationLocation location, @NotNull MissingObjectException e) {
        ObjectId objectId = e.getObjectId();
        String gitHash = CommitId.toHexString(objectId);

        return new FormattedException(ReportMessages.formatMissingObject(e.getMessage(), gitHash, location.getGitDir(), location.getLocation().getSvnBaseUrl(),
                location.getGitDir().getPath()));
    }

    /**
     * Picks the location for this push. No locations gives null, and exactly one is returned
     * without checking its directory. With several, an exact File match wins at once. Otherwise a
     * single case-insensitive path match is used, and zero or several such matches give null.
     * Example: hook repository /srv/Repo.git with locations /srv/repo.git and /srv/x.git gives
     * /srv/repo.git; with two locations differing only in case it gives null.
     */
    @Nullable
    private TranslationLocation findLocation(AbstractRepositoryConfigurator configurator) throws TranslatorException {
        List<TranslationLocation> groupLocations = configurator.getLocations(getSettings());
        if (groupLocations.isEmpty()) {
            return null;
        }
        if (groupLocations.size() == 1) {
            return groupLocations.get(0);
        }
        List<TranslationLocation> caseInsensitiveCandidates = new ArrayList<>();

        File objectDirectory = getGitAccess()
                .getDirectory(RepositoryKey.of(getOptions().getRepository()));

        for (TranslationLocation location : groupLocations) {
            File locationGitDirectory = getGitAccess().getDirectory(location.getGitDir());
            if (objectDirectory.equals(locationGitDirectory)) {
                return location;
            }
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

        return null;
    }

    /**
     * Keeps the deleted refs in push order; a ref listed twice appears twice.
     */
    @NotNull
    private Collection<Ref2> collectDeletedRefs(@NotNull List<CommitRecord> refUpdates) {
        List<Ref2> deletedRefs = new ArrayList<>();

        for (CommitRecord refRecord : refUpdates) {
            if (refRecord.isDeleted()) {
                deletedRefs.add(refRecord.getRef());
            }
        }
        return deletedRefs;
    }

    /**
     * For each location, maps the deleted refs through the location's ref codec and checks whether
     * the location's layout binds any of them. Only such locations open a session and read
     * receive.denyDeleteCurrent. The first deleted ref found to be that repository's symbolic HEAD
     * target is returned, else null. SneakyThrows lets the wrapped TranslatorException leave a
     * method that declares none.
     */
    @SneakyThrows
    @Nullable
    private static Ref2 findDeletedCurrentBranch(@NotNull AbstractRepositoryConfigurator configurator, @NotNull Collection<Ref2> deletedRefs) {
        for (TranslationLocation location : configurator.getLocations(configurator.getRepositorySettings())) {
            RepositoryLayout layout = location.getLocation().getLayout();

            boolean found = false;
            for (Ref2 refRecord : deletedRefs) {
                RefNameCodec refHandler = location.getOptionsBinding();

                Ref2 ref = null;
                try {
                    ref = Ref2.fromName(refHandler.toPath(refRecord).getName());
                } catch (PatternException e) {
                    throw TranslatorException.wrap(e);
                }

                // found stays true once set; the loop goes on over the remaining refs without
                // effect.
                if (layout.findBinding(ref) != null) {
                    found = true;
                }
            }

            if (found) {
                // The session is closed in the finally block on every path, including the early
                // return of the current branch.
                RepositorySession gitHookEnv = location.openSession(HookOptions.DEFAULT, null);

                try {
                    GitSvnRepository git = gitHookEnv.getContext();

                    ConfigFile config = git.getGitConfig();
                    // The config is loaded before the read, so getString sees the file's current
                    // content.
                    config.load();

                    String denyDeleteCurrentOption = config.getString(RECEIVE_SECTION, null, DENY_DELETE_CURRENT);
                    if (denyDeleteCurrentOption == null || (!IGNORE_VALUE.equalsIgnoreCase(denyDeleteCurrentOption) &&
                            !WARN_VALUE.equalsIgnoreCase(denyDeleteCurrentOption) && !FALSE_VALUE.equalsIgnoreCase(denyDeleteCurrentOption))) {
                        org.eclipse.jgit.lib.Ref head = git.getRepository().exactRef(org.eclipse.jgit.lib.Constants.HEAD);
                        // A detached HEAD is not symbolic, so no branch counts as current and any
                        // deletion is allowed.
                        if (head != null && head.isSymbolic()) {
                            Ref2 currentBranch = Ref2.fromName(head.getTarget().getName());

                            // Compared with the deleted refs as pushed, not with the names mapped
                            // through the codec above.
                            if (deletedRefs.contains(currentBranch)) {
                                return currentBranch;
                            }
                        }
                    }
                } catch (GitKitException2 e) {
                    throw TranslatorException.wrap(e);
                } finally {
                    gitHookEnv.close();
                }
            }
        }

        return null;
    }

    @NotNull
    private List<CommitRecord> getRefUpdates() {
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

    /**
     * Splits the list on ':', trims each entry, skips empty ones and resolves the rest like the
     * other paths. Example: "objects: :/alt" with Git directory /r.git gives /r.git/objects and
     * /alt. The HashSet drops duplicates and keeps no order.
     */
    @NotNull
    private Collection<File> getAlternateObjectDirectories(@Nullable File gitDirectory) {
        String alternates = getEnvValue("GIT_ALTERNATE_OBJECT_DIRECTORIES");
        if (alternates == null) {
            return Collections.emptyList();
        }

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

    /**
     * A missing environment map is treated like an unset variable.
     */
    @Nullable
    private String getEnvValue(@NotNull String envName) {
        Map<String, String> envMap = getOptions().getEnvironmentVariables();
        if (envMap == null) {
            return null;
        }
        return envMap.get(envName);
    }

    /**
     * Absolute paths are kept as they are; relative ones are joined to the Git directory when
     * there is one. Example: "objects" with /srv/r.git gives /srv/r.git/objects; with null it
     * stays relative to the working directory.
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

    /**
     * Decides whether a directory is an objects directory: it counts as one only when the pack
     * directory that GitObjectsDirectory derives from it exists as a directory.
     */
    private boolean isGitDirectory(@NotNull File file) {
        return new GitObjectsDirectory(file).getPackDirectory().isDirectory();
    }
}
