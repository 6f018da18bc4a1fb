package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.b.a;
import com.miratra.svngitkit.core.b.aU;
import com.miratra.svngitkit.core.b.aW;
import com.miratra.svngitkit.core.b.ao;
import com.miratra.svngitkit.core.b.bB;
import com.miratra.svngitkit.core.b.bq;
import com.miratra.svngitkit.core.b.br;
import com.miratra.svngitkit.core.b.bs;
import com.miratra.svngitkit.core.b.m;
import com.miratra.svngitkit.core.internal.D;
import com.miratra.svngitkit.core.internal.aL;
import com.miratra.svngitkit.core.internal.aM;
import com.miratra.svngitkit.core.internal.ag;
import com.miratra.svngitkit.core.internal.ai;
import com.miratra.svngitkit.core.internal.an;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Moves refs and mappings from the layout stored in the repository's single remote config to the
 * desired layout, then rewrites that config to name the desired layout.
 */
public class LayoutMigrator {

    private final File directory;

    private final an desiredLayout;

    private an currentLayout;
    private ai repository;

    private String configValue;
    private boolean configLoaded;

    public LayoutMigrator(File directory, RepositoryLayout desiredLayout) {
        this(directory, desiredLayout.getReverseMapping());
    }

    public LayoutMigrator(File directory, an desiredLayout) {
        this.directory = directory;
        this.desiredLayout = desiredLayout;
    }

    /**
     * With no remote config there is nothing to migrate, and equal layouts need no change.
     * Compatibility is checked before anything is written, so an incompatible layout fails with
     * the repository untouched. The repository is opened lazily by the first call and is always
     * closed here, even on failure.
     */
    public void migrate() {
        try {
            if (getRemoteConfigs().size() == 0) {
                return;
            }

            if (getCurrentLayout().equals(getDesiredLayout())) {
                return;
            }

            checkLayoutCompatible();

            migrateLayouts();
        } finally {
            closeRepository();
        }
    }

    private File getDirectory() {
        return directory;
    }

    private an getDesiredLayout() {
        return desiredLayout;
    }

    /**
     * Cached after the first load so every ref and mapping in one run is resolved against the same
     * layout.
     */
    private an getCurrentLayout() {
        if (currentLayout == null)
            currentLayout = loadCurrentLayout();

        return currentLayout;
    }

    private an loadCurrentLayout() {
        return getRemoteConfig().e();
    }

    /**
     * Fails unless exactly one remote config exists; migrate() has already returned on zero, so in
     * practice this rejects two or more.
     */
    @SneakyThrows
    private aM getRemoteConfig() {
        Collection remoteConfigs = getRemoteConfigs();

        if (remoteConfigs.size() != 1)
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getDirectory());

