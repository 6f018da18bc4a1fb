package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.c.X;
import com.miratra.svngitkit.core.c.a;
import com.miratra.svngitkit.core.c.aA;
import com.miratra.svngitkit.core.c.aL;
import com.miratra.svngitkit.core.c.aM;
import com.miratra.svngitkit.core.c.aN;
import com.miratra.svngitkit.core.c.aS;
import com.miratra.svngitkit.core.c.ay;
import com.miratra.svngitkit.core.internal.C;
import com.miratra.svngitkit.core.internal.aB;
import com.miratra.svngitkit.core.internal.aC;
import com.miratra.svngitkit.core.internal.aT;
import com.miratra.svngitkit.core.internal.ab;
import com.miratra.svngitkit.core.internal.ae;
import com.miratra.svngitkit.core.internal.ai;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Moves the refs and ref mappings of a Git repository from the layout of its single remote config to a new layout.
 */
public class LayoutMigrator {

    /**
     * Only used to name the repository in error messages and to look up its git dir, settings and
     * svn connector.
     */
    private final RepositoryKey repository;
    private final ai newLayout;
    @NotNull
    private final GitRepositoryAccess context;
    private final LaunchConfig config;

    /**
     * Loaded lazily from the single remote config on first use; stays null until then.
     */
    private ai oldLayout;
    private ae gitRepo;
    private String remoteName;
    /**
     * Separate flag because a null remote name is a valid result and must not trigger a second
     * read.
     */
    private boolean remoteNameLoaded;

    public LayoutMigrator(RepositoryKey repository, @NotNull RepositoryLayout newLayout, @NotNull GitRepositoryAccess context, LaunchConfig config) {
        this(repository, newLayout.getFullMapping(), context, config);
    }

    public LayoutMigrator(RepositoryKey repository, @NotNull ai newLayout, @NotNull GitRepositoryAccess context, LaunchConfig config) {
        this.repository = repository;
        this.newLayout = newLayout;
        this.context = context;
        this.config = config;
    }

    /**
     * Does nothing when the repository has no remote config or the stored layout already equals
     * the new one. The repository opened here is always closed, even when a step throws.
     */
    public void migrate() {
        try {
            if (getRemoteConfigs().size() == 0) {
                return;
            }

            if (getOldLayout().equals(getNewLayout())) {
                // Layout is unchanged.
                return;
            }

            checkLayoutCompatible();
            moveLayout();
        } finally {
            closeGitRepo();
        }
    }

    @NotNull
    private RepositoryKey getRepository() {
        return repository;
    }

    @NotNull
    private ai getNewLayout() {
        return newLayout;
    }

    @NotNull
    private ai getOldLayout() {
        if (oldLayout == null) {
            oldLayout = loadOldLayout();
        }
        return oldLayout;
    }

    @NotNull
    private ae getGitRepo() {
        if (gitRepo == null) {
            gitRepo = openGitRepo();
        }
        return gitRepo;
    }

    /**
     * Reads once and caches, including a null result.
     */
    @Nullable
    private String getRemoteName() {
        if (remoteName == null && !remoteNameLoaded) {
            remoteName = readRemoteName();
            remoteNameLoaded = true;
        }
        return remoteName;
    }

    private void closeGitRepo() {
        if (gitRepo != null) {
            gitRepo.C();
            gitRepo = null;
        }
    }

    private LaunchConfig getConfig() {
        return config;
    }

    @NotNull
    private ai loadOldLayout() {
        return getSingleRemoteConfig().e();
    }

