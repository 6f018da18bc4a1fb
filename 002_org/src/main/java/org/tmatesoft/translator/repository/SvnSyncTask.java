/*
 * Runs an incremental fetch from Subversion into an existing Git repository whose remote
 * configuration already describes the layout. run validates the settings, opens a session,
 * rebuilds a RepositoryLayout from the single configured remote, installs a note-based commit
 * handler and drives an export editor in configure. A one-element boolean array is shared with
 * ProgressFlagListener during the fetch and read after the session closes to decide whether
 * GcCommand runs on the Git directory. Errors raised by the cleaner through SyncCallback come back
 * here as FormattedException.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.RepositoryFetcher;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.filter.EntryFilter;
import org.tmatesoft.translator.chook.RepositoryLayout;
import lombok.SneakyThrows;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnSyncTask {

    public static void main(String[] args) {

    }

    private File gitDir;
    private IdentityResolver options;
    private EditorSink policy;
    private RepositoryCleaner mapping;

    public File getGitDir() {
        return gitDir;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public IdentityResolver getOptions() {
        return options;
    }

    public void setOptions(IdentityResolver options) {
        this.options = options;
    }

    public EditorSink getPolicy() {
        return policy;
    }

    public void setPolicy(EditorSink policy) {
        this.policy = policy;
    }

    public RepositoryCleaner getMapping() {
        return mapping;
    }

    public void setMapping(RepositoryCleaner mapping) {
        this.mapping = mapping;
    }

    /**
     * Only the Git directory is required. A missing identity resolver, cleaner or policy gets a
     * default, so configure and the callbacks can use them without null checks.
     */
    private void validate() throws TranslatorException {
        if (gitDir == null) {
            throw TranslatorException.of("Git directory is not specified");
        }
        if (options == null) {
            options = new PersonIdentFactory();
        }
        if (mapping == null) {
            mapping = RepositoryCleaner.DEFAULT;
        }
        if (policy == null) {
            policy = EditorSink.DEFAULT;
        }
    }

    @SneakyThrows
    public void run() {
        validate();
        // An array rather than a boolean, so ProgressFlagListener can set it from inside the
        // fetch; it stays false unless a mapped revision count is a multiple of 128.
        final boolean[] maybeHadGc = new boolean[] { false };

        RepositorySession session = null;
        try {
            session = RepositorySession.open(gitDir, new TunnelAuthHandler(null), null);

            final GitSvnRepository repositoryConfig = session.getRepository();
            // This local mapping is the layout built from the remote config, and it shadows the
            // cleaner field of the same name; configure reaches the field as this.mapping.
            final RepositoryLayout mapping = buildRepositoryMapping(repositoryConfig);
            // Caches are reloaded after the layout is read and before the commit handler is set,
            // so the handler works against fresh repository state.
            repositoryConfig.reloadCaches();
            repositoryConfig.setCommitHandler(new NoteMetadataStorage(repositoryConfig, policy));
            configure(session, mapping, maybeHadGc);

        } catch (com.miratra.svngitkit.core.error.PlainException e) {
            // PlainException is what SyncCallback throws when cleanup fails; it is logged and
            // turned back into a FormattedException carrying the same message.
            Log.getInstance().error(e);
            throw new FormattedException(e, e.getMessage());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // Runs only after the session is closed in finally, and only when the fetch finished
        // without throwing; any exception skips it.
        if (maybeHadGc[0]) {
            removeGitDir();
        }

    }

    /**
     * Configures the export editor: no deletions, no checkout of any local branch or binding,
     * target revision -1, a branch filter from the layout, and a minimal revision read from the
     * repository metadata. finish then runs the fetch with SyncCallback as the commit option.
     */
    private void configure(RepositorySession session, RepositoryLayout mapping, boolean[] maybeHadGc) {
        final RepositoryFetcher sync = session.createExportEditor(Location.SVN);
        sync.setDeleted(false);
        sync.setGlueFeature(false);
        sync.setLocalBranchToCheckout((Ref2) null);
        sync.setBranchBindingToCheckout((BranchBinding) null);
        sync.setTargetRevision(-1L);
        sync.setIdentityResolver(options);
        sync.setBranchFilter(mapping.createAtticRefFactory());
        sync.setPathFilter(EntryFilter.NOT_BOTH_FLAGS);
        sync.setRevisionFilter(new ProgressFlagListener(this, maybeHadGc));
        sync.setSkipUuidCheck(false);
        sync.setTargetMinimalRevision(session.getRepository().getMetadata().getMinimalRevision(Location.SVN));
        sync.setGitSvnCompatibleParentSearching(true);
        sync.finish(createCallback(this.mapping));
    }

    /**
     * Accepts only a config with exactly one remote that has trunk, branches and tags refs and
     * exactly one extra ref; each violation throws FileException naming the Git directory.
     */
    @SneakyThrows
    private RepositoryLayout buildRepositoryMapping(GitSvnRepository repositoryConfig) {
        final java.util.Collection<RemoteInfo> synchronizers = repositoryConfig.getRemoteConfig().getAllRemotes();
        if (synchronizers.size() == 0) {
            throw new FileException(gitDir, "Invalid git repository configuration: no svn repository specified");
        } else if (synchronizers.size() != 1) {
            throw new FileException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
        }
        final BranchInfo svnMapping = synchronizers.iterator().next().getBranchInfo();
        final java.util.Collection<BranchBinding> shelves = svnMapping.getExtraRefs();
        if (svnMapping.getTrunkRef() == null) {
            throw new FileException(gitDir, "Invalid git repository configuration: no trunk mapping specified");
        } else if (svnMapping.getBranchesRef() == null) {
            throw new FileException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        } else if (svnMapping.getTagsRef() == null) {
            throw new FileException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        } else if (shelves == null || shelves.size() != 1){
            throw new FileException(gitDir, "Invalid git repository configuration: no shelves mapping specified");
        }
        // The sole extra ref becomes the shelf. Because exactly one is allowed, removing index 0
        // from the copy leaves the list empty and the loop adds nothing, so branches holds only
        // the branches ref.
        final BranchBinding shelf = svnMapping.getExtraRefs().iterator().next();
        final List<BranchBinding> extraShelves = new ArrayList(svnMapping.getExtraRefs());
        extraShelves.remove(0);

        List<BranchBinding> branches = new ArrayList(Collections.singletonList(svnMapping.getBranchesRef()));
        List<BranchBinding> tags = Collections.singletonList(svnMapping.getTagsRef());
        for(BranchBinding mapping: extraShelves) {
            branches.add(mapping);
        }
        // The layout gets a null first argument, the trunk, the branch list, the shelf, the single
        // tags ref, the excluded branches and an empty string list.
        return new RepositoryLayout(null, svnMapping.getTrunkRef(), branches, shelf, tags, svnMapping.getExcludedBranches(), Collections.<String>emptyList());
    }

    /**
     * Passes the cleaner field, so every cancellation check during the fetch runs its cleanup.
     */
    private CommitOption createCallback(RepositoryCleaner mapping) {
        return new SyncCallback(this, mapping);
    }

    private void removeGitDir() {
        GcCommand.PLAIN.run("git", gitDir);
    }

}