        return (aM) remoteConfigs.iterator().next();
    }

    private Collection getRemoteConfigs() {
        return getRepository().h().b();
    }

    private ai getRepository() {
        if (repository == null)
            repository = openRepository();

        return repository;
    }

    /**
     * Clearing the field lets a later call reopen the repository instead of reusing a closed one.
     */
    private void closeRepository() {
        if (repository != null) {
            repository.B();
            repository = null;
        }
    }

    @SneakyThrows
    private ai openRepository() {
        try {
            return ai.a(getDirectory(), aW.a, bB.a);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private bq getRefStorage() {
        return getRepository().c();
    }

    /**
     * configLoaded separates "loaded and got null" from "not loaded yet", so a null value is not
     * reloaded on every call.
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
        aM remoteConfig = getRemoteConfig();

        aL remoteRefStorage = getRepository().a(remoteConfig);

        try {
            return remoteRefStorage.a(false);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Compatible only when the b(), c() and d() names match and every branch of the current layout
     * has a same-named branch in the desired one. The desired layout may add branches. A null
     * branch collection counts as empty.
     */
    @SneakyThrows
    private void checkLayoutCompatible() {
        an currentLayout = getCurrentLayout();
        an desiredLayout = getDesiredLayout();

        boolean compatible = true;

        compatible = compatible && sameName(currentLayout.b(), desiredLayout.b());
        compatible = compatible && sameName(currentLayout.c(), desiredLayout.c());
        compatible = compatible && sameName(currentLayout.d(), desiredLayout.d());

        Collection currentBranches = (currentLayout.e() != null) ? currentLayout.e() : Collections.emptySet();
        Collection desiredBranches = (desiredLayout.e() != null) ? desiredLayout.e() : Collections.emptySet();

        for (a currentBranch : (Collection<a>) currentBranches) {
            boolean branchExists = false;

            for (a desiredBranch : (Collection<a>) desiredBranches) {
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

    private boolean sameName(a branchA, a branchB) {
        String nameA = nameOf(branchA);
        String nameB = nameOf(branchB);

        return java.util.Objects.equals(nameA, nameB);
    }

    private String nameOf(a branch) {
        if (branch == null)
            return null;

        return branch.a();
    }

    /**
     * The remote config is switched last, so it names the desired layout only after refs and
     * mappings exist under their new names.
     */
    private void migrateLayouts() {
        migrateOldRefs();

        migrateOldMappings();

        updateRemoteConfig();
    }

    /**
     * Old refs are deleted only after every rename has succeeded; renameRefs undoes its own
     * partial work.
     */
    private void migrateOldRefs() {
        Collection oldRefs = renameRefs();

        removeRefs(oldRefs);
    }

    private void migrateOldMappings() {
        Collection oldMappings = renameMappings();

        removeMappings(oldMappings);
    }

    /**
     * Only the layout argument differs from the original remote config; all other fields are
     * carried over.
     */
    @SneakyThrows
    private void updateRemoteConfig() {
        an desiredLayout = getDesiredLayout();
        aM originalRemoteConfig = getRemoteConfig();

        aM newRemoteConfig = new aM(
                originalRemoteConfig.a(),
                originalRemoteConfig.i(),
                desiredLayout,
                originalRemoteConfig.d(),
                originalRemoteConfig.h()
        );

        try {
            getRepository().h().a(newRemoteConfig);

            getRepository().h().b(getRepository(),
                    getRepository().i(), getRepository().p());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Copies each old ref's value to its new name and returns the old refs. Refs outside the
     * current layout, or mapping to themselves, are skipped. An existing target ref aborts, since
     * its value would be overwritten. On any failure the new refs created so far are deleted, with
     * cleanup errors only logged, and the original error is rethrown.
     */
    @SneakyThrows
    private Collection renameRefs() {
        Collection oldRefs = new HashSet();
        Collection newRefs = new HashSet();

        try {
            for (ao oldRef : (Collection<ao>) getOldRefs()) {
                ao newRef = toNewRef(oldRef);
                if (newRef == null || newRef.equals(oldRef))
                    continue;

                if (hasRef(newRef)) {
                    throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.",
                            getDirectory(), oldRef.b(), newRef.b());
                }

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
     * Same pattern as renameRefs, applied to stored mappings. Rollback removes both the copied
     * mappings and the copied mapping files of the new refs.
     */
    @SneakyThrows
    private Collection renameMappings() {
        Collection oldRefs = new HashSet();
        Collection newRefs = new HashSet();

        try {
            for (ao oldRef : (Collection<ao>) getOldMappings()) {
                ao newRef = toNewRef(oldRef);
                if (newRef == null || newRef.equals(oldRef))
                    continue;

                if (hasMappings(newRef)) {
                    throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.",
                            getDirectory(), oldRef.b(), newRef.b());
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
     * Returns null when the current layout does not cover the ref, and callers skip it. Throws
     * when the branch name has no counterpart in the desired layout.
     */
    @SneakyThrows
    private ao toNewRef(ao oldRef) {
        an currentLayout = getCurrentLayout();
        a currentBranch = currentLayout.a(oldRef);
        if (currentBranch == null)
            return null;

        String branchName = currentBranch.a();

        an desiredLayout = getDesiredLayout();
        a newBranch = desiredLayout.a(branchName);
        if (newBranch == null) {
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.",
                    getDirectory(), oldRef.b());
        }

        return newBranch.b();
    }

    @SneakyThrows
    private Collection getOldRefs() {
        try {
            return getRepository().m();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private Collection getOldMappings() {
        try {
            return getRepository().o();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private boolean hasRef(ao ref) {
        try {
            ag refValue = getRepository().d(ref);
            return refValue != null;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void renameRef(ao oldRef, ao newRef) {
        try {
            ag oldValue = getRepository().b(oldRef);

            aU.a(getRepository(), newRef, oldValue);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void removeRefs(Collection refs) {
        for (Object ref1 : refs) {
            ao ref = (ao) ref1;

            deleteRef(ref);
        }
    }

    /**
     * Any returned item means the new ref already has mappings, which makes renameMappings abort.
     */
    @SneakyThrows
    private boolean hasMappings(ao ref) {
        bs mappingsRange = new bs(0,  br.a, Long.MAX_VALUE, br.b, 1);

        try {
            List items = getRefStorage().a(getConfigValue(), ref.a(), mappingsRange);

            return items.size() > 0;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Copies every stored item to the new ref, then the old ref's mapping file. The file copy is
     * skipped when either path is null or the old file does not exist.
     */
    @SneakyThrows
    private void copyMappings(ao oldRef, ao newRef) {
        bs mappingsRange = new bs(0,  br.a, Long.MAX_VALUE, br.b, -1);

        try {
            List items = getRefStorage().a(getConfigValue(), oldRef.a(), mappingsRange);
            for (Object item : items) {
                m mapping = (m) item;
                getRefStorage().a(getConfigValue(), newRef.a(), mapping.b(), mapping.c());
            }

            File oldMappingsFile = getRepository().j().b(oldRef);
            File newMappingsFile = getRepository().j().b(newRef);

            if (oldMappingsFile != null && newMappingsFile != null && oldMappingsFile.isFile())
                D.a(oldMappingsFile, newMappingsFile);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void removeMappings(Collection refs) {
        for (Object ref1 : refs) {
            ao ref = (ao) ref1;

            deleteRefWithFile(ref);
        }
    }

    @SneakyThrows
    private void deleteRef(ao ref) {
        try {
            aU.a(getRepository(), ref);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Removes the ref's stored mappings, then its mapping file if one exists.
     */
    @SneakyThrows
    private void deleteRefWithFile(ao ref) {
        try {
            getRefStorage().a(getConfigValue(), ref.a());

            File file = getRepository().j().b(ref);
            if (file != null && file.isFile())
                D.i(file);

            getRepository().E();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

}
