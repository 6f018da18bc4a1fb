/*
 * Rewrites a Git repository's ref layout when its single visible remote config holds a different
 * layout from the one supplied. migrate() opens the repository lazily and returns early when there
 * is no remote or the two layouts are equal. It then checks that the new layout covers the old one
 * by SVN pattern, runs two passes over refs, and writes the new remote config last. The first pass
 * copies ref mappings to their new names and deletes the originals. The second copies
 * revision-mapping entries and ref files of tracked refs and removes the originals. Each pass
 * undoes what it wrote if it fails, and the repository is closed in a finally block.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RefNameCodec;
import com.miratra.svngitkit.core.internal.RemoteInfo;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Moves the refs and ref mappings of a Git repository from the layout of its single remote config to a new layout.
 */
public class LayoutMigrator {

    /**
     * Key of the repository to migrate; its getValue() appears in every error message.
     */
    private final RepositoryKey repository;
    /**
     * Target layout; compared with the old one and consulted by mapRef for each ref.
     */
    private final BranchInfo newLayout;
    @NotNull
    private final GitRepositoryAccess context;
    private final SvnGitSettings config;

    /**
     * Loaded on first use from the single remote config and cached, so both passes map refs
     * against the layout as it was before replaceRemoteConfig.
     */
    private BranchInfo oldLayout;
    /**
     * Opened on first use and shared by all helpers; migrate() closes it in its finally block.
     */
    private GitSvnRepository gitRepo;
    private String remoteName;
    /**
     * Set once readRemoteName has run, so a null result is kept instead of being read again.
     */
    private boolean remoteNameLoaded;

    /**
     * Uses the full mapping of the given layout as the target.
     */
    public LayoutMigrator(RepositoryKey repository, @NotNull RepositoryLayout newLayout, @NotNull GitRepositoryAccess context, SvnGitSettings config) {
        this(repository, newLayout.getFullMapping(), context, config);
    }

    public LayoutMigrator(RepositoryKey repository, @NotNull BranchInfo newLayout, @NotNull GitRepositoryAccess context, SvnGitSettings config) {
        this.repository = repository;
        this.newLayout = newLayout;
        this.context = context;
        this.config = config;
    }

    public void migrate() {
        try {
            // This first call also opens the repository; with no visible remote there is nothing
            // to migrate.
            if (getRemoteConfigs().size() == 0) {
                return;
            }

            // With two or more remotes, getOldLayout throws here, before any ref is changed.
            if (getOldLayout().equals(getNewLayout())) {
                // Layout is unchanged.
                return;
            }

            // Checking before moving means an incompatible layout fails before any ref is touched.
            checkLayoutCompatible();
            moveLayout();
        } finally {
            // Runs on success, early return and failure alike.
            closeGitRepo();
        }
    }

    @NotNull
    private RepositoryKey getRepository() {
        return repository;
    }

    @NotNull
    private BranchInfo getNewLayout() {
        return newLayout;
    }

    @NotNull
    private BranchInfo getOldLayout() {
        if (oldLayout == null) {
            oldLayout = loadOldLayout();
        }
        return oldLayout;
    }

    @NotNull
    private GitSvnRepository getGitRepo() {
        if (gitRepo == null) {
            gitRepo = openGitRepo();
        }
        return gitRepo;
    }

    @Nullable
    private String getRemoteName() {
        // Loads at most once: after the first read, a null name stays null without another lookup.
        if (remoteName == null && !remoteNameLoaded) {
            remoteName = readRemoteName();
            remoteNameLoaded = true;
        }
        return remoteName;
    }

    private void closeGitRepo() {
        if (gitRepo != null) {
            gitRepo.close();
            // Clearing the field lets a later getGitRepo() open a fresh instance.
            gitRepo = null;
        }
    }

    private SvnGitSettings getConfig() {
        return config;
    }

    @NotNull
    private BranchInfo loadOldLayout() {
        return getSingleRemoteConfig().getBranchInfo();
    }