    /**
     * Fails unless exactly one remote config exists; zero or several both abort the migration.
     */
    @NotNull
    @SneakyThrows
    private aC getSingleRemoteConfig() {
        Collection<aC> remotes = getRemoteConfigs();
        if (remotes.size() != 1) {
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getRepository().getValue());
        }
        return remotes.iterator().next();
    }

    @NotNull
    private Collection<aC> getRemoteConfigs() {
        return getGitRepo().i().b();
    }

    @NotNull
    private aL getMappingStore() {
        return getGitRepo().c();
    }

    @NotNull
    @SneakyThrows
    private ae openGitRepo() {
        try {
            return ae.a(
                    context.getGitDir(getRepository(), false),
                    context.getGitSettings(getRepository()),
                    aA.a,
                    aS.a,
                    true,
                    true,
                    context.getSvnConnector(getRepository(), getConfig())
            );
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @Nullable
    @SneakyThrows
    private String readRemoteName() {
        aB reader = getGitRepo().a(getSingleRemoteConfig());
        try {
            return reader.a(false);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Compatible means the three single-branch slots carry equal names (two nulls count as equal)
     * and every old branch name is also present among the new branches. New branches may add
     * names; a null branch list counts as empty.
     */
    @SneakyThrows
    private void checkLayoutCompatible() {
        ai oldLayout = getOldLayout();
        ai newLayout = getNewLayout();

        boolean compatible = true;

        compatible = compatible && namesMatch(oldLayout.b(), newLayout.b());
        compatible = compatible && namesMatch(oldLayout.c(), newLayout.c());
        compatible = compatible && namesMatch(oldLayout.d(), newLayout.d());

        Collection<a> oldBranches = oldLayout.e() == null
                ? Collections.<a>emptySet()
                : oldLayout.e();
        Collection<a> newBranches = newLayout.e() == null
                ? Collections.<a>emptySet()
                : newLayout.e();

        for (a oldBranch : oldBranches) {
            boolean exists = false;
            for (a newBranch : newBranches) {
                if (namesMatch(oldBranch, newBranch)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                compatible = false;
                break;
            }
        }

        if (!compatible) {
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': the new layout is not compatible with the original one.", getRepository().getValue());
        }
    }

    private boolean namesMatch(@Nullable a branch1, @Nullable a branch2) {
        String name1 = nameOf(branch1);
        String name2 = nameOf(branch2);
        return org.eclipse.jgit.util.a.a(name1, name2);
    }

    @Nullable
    private String nameOf(@Nullable a branch) {
        if (branch == null) {
            return null;
        }
        return branch.a();
    }

    /**
     * Order matters: ref mappings are copied to new refs first, then mapping entries and ref files
     * are moved, and only then is the remote config switched, so the config never points at a
     * layout whose refs have not been moved yet.
     */
    private void moveLayout() {
        removeOldRefs();
        removeNewRefs();
        replaceRemoteConfig();
    }

    /**
     * Copies each old ref's mapping to its new name and then deletes the old refs; the deletion
     * only runs after every copy succeeded.
     */
    private void removeOldRefs() {
        deleteRefs(collectOldRefs());
    }

    /**
     * Moves mapping entries and ref files to new names and then removes the old ones; removal only
     * runs after every move succeeded.
     */
    private void removeNewRefs() {
        removeRefs(collectNewRefs());
    }

    /**
     * Keeps every field of the current remote config except the layout, then writes the config and
     * saves it.
     */
    @SneakyThrows
    private void replaceRemoteConfig() {
        ai newLayout = getNewLayout();
        aC oldConfig = getSingleRemoteConfig();
        aC newConfig = new aC(
                oldConfig.a(),
                oldConfig.i(),
                newLayout,
                oldConfig.d(),
                oldConfig.h()
        );
        try {
            getGitRepo().i().a(newConfig);
            getGitRepo().i().b(getGitRepo(), getGitRepo().j(), getGitRepo().q());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Returns the old refs whose mapping was copied. Refs outside the old layout or mapping to
     * themselves are skipped. On any failure the new refs created so far are deleted (cleanup
     * errors are only logged) so a partial copy does not remain, and the original error is
     * rethrown.
     */
    @NotNull
    @SneakyThrows
    private Collection<X> collectOldRefs() {
        Collection<X> oldRefs = new HashSet<X>();
        Collection<X> newRefs = new HashSet<X>();
        try {
            for (X ref : listOldRefs()) {
                X mappedRef = mapRef(ref);
                if (mappedRef == null || mappedRef.equals(ref)) {
                    continue;
                }
                aT formatter = getGitRepo().L();
                // An existing target ref would be overwritten, so both forms existing aborts the
                // whole migration.
                if (hasNewRef(mappedRef)) {
                    throw TranslatorException.of(
                            "Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.",
                            getRepository().getValue(),
                            formatter.a(ref),
                            formatter.a(mappedRef)
                    );
                }
                moveRefMapping(ref, mappedRef);
                oldRefs.add(ref);
                newRefs.add(mappedRef);
            }
            return oldRefs;
        } catch (Throwable th) {
            try {
                deleteRefs(newRefs);
            } catch (Throwable cleanupError) {
                TranslatorLog.getLogger().log(cleanupError);
            }
            throw TranslatorException.wrapCause(th);
        }
    }

    /**
     * Same pattern as the old-ref pass, but over mapping entries and ref files; on failure the
     * already-moved new refs are removed again.
     */
    @NotNull
    @SneakyThrows
    private Collection<X> collectNewRefs() {
        Collection<X> oldRefs = new HashSet<X>();
        Collection<X> newRefs = new HashSet<X>();

        try {
            for (X ref : listNewRefs()) {
                X mappedRef = mapRef(ref);
                if (mappedRef == null || mappedRef.equals(ref)) {
                    continue;
                }
                aT formatter = getGitRepo().L();
                if (hasMappedRef(mappedRef)) {
                    throw TranslatorException.of(
                            "Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.",
                            getRepository().getValue(),
                            formatter.a(ref),
                            formatter.a(mappedRef)
                    );
                }
                moveRefFiles(ref, mappedRef);
                oldRefs.add(ref);
                newRefs.add(mappedRef);
            }
            return oldRefs;
        } catch (Throwable th) {
            try {
                removeRefs(newRefs);
            } catch (Throwable cleanupError) {
                TranslatorLog.getLogger().log(cleanupError);
            }
            throw TranslatorException.wrapCause(th);
        }
    }

    private void removeRefs(@NotNull Collection<X> refs) {
        for (X ref : refs) {
            removeRef(ref);
        }
    }

    /**
     * Returns null for refs that no old-layout branch matches, so callers leave them untouched.
     * Throws when the branch name exists in the old layout but not in the new one.
     */
    @Nullable
    @SneakyThrows
    private X mapRef(@NotNull X ref) {
        a oldBranch = getOldLayout().a(ref);
        if (oldBranch == null) {
            // The ref is out of layout scope
            return null;
        }
        try {
            String branchName = oldBranch.a();
            a newBranch = getNewLayout().a(branchName);
            aT formatter = getGitRepo().L();
            if (newBranch == null) {
                throw TranslatorException.of(
                        "Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.",
                        getRepository().getValue(),
                        formatter.a(ref)
                );
            }
            return newBranch.b();
        } catch (com.miratra.svngitkit.core.b.k e) {
            throw TranslatorException.wrapCause(e);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    private Collection<X> listOldRefs() throws TranslatorException {
        try {
            return RefLister.listRefs(getGitRepo());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    @SneakyThrows
    private Collection<X> listNewRefs() {
        try {
            return getGitRepo().p();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private boolean hasNewRef(@NotNull X ref) {
        try {
            return getGitRepo().d(ref) != null;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private void moveRefMapping(@NotNull X oldRef, @NotNull X newRef) {
        try {
            ab mapping = getGitRepo().b(oldRef);
            ay.a(getGitRepo(), newRef, mapping);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private void deleteRef(@NotNull X ref) {
        try {
            ay.a(getGitRepo(), ref);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    private void deleteRefs(@NotNull Collection<X> refs) {
        for (X ref : refs) {
            deleteRef(ref);
        }
    }

    /**
     * Looks for at most one mapping entry over the full range from 0 to Long.MAX_VALUE; any hit
     * means the new ref already has mappings.
     */
    @SneakyThrows
    private boolean hasMappedRef(@NotNull X newRef) {
        aN criteria = new aN(0L, aM.a, Long.MAX_VALUE, aM.b, 1L);
        try {
            return getMappingStore().a(getRemoteName(), newRef, criteria).size() > 0;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Copies every entry (limit -1) in the full range from the old ref to the new one, then copies
     * the ref file if it exists as a regular file.
     */
    @SneakyThrows
    private void moveRefFiles(@NotNull X oldRef, @NotNull X newRef) {
        aN criteria = new aN(0L, aM.a, Long.MAX_VALUE, aM.b, -1L);
        try {
            for (com.miratra.svngitkit.core.c.k entry : getMappingStore().a(getRemoteName(), oldRef, criteria)) {
                getMappingStore().a(getRemoteName(), newRef, entry.b(), entry.c());
            }


            File oldFile = getGitRepo().k().a(getGitRepo(), oldRef);
            File newFile = getGitRepo().k().a(getGitRepo(), newRef);
            if (oldFile != null && newFile != null && oldFile.isFile()) {
                C.a(oldFile, newFile);
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Drops the mapping entries, deletes the ref file if present, then calls F() on the
     * repository.
     */
    @SneakyThrows
    private void removeRef(@NotNull X ref) {
        try {
            getMappingStore().a(getRemoteName(), ref);
            File file = getGitRepo().k().a(getGitRepo(), ref);
            if (file != null && file.isFile()) {
                C.i(file);
            }
            getGitRepo().F();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }
}
