/*
 * Moves a Git repository that tracks one Subversion remote from its current branch layout to a
 * desired one. migrate does nothing when there is no visible remote or the layouts are equal.
 * Otherwise it checks that the layouts are compatible, renames refs, copies revision mappings to
 * the new refs, and finally stores the remote config with the desired layout. The repository, the
 * current layout and a value read from the remote's fetch state are loaded lazily and cached in
 * fields for the run, and failures surface as TranslatorException thrown unchecked through
 * Lombok's SneakyThrows.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.BranchInfo;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class LayoutMigrator {

    private final File directory;

    private final BranchInfo desiredLayout;

    /**
     * currentLayout, repository and configValue are filled on first use; configLoaded records that
     * the load ran, so a null configValue is not loaded again.
     */
    private BranchInfo currentLayout;
    private GitSvnRepository repository;

    private String configValue;
    private boolean configLoaded;

    /**
     * Uses the full mapping of the given RepositoryLayout as the desired layout.
     */
    public LayoutMigrator(File directory, RepositoryLayout desiredLayout) {
        this(directory, desiredLayout.getFullMapping());
    }

    public LayoutMigrator(File directory, BranchInfo desiredLayout) {
        this.directory = directory;
        this.desiredLayout = desiredLayout;
    }

    /**
     * The finally block closes the repository on every path, including the early returns and any
     * thrown exception, and clears the field so a later call reopens it.
     */
    public void migrate() {
        try {
            // With no visible remote there is no layout to migrate; more than one fails later in
            // getRemoteConfig.
            if (getRemoteConfigs().size() == 0) {
                return;
            }

            if (getCurrentLayout().equals(getDesiredLayout())) {
                return;
            }

            // Compatibility is checked before anything is written, so an incompatible layout
            // throws with the repository untouched.
            checkLayoutCompatible();

            migrateLayouts();
        } finally {
            closeRepository();
        }
    }

    private File getDirectory() {
        return directory;
    }

    private BranchInfo getDesiredLayout() {
        return desiredLayout;
    }

    private BranchInfo getCurrentLayout() {
        if (currentLayout == null)
            currentLayout = loadCurrentLayout();

        return currentLayout;
    }

    private BranchInfo loadCurrentLayout() {
        return getRemoteConfig().getBranchInfo();
    }

    @SneakyThrows
    private RemoteInfo getRemoteConfig() {
        Collection remoteConfigs = getRemoteConfigs();

        // Exactly one visible remote is required: zero or two both throw, since the layout being
        // migrated belongs to a single remote.
        if (remoteConfigs.size() != 1)
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getDirectory());

        return (RemoteInfo) remoteConfigs.iterator().next();
    }

    private Collection getRemoteConfigs() {
        return getRepository().getRemoteConfig().getVisibleRemotes();
    }

    private GitSvnRepository getRepository() {
        if (repository == null)
            repository = openRepository();

        return repository;
    }

    private void closeRepository() {
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }

    @SneakyThrows
    private GitSvnRepository openRepository() {
        try {
            return GitSvnRepository.open(getDirectory(), SvnSessionCallbacks.NULL, Config2.NOOP);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private RevisionStore getRefStorage() {
        return getRepository().getCommitHandler();
    }

    /**
     * Caches the result of resolveUuid(false) on the remote's fetch state; it is the key passed
     * with every ref storage call that lists, stores or removes mappings.
     */
    private String getConfigValue() {
        if (configValue == null && !configLoaded) {
            configValue = loadConfigValue();
            configLoaded = true;
        }

        return configValue;
    }

    @SneakyThrows
    private String loadConfigValue() {
        RemoteInfo remoteConfig = getRemoteConfig();

        FetchState remoteRefStorage = getRepository().createFetchState(remoteConfig);

        try {
            return remoteRefStorage.resolveUuid(false);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Compatible only when the trunk, branches and tags names match and every branch of the current layout
     * has a same-named branch in the desired one. The desired layout may add branches. A null
     * branch collection counts as empty.
     */
    @SneakyThrows
    private void checkLayoutCompatible() {
        // Trunk, branches and tags are compared by svn pattern through sameName, so a binding
        // missing on both sides matches, while one present on only one side does not.
        BranchInfo currentLayout = getCurrentLayout();
        BranchInfo desiredLayout = getDesiredLayout();

        boolean compatible = true;

        compatible = compatible && sameName(currentLayout.getTrunkRef(), desiredLayout.getTrunkRef());
        compatible = compatible && sameName(currentLayout.getBranchesRef(), desiredLayout.getBranchesRef());
        compatible = compatible && sameName(currentLayout.getTagsRef(), desiredLayout.getTagsRef());

        Collection currentBranches = (currentLayout.getExtraRefs() != null) ? currentLayout.getExtraRefs() : Collections.emptySet();
        Collection desiredBranches = (desiredLayout.getExtraRefs() != null) ? desiredLayout.getExtraRefs() : Collections.emptySet();

        // For each current branch the desired ones are searched linearly; the first current branch
        // without a same-pattern match ends both loops.
        for (BranchBinding currentBranch : (Collection<BranchBinding>) currentBranches) {
            boolean branchExists = false;

            for (BranchBinding desiredBranch : (Collection<BranchBinding>) desiredBranches) {
                if (sameName(currentBranch, desiredBranch)) {
                    branchExists = true;
                    break;
                }
            }

            if (!branchExists) {
                compatible = false;
                break;
            }
        }

        if (!compatible)
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': the new layout is not compatible with the original one.", getDirectory());
    }

    /**
     * Two bindings match when their svn patterns are equal, nulls included.
     */
    private boolean sameName(BranchBinding branchA, BranchBinding branchB) {
        String nameA = nameOf(branchA);
        String nameB = nameOf(branchB);

        return java.util.Objects.equals(nameA, nameB);
    }

    private String nameOf(BranchBinding branch) {
        if (branch == null)
            return null;

        return branch.getSvnPattern();
    }

    /**
     * The order matters: refs are renamed, then mappings copied, and the remote config is replaced
     * last, so a failure in the first two steps leaves the stored layout unchanged.
     */
    private void migrateLayouts() {
        migrateOldRefs();

        migrateOldMappings();

        updateRemoteConfig();
    }

    /**
     * Old refs are deleted only after every rename has succeeded; renameRefs itself rolls back the
     * new refs on failure.
     */
    private void migrateOldRefs() {
        Collection oldRefs = renameRefs();

        removeRefs(oldRefs);
    }

    /**
     * Likewise, old mappings are removed only once all of them have been copied.
     */
    private void migrateOldMappings() {
        Collection oldMappings = renameMappings();

        removeMappings(oldMappings);
    }

    @SneakyThrows
    private void updateRemoteConfig() {
        // The new remote config keeps the original location, scope, UUID rewrite and strict flag
        // and changes only the branch layout; it is then saved through the repository's git config
        // and metadata.
        BranchInfo desiredLayout = getDesiredLayout();
        RemoteInfo originalRemoteConfig = getRemoteConfig();

        RemoteInfo newRemoteConfig = new RemoteInfo(
                originalRemoteConfig.getLocation(),
                originalRemoteConfig.getScope(),
                desiredLayout,
                originalRemoteConfig.getRewriteUuid(),
                originalRemoteConfig.isStrict()
        );

        try {
            getRepository().getRemoteConfig().setRemoteInfo(newRemoteConfig);

            getRepository().getRemoteConfig().save(getRepository(),
                    getRepository().getGitConfig(), getRepository().getMetadata());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Renames each listed ref whose target under the desired layout differs; a ref outside the
     * current layout, or one that maps to itself, is skipped. A target ref that already exists
     * stops the run. On any failure every new ref created so far is deleted, with cleanup errors
     * only logged, and the original error is rethrown wrapped. On success the renamed old refs are
     * returned for deletion.
     */
    @SneakyThrows
    private Collection renameRefs() {
        Collection oldRefs = new HashSet();
        Collection newRefs = new HashSet();

        try {
            for (Ref2 oldRef : (Collection<Ref2>) getOldRefs()) {
                Ref2 newRef = toNewRef(oldRef);
                if (newRef == null || newRef.equals(oldRef))
                    continue;

                if (hasRef(newRef)) {
                    throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.",
                            getDirectory(), oldRef.getName(), newRef.getName());
                }

                // Renaming writes the new ref with the old ref's resolved value; the old ref stays
                // until migrateOldRefs removes it.
                renameRef(oldRef, newRef);

                oldRefs.add(oldRef);
                newRefs.add(newRef);
            }

            return oldRefs;
        } catch (Throwable e) {
            try {
                removeRefs(newRefs);
            } catch (Throwable ex) {
                Log.getInstance().logException(ex);
            }

            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Follows the same pattern as renameRefs for tracked refs, with three differences: the
     * existence check looks for stored mappings rather than a ref, copying replaces renaming, and
     * a failure removes the mappings already written for the new refs.
     */
    @SneakyThrows
    private Collection renameMappings() {
        Collection oldRefs = new HashSet();
        Collection newRefs = new HashSet();

        try {
            for (Ref2 oldRef : (Collection<Ref2>) getOldMappings()) {
                Ref2 newRef = toNewRef(oldRef);
                if (newRef == null || newRef.equals(oldRef))
                    continue;

                if (hasMappings(newRef)) {
                    throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.",
                            getDirectory(), oldRef.getName(), newRef.getName());
                }

                copyMappings(oldRef, newRef);

                oldRefs.add(oldRef);
                newRefs.add(newRef);
            }

            return oldRefs;
        } catch (Throwable e) {
            try {
                removeMappings(newRefs);
            } catch (Throwable ex) {
                Log.getInstance().logException(ex);
            }

            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Maps an old ref through both layouts. The current binding that matches the ref gives an svn
     * pattern P, and the result is the Git reference of the desired binding for P. No current
     * match yields null, and no desired binding for P throws.
     */
    @SneakyThrows
    private Ref2 toNewRef(Ref2 oldRef) {
        BranchInfo currentLayout = getCurrentLayout();
        BranchBinding currentBranch = currentLayout.findMatching(oldRef);
        if (currentBranch == null)
            return null;

        String branchName = currentBranch.getSvnPattern();

        BranchInfo desiredLayout = getDesiredLayout();
        BranchBinding newBranch = desiredLayout.findBinding(branchName);
        if (newBranch == null) {
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.",
                    getDirectory(), oldRef.getName());
        }

        return newBranch.getGitReference();
    }

    @SneakyThrows
    private Collection getOldRefs() {
        try {
            return getRepository().listRefs();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private Collection getOldMappings() {
        try {
            return getRepository().listTrackedRefs();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private boolean hasRef(Ref2 ref) {
        try {
            GitRef refValue = getRepository().resolveRefOrNull(ref);
            return refValue != null;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void renameRef(Ref2 oldRef, Ref2 newRef) {
        try {
            GitRef oldValue = getRepository().resolveRef(oldRef);

            RefUpdate2.applyRemoteState(getRepository(), newRef, oldValue);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void removeRefs(Collection refs) {
        for (Object ref1 : refs) {
            Ref2 ref = (Ref2) ref1;

            deleteRef(ref);
        }
    }

    /**
     * Any stored entry for the ref within the range starting at revision 0 counts as existing
     * mappings.
     */
    @SneakyThrows
    private boolean hasMappings(Ref2 ref) {
        RevisionRange mappingsRange = new RevisionRange(0,  RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, 1);

        try {
            List items = getRefStorage().listEntries(getConfigValue(), ref, mappingsRange);

            return items.size() > 0;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void copyMappings(Ref2 oldRef, Ref2 newRef) {
        RevisionRange mappingsRange = new RevisionRange(0,  RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, -1);

        try {
            // Each stored revision and object id of the old ref is stored again under the new ref.
            List items = getRefStorage().listEntries(getConfigValue(), oldRef, mappingsRange);
            for (Object item : items) {
                RefTarget mapping = (RefTarget) item;
                getRefStorage().storeRevision(getConfigValue(), newRef, mapping.getRevision(), mapping.getObjectId());
            }

            File oldMappingsFile = getRepository().getLayout().getRefFile(getRepository(), oldRef);
            File newMappingsFile = getRepository().getLayout().getRefFile(getRepository(), newRef);

            // The ref file is copied only when both paths resolve and the old one is a regular
            // file; otherwise only the stored entries move.
            if (oldMappingsFile != null && newMappingsFile != null && oldMappingsFile.isFile())
                FileUtil.copyFileInto(oldMappingsFile, newMappingsFile);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void removeMappings(Collection refs) {
        for (Object ref1 : refs) {
            Ref2 ref = (Ref2) ref1;

            deleteRefWithFile(ref);
        }
    }

    /**
     * Used both to drop old refs after a successful rename and to roll back new refs; it calls
     * RefUpdate2.setRef with the ref alone.
     */
    @SneakyThrows
    private void deleteRef(Ref2 ref) {
        try {
            RefUpdate2.setRef(getRepository(), ref);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Removes the ref's entry from ref storage and its ref file if that is a regular file, then
     * reloads the repository caches after the change.
     */
    @SneakyThrows
    private void deleteRefWithFile(Ref2 ref) {
        try {
            getRefStorage().removeEntry(getConfigValue(), ref);

            File file = getRepository().getLayout().getRefFile(getRepository(), ref);
            if (file != null && file.isFile())
                FileUtil.deleteFile(file);

            getRepository().reloadCaches();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

}