    @NotNull
    @SneakyThrows
    private RemoteInfo getSingleRemoteConfig() {
        Collection<RemoteInfo> remotes = getRemoteConfigs();
        // Zero or several remotes are both rejected; migrate() returns earlier for zero.
        if (remotes.size() != 1) {
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getRepository().getValue());
        }
        return remotes.iterator().next();
    }

    @NotNull
    private Collection<RemoteInfo> getRemoteConfigs() {
        return getGitRepo().getRemoteConfig().getVisibleRemotes();
    }

    @NotNull
    private RevisionStore getMappingStore() {
        return getGitRepo().getCommitHandler();
    }

    @NotNull
    @SneakyThrows
    private GitSvnRepository openGitRepo() {
        try {
            // Wraps the repository opened through context, using no-op SVN session callbacks and
            // configuration.
            return GitSvnRepository.wrap(
                    context.openRepository(getRepository(), false),
                    context.getDirectory(getRepository()),
                    SvnSessionCallbacks.NULL,
                    Config2.NOOP,
                    true,
                    true,
                    context.createContext(getRepository(), getConfig())
            );
        } catch (GitKitException2 e) {
            // Checked library errors become TranslatorException; @SneakyThrows lets them pass
            // without a throws clause.
            throw TranslatorException.wrapCause(e);
        }
    }

    @Nullable
    @SneakyThrows
    private String readRemoteName() {
        // The fetch state is built for the single remote, so this also throws when the remote
        // count is not one.
        FetchState reader = getGitRepo().createFetchState(getSingleRemoteConfig());
        try {
            return reader.resolveUuid(false);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private void checkLayoutCompatible() {
        BranchInfo oldLayout = getOldLayout();
        BranchInfo newLayout = getNewLayout();

        boolean compatible = true;

        // Trunk, branches and tags must match by SVN pattern; two null bindings match, because
        // nameOf returns null for both.
        compatible = compatible && namesMatch(oldLayout.getTrunkRef(), newLayout.getTrunkRef());
        compatible = compatible && namesMatch(oldLayout.getBranchesRef(), newLayout.getBranchesRef());
        compatible = compatible && namesMatch(oldLayout.getTagsRef(), newLayout.getTagsRef());

        // A null extra-ref collection counts as empty.
        Collection<BranchBinding> oldBranches = oldLayout.getExtraRefs() == null
                ? Collections.<BranchBinding>emptySet()
                : oldLayout.getExtraRefs();
        Collection<BranchBinding> newBranches = newLayout.getExtraRefs() == null
                ? Collections.<BranchBinding>emptySet()
                : newLayout.getExtraRefs();

        // Each old extra binding needs a new binding with the same SVN pattern, while extra new
        // bindings are allowed. For example, old {a, c} against new {a, b} fails on c, but old {a}
        // against new {a, b} passes.
        for (BranchBinding oldBranch : oldBranches) {
            boolean exists = false;
            for (BranchBinding newBranch : newBranches) {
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

        // A single error message covers any mismatch.
        if (!compatible) {
            throw TranslatorException.of("Unable to migrate to the new layout in Git repository at '%s': the new layout is not compatible with the original one.", getRepository().getValue());
        }
    }

    private boolean namesMatch(@Nullable BranchBinding branch1, @Nullable BranchBinding branch2) {
        String name1 = nameOf(branch1);
        String name2 = nameOf(branch2);
        // Objects.equals treats two nulls as equal and one null as a mismatch.
        return java.util.Objects.equals(name1, name2);
    }

    @Nullable
    private String nameOf(@Nullable BranchBinding branch) {
        if (branch == null) {
            return null;
        }
        return branch.getSvnPattern();
    }

    private void moveLayout() {
        // The order matters: both passes map refs through the cached old layout, and the config is
        // replaced only after both have succeeded.
        removeOldRefs();
        removeNewRefs();
        replaceRemoteConfig();
    }

    private void removeOldRefs() {
        // collectOldRefs has already copied each mapping to its new ref, so only the originals are
        // deleted here.
        deleteRefs(collectOldRefs());
    }

    private void removeNewRefs() {
        // collectNewRefs has already copied entries and files, so removeRef now drops the
        // originals.
        removeRefs(collectNewRefs());
    }

    @SneakyThrows
    private void replaceRemoteConfig() {
        BranchInfo newLayout = getNewLayout();
        RemoteInfo oldConfig = getSingleRemoteConfig();
        // Only the layout changes; location, scope, UUID rewrite and strict flag are taken from
        // the old config.
        RemoteInfo newConfig = new RemoteInfo(
                oldConfig.getLocation(),
                oldConfig.getScope(),
                newLayout,
                oldConfig.getRewriteUuid(),
                oldConfig.isStrict()
        );
        try {
            getGitRepo().getRemoteConfig().setRemoteInfo(newConfig);
            // The new config is set and then saved together with the repository, its Git config
            // and its metadata.
            getGitRepo().getRemoteConfig().save(getGitRepo(), getGitRepo().getGitConfig(), getGitRepo().getMetadata());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    @SneakyThrows
    private Collection<Ref2> collectOldRefs() {
        Collection<Ref2> oldRefs = new HashSet<Ref2>();
        Collection<Ref2> newRefs = new HashSet<Ref2>();
        try {
            // Refs outside the old layout (mapped to null) or already at their target name are
            // skipped.
            for (Ref2 ref : listOldRefs()) {
                Ref2 mappedRef = mapRef(ref);
                if (mappedRef == null || mappedRef.equals(ref)) {
                    continue;
                }
                RefNameCodec formatter = getGitRepo().getUrlProviderChecked();
                // If a commit already resolves at the mapped name, both old and new refs exist,
                // and the migration stops instead of overwriting it.
                if (hasNewRef(mappedRef)) {
                    throw TranslatorException.of(
                            "Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.",
                            getRepository().getValue(),
                            formatter.toPath(ref),
                            formatter.toPath(mappedRef)
                    );
                }
                // A target is recorded only after its mapping copy returns, so on failure newRefs
                // holds just the targets already written.
                moveRefMapping(ref, mappedRef);
                oldRefs.add(ref);
                newRefs.add(mappedRef);
            }
            // Only the originals are returned; the caller deletes them.
            return oldRefs;
        } catch (Throwable th) {
            try {
                deleteRefs(newRefs);
            } catch (Throwable cleanupError) {
                Log2.getLogger().log(cleanupError);
            }
            throw TranslatorException.wrapCause(th);
        }
    }

    @NotNull
    @SneakyThrows
    private Collection<Ref2> collectNewRefs() {
        Collection<Ref2> oldRefs = new HashSet<Ref2>();
        Collection<Ref2> newRefs = new HashSet<Ref2>();

        try {
            // Tracked refs are mapped the same way as in collectOldRefs.
            for (Ref2 ref : listNewRefs()) {
                Ref2 mappedRef = mapRef(ref);
                if (mappedRef == null || mappedRef.equals(ref)) {
                    continue;
                }
                RefNameCodec formatter = getGitRepo().getUrlProviderChecked();
                // Existing revision-mapping entries for the target stop the migration, because old
                // and new mappings would then both exist.
                if (hasMappedRef(mappedRef)) {
                    throw TranslatorException.of(
                            "Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.",
                            getRepository().getValue(),
                            formatter.toPath(ref),
                            formatter.toPath(mappedRef)
                    );
                }
                // The target is recorded only after its entries and file have been copied.
                moveRefFiles(ref, mappedRef);
                oldRefs.add(ref);
                newRefs.add(mappedRef);
            }
            return oldRefs;
        } catch (Throwable th) {
            try {
                removeRefs(newRefs);
            } catch (Throwable cleanupError) {
                Log2.getLogger().log(cleanupError);
            }
            throw TranslatorException.wrapCause(th);
        }
    }

    private void removeRefs(@NotNull Collection<Ref2> refs) {
        for (Ref2 ref : refs) {
            removeRef(ref);
        }
    }

    @Nullable
    @SneakyThrows
    private Ref2 mapRef(@NotNull Ref2 ref) {
        // The old layout decides scope: a ref that no old binding matches is left alone.
        BranchBinding oldBranch = getOldLayout().findMatching(ref);
        if (oldBranch == null) {
            // The ref is out of layout scope
            return null;
        }
        try {
            String branchName = oldBranch.getSvnPattern();
            // The new binding is looked up by the old binding's SVN pattern; the error below
            // covers any ref that still has no analog.
            BranchBinding newBranch = getNewLayout().findBinding(branchName);
            RefNameCodec formatter = getGitRepo().getUrlProviderChecked();
            if (newBranch == null) {
                throw TranslatorException.of(
                        "Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.",
                        getRepository().getValue(),
                        formatter.toPath(ref)
                );
            }
            // The result is the new binding's Git reference, which callers compare with the
            // original ref to skip unchanged ones.
            return newBranch.getGitReference();
        } catch (com.miratra.svngitkit.core.error.PatternException e) {
            throw TranslatorException.wrapCause(e);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    private Collection<Ref2> listOldRefs() throws TranslatorException {
        try {
            // The first pass starts from every ref listRefs returns, narrowed afterwards by
            // mapRef.
            return getGitRepo().listRefs();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    @SneakyThrows
    private Collection<Ref2> listNewRefs() {
        try {
            // The second pass starts from tracked refs only.
            return getGitRepo().listTrackedRefs();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private boolean hasNewRef(@NotNull Ref2 ref) {
        try {
            // A ref counts as present when it resolves to a commit id.
            return getGitRepo().findCommitIdOrNull(ref) != null;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private void moveRefMapping(@NotNull Ref2 oldRef, @NotNull Ref2 newRef) {
        try {
            // The old ref's resolved value is applied under the new ref name.
            GitRef mapping = getGitRepo().resolveRef(oldRef);
            RefUpdate2.applyRemoteState(getGitRepo(), newRef, mapping);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private void deleteRef(@NotNull Ref2 ref) {
        try {
            // deleteRefs calls this for each ref; the ref is handed to RefUpdate2.setRef without a
            // target value.
            RefUpdate2.setRef(getGitRepo(), ref);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    private void deleteRefs(@NotNull Collection<Ref2> refs) {
        for (Ref2 ref : refs) {
            deleteRef(ref);
        }
    }

    @SneakyThrows
    private boolean hasMappedRef(@NotNull Ref2 newRef) {
        // Covers revisions from 0 up to Long.MAX_VALUE, exclusive; any entry found makes the
        // result true.
        RevisionRange criteria = new RevisionRange(0L, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, 1L);
        try {
            return getMappingStore().listEntries(getRemoteName(), newRef, criteria).size() > 0;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    private void moveRefFiles(@NotNull Ref2 oldRef, @NotNull Ref2 newRef) {
        RevisionRange criteria = new RevisionRange(0L, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, -1L);
        try {
            // Each entry of the old ref is passed, with its revision and object id, to findEntry
            // for the new ref.
            for (RefTarget entry : getMappingStore().listEntries(getRemoteName(), oldRef, criteria)) {
                getMappingStore().findEntry(getRemoteName(), newRef, entry.getRevision(), entry.getObjectId());
            }


            // The ref file is copied only when the layout yields both paths and the old file
            // exists; otherwise only the entries are handled.
            File oldFile = getGitRepo().getLayout().getRefFile(getGitRepo(), oldRef);
            File newFile = getGitRepo().getLayout().getRefFile(getGitRepo(), newRef);
            if (oldFile != null && newFile != null && oldFile.isFile()) {
                FileUtil.copyFileInto(oldFile, newFile);
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    /**
     * Drops the mapping entries, deletes the ref file if present, then reloads the repository's
     * caches.
     */
    @SneakyThrows
    private void removeRef(@NotNull Ref2 ref) {
        try {
            // Mapping entries are dropped before the ref file is deleted.
            getMappingStore().removeEntry(getRemoteName(), ref);
            File file = getGitRepo().getLayout().getRefFile(getGitRepo(), ref);
            if (file != null && file.isFile()) {
                FileUtil.deleteFile(file);
            }
            // Runs once for each ref, inside the loop in removeRefs.
            getGitRepo().reloadCaches();
        } catch (GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }
}
