/*
 * Reads svn submodule definitions from the .gitsvnextmodules file in the working tree and from
 * that file's index stages, builds a SubmoduleEntry for each, and reports the matching ones to a
 * CommitListener. finishImpl calls loadStatus to build a SubmoduleStatusSnapshot. It then takes
 * the snapshot's effective entries: the working file, or the "ours" index stage when the file is
 * missing or has conflict markers. Each entry that passes the name or path filter goes to the
 * listener. With checkStatus on, each entry's state comes from opening its submodule repository
 * and comparing HEAD with the commit that the entry's revision maps to in the fetched history.
 * With it off, every entry is UNKNOWN. The snapshot stays available through getResult.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathEntry;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RepositoryInfo;
import com.miratra.svngitkit.core.internal.SubmoduleConfig;
import com.miratra.svngitkit.core.internal.SubmoduleLayout;
import com.miratra.svngitkit.core.internal.SubmoduleUrl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleStatusLoader extends BaseEditor {
    /**
     * Defaults to NO_OP, so finish works even when no listener was set.
     */
    private CommitListener listener;
    private boolean checkStatus;
    /**
     * Read when the layout is first created and on every commit lookup. The layout is cached, so
     * setRecursive after the first url resolution does not change it.
     */
    private boolean recursive;
    private String path;
    private String name;
    /**
     * Null until finish runs; getResult then returns EMPTY.
     */
    private SubmoduleStatusSnapshot result;
    private SubmoduleLayout submoduleLayout;

    /**
     * Requires the same repository, then checks the branches in both directions. Example: if
     * fetch-versus-repository fails but repository-versus-fetch matches, the result is still true.
     */
    public static boolean urlsMatch(@NotNull RepositoryLocation fetchUrl, @NotNull BranchInfo fetchBranch, @Nullable RepositoryLocation repositoryUrl, @Nullable BranchInfo repositoryBranch) {
        if (repositoryBranch == null || fetchBranch == null) {
            return false;
        } else if (fetchUrl == null || repositoryUrl == null) {
            return false;
        } else if (!RepositoryLocation.isSameRepository(fetchUrl, repositoryUrl)) {
            return false;
        }

        if (!BranchInfo.matchesRemote(fetchUrl, fetchBranch, repositoryUrl, repositoryBranch)) {
            if (!BranchInfo.matchesRemote(repositoryUrl, repositoryBranch, fetchUrl, fetchBranch)) {
                return false;
            }
        }

        return true;
    }

    public SubmoduleStatusLoader(@NotNull GitSvnRepository context) {
        super(context);

        listener = CommitListener.NO_OP;
        checkStatus = false;
        name = null;
        path = null;
    }

    @Override
    protected void finishImpl(CommitOption option) {
        // Reloaded on every finish, so a loader reused after the files change reports fresh
        // entries.
        result = loadStatus(context);

        boolean matched = false;
        List<SubmoduleEntry> lastEntries = result.getEffectiveEntries();
        for (SubmoduleEntry status : lastEntries) {
            RepositoryInfo entry = status.getEntry();
            if (!matches(entry)) {
                continue;
            }

            matched = true;
            // The listener's third argument is the entry's own getLayout value.
            listener.onEntry(status, entry, status.getLayout());
        }

        // A warning is logged only when entries exist but none matched the filter. An empty
        // definition list stays silent, and at most one of name or path is set, because each
        // setter clears the other.
        if (!lastEntries.isEmpty() && !matched) {
            if (name != null) {
                Log.get().warn("Couldn't find svn submodule named \"" + name + "\"");
            }

            if (path != null) {
                Log.get().warn("Couldn't find svn submodule with path \"" + path + "\"");
            }
        }
    }

    @Override
    protected void beginImpl() {
        Log.assertTrue(name == null || path == null);
    }

    public void setListener(@NotNull CommitListener listener) {
        this.listener = listener;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setName(@Nullable String name) {
        this.name = name;
        this.path = null;
    }

    public void setPath(@Nullable String path) {
        this.path = path;
        this.name = null;
    }

    @NotNull
    public SubmoduleStatusSnapshot getResult() {
        return result == null ? SubmoduleStatusSnapshot.EMPTY : result;
    }

    /**
     * With no filter every entry matches; otherwise the check is exact string equality on the
     * entry's name or on its path.
     */
    public boolean matches(@NotNull RepositoryInfo info) {
        if (name == null && path == null) {
            return true;
        } else if (name != null) {
            return name.equals(info.getName());
        } else if (path != null) {
            return path.equals(info.getPath());
        } else {
            return false;
        }
    }

    private SubmoduleStatusSnapshot loadStatus(GitSvnRepository repository) {
        File file = new File(repository.getLayout().getDirectory(), ".gitsvnextmodules");
        List<SubmoduleEntry> entries;
        boolean conflicted;
        // A missing working file is treated like a conflicted one, so the effective entries fall
        // back to the "ours" index stage.
        if (file.isFile()) {
            byte[] bytes = FileUtil.readBytes(file);
            conflicted = hasConflictMarkers(bytes);
            // A file with conflict markers is not parsed at all; its entries stay null and the
            // snapshot stores them as an empty list.
            if (conflicted) {
                entries = null;
            } else {
                entries = parseSubmodules(bytes);
            }
        } else {
            entries = null;
            conflicted = true;
        }

        List<SubmoduleEntry> mergedEntries = null;
        List<SubmoduleEntry> baseEntries = null;
        List<SubmoduleEntry> oursEntries = null;
        List<SubmoduleEntry> theirsEntries = null;
        for (DirCacheEntry entry : readIndexEntries(repository)) {
            List<SubmoduleEntry> submodules = loadEntrySubmodules(repository, entry);
            // Git index stages: 0 holds the merged version, 1 the common base, 2 ours and 3
            // theirs.
            switch (entry.getStage()) {
                case 0:
                    mergedEntries = submodules;
                    break;
                case 1:
                    baseEntries = submodules;
                    break;
                case 2:
                    oursEntries = submodules;
                    break;
                case 3:
                    theirsEntries = submodules;
                    break;
                default:
                    // Any other stage value is only logged; no list is assigned for it.
                    Log.get().warn("Unknown index stage " + entry.getStage() + " for entry " + entry.getPathString() + " for repository at " + repository.getLayout().getPath());
            }
        }

        return new SubmoduleStatusSnapshot(conflicted, entries, mergedEntries, baseEntries, oursEntries, theirsEntries);
    }

    /**
     * Scans line by line. Any line beginning with seven "<", ">" or "=" characters marks the whole
     * file as conflicted.
     */
    private boolean hasConflictMarkers(byte[] bytes) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("<<<<<<<") || line.startsWith(">>>>>>>") || line.startsWith("=======")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // The reader only reads from an in-memory array, and any IOException is rethrown
            // wrapped in PatternException.
            throw new PatternException(e);
        } finally {
            FileUtil.closeQuietly(reader);
        }
    }

    @Nullable
    private List<SubmoduleEntry> loadEntrySubmodules(GitSvnRepository repository, DirCacheEntry entry) {
        CommitId id = Log.notNull(CommitId.ofNonZero(entry.getObjectId()));
        // A stage whose blob fails to parse with GitKitException2 becomes null, which the snapshot
        // stores as an empty list, instead of aborting the load.
        byte[] bytes = repository.loadBlob(id);
        try {
            return parseSubmodules(bytes);
        } catch (GitKitException2 err) {
            Log.get().warn("Unable to load submodules from the blob " + id + " for repository at " + repository.getLayout().getPath(), err);
            return null;
        }
    }

    @NotNull
    private List<DirCacheEntry> readIndexEntries(@NotNull GitSvnRepository repository) {
        Repository gitRepository = repository.getRepository();
        // A bare repository has no index, so no stages are read.
        if (repository.isBare()) {
            return Collections.emptyList();
        }

        DirCache dirCache;
        try {
            dirCache = DirCache.read(gitRepository.getIndexFile(), gitRepository.getFS());
        } catch (IOException err) {
            Log.get().warn("Unable to load submodules from the index for repository at " + repository.getLayout().getPath(), err);
            return Collections.emptyList();
        }

        // findEntry is negative when the path is absent. nextEntry returns the position just past
        // the last stage of the same path. Example: stages 1, 2 and 3 at positions 5, 6 and 7 give
        // low 5 and high 8.
        int low = dirCache.findEntry(".gitsvnextmodules");
        if (low < 0) {
            return Collections.emptyList();
        }

        int high = dirCache.nextEntry(low);
        List<DirCacheEntry> result = new ArrayList<>(high - low);
        for (int i = low; i < high; ++i) {
            DirCacheEntry entry = dirCache.getEntry(i);
            // Only regular or executable file records are used; any other mode, such as a symlink
            // or gitlink, is skipped with a warning.
            boolean validMode = FileMode.REGULAR_FILE.equals(entry.getFileMode());
            validMode |= FileMode.EXECUTABLE_FILE.equals(entry.getFileMode());
            if (!validMode) {
                Log.get().warn("Index contains a record of .gitsvnextmodules with mode " + entry.getFileMode().toString() + ", skipping");
                continue;
            }

            result.add(entry);
        }

        return result;
    }

    @Nullable
    private List<SubmoduleEntry> parseSubmodules(byte[] bytes) {
        SubmoduleConfig config = new SubmoduleConfig();
        config.loadBytes(bytes, context.getCommitHandlerOrNullCharset());
        return collectSubmodules(config);
    }

    @Nullable
    private List<SubmoduleEntry> collectSubmodules(@NotNull SubmoduleConfig config) {
        // Holds one SubmoduleEntry per config record, in the config's iteration order.
        List<SubmoduleEntry> result = new ArrayList<>();
        for (RepositoryInfo entry : config) {
            SubmoduleEntry status = buildStatus(entry);
            result.add(status);
        }

        return result;
    }

    @NotNull
    private SubmoduleEntry buildStatus(@NotNull RepositoryInfo info) {
        RepositoryLocation remoteUrl;
        try {
            remoteUrl = resolveUrl(info);
        } catch (GitKitException2 err) {
            return new SubmoduleEntry(SubmoduleState.UNKNOWN, info, null, null, null, false, false);
        }

        if (!checkStatus) {
            return new SubmoduleEntry(SubmoduleState.UNKNOWN, info, remoteUrl, null, null, false, false);
        }

        try {
            return resolveStatus(info, remoteUrl);
        } catch (GitKitException2 err) {
            Log.get().warn("An error occured while checking status of svn submodule \"" + info.getName() + "\" at " + info.getPath(), err);
            return new SubmoduleEntry(SubmoduleState.UNKNOWN, info, remoteUrl, null, null, false, false);
        }
    }

    @NotNull
    private SubmoduleEntry resolveStatus(@NotNull RepositoryInfo info, @Nullable RepositoryLocation remoteUrl) throws GitKitException2 {
        // A null location means the path is not mapped, so the entry is reported as
        // NOT_INITIALIZED with a warning.
        File file = context.getLayout().locate(context.getCommitHandlerOrNullCharset().getSubmodulePath(info.getPath()));
        boolean dirty = info.isStrict();

        if (file == null) {
            Log.get().warn("Attepting to access to path " + info.getPath() + ", status is set to \"not initialized\"");
            return new SubmoduleEntry(SubmoduleState.NOT_INITIALIZED, info, remoteUrl, null, null, dirty, false);
        }

        // Closed in the finally block on every return path.
        GitSvnRepository repository = context.openSubmodule(file);
        try {
            if (!repository.isGitRepositoryPresent()) {
                return new SubmoduleEntry(SubmoduleState.NOT_INITIALIZED, info, remoteUrl, null, null, dirty, false);
            }

            // A repository with no remote for the entry's location counts as not initialized, just
            // like a missing repository.
            RemoteInfo remoteOnSide = repository.getRemoteConfig().findRemote(info.getLocation());
            if (remoteOnSide == null) {
                return new SubmoduleEntry(SubmoduleState.NOT_INITIALIZED, info, remoteUrl, null, null, dirty, false);
            }
            CommitId head = repository.findCommitIdOrNull(Ref2.head);
            CommitId source = resolveRevision(repository, info);
            boolean force = GitSvnRepository.isAutocrlfEnabled(repository.getSettings());

            // Order of checks: no HEAD gives NO_HEAD; a HEAD equal to the expected commit gives
            // OK; an unresolved url gives URL_MISMATCH. If the urls and branches match, the result
            // is SWITCHED; otherwise URL_MISMATCH. A null expected commit never equals HEAD, so it
            // falls through to the url checks.
            if (head == null) {
                return new SubmoduleEntry(SubmoduleState.NO_HEAD, info, remoteUrl, null, source, dirty, force);
            } else if (head.equals(source)) {
                return new SubmoduleEntry(SubmoduleState.OK, info, remoteUrl, head, source, dirty, force);
            } else if (remoteUrl == null) {
                return new SubmoduleEntry(SubmoduleState.URL_MISMATCH, info, remoteUrl, head, source, dirty, force);
            } else if (urlsMatch(remoteUrl, info.getBranchInfo(), remoteOnSide.getUrl(), remoteOnSide.getBranchInfo())) {
                return new SubmoduleEntry(SubmoduleState.SWITCHED, info, remoteUrl, head, source, dirty, force);
            } else {
                return new SubmoduleEntry(SubmoduleState.URL_MISMATCH, info, remoteUrl, head, source, dirty, force);
            }
        } finally {
            repository.close();
        }
    }

    @Nullable
    private RepositoryLocation resolveUrl(@NotNull RepositoryInfo info) {
        SubmoduleUrl submoduleUrl = info.getUrl();
        try {
            // A PatternException here yields a null url, and the entry is still built with it.
            return submoduleUrl.resolveUrl(getContextLayout(), info.getRelativePath());
        } catch (PatternException err) {
            return null;
        }
    }

    @NotNull
    private SubmoduleLayout getContextLayout() {
        if(submoduleLayout == null) {
            submoduleLayout = new SubmoduleLayout(context, recursive);
        }

        return submoduleLayout;
    }

    @Nullable
    private RepositoryLocation resolveRemoteUrl(@NotNull RepositoryInfo submodule) {
        RepositoryLocation resolvedUrl = submodule.getUrl().resolveUrl(getContextLayout(), submodule.getRelativePath());
        // The binding's path is appended to the resolved url to get the url this entry is looked
        // up under.
        return resolvedUrl.appendPath(submodule.getBinding().getPath());
    }


    @Nullable
    private CommitId resolveRevision(@NotNull GitSvnRepository repository, @NotNull RepositoryInfo info) {
        RepositoryLocation remoteUrl = resolveRemoteUrl(info);
        if (remoteUrl == null) {
            return null;
        }

        Location location = info.getLocation();
        RemoteInfo remote = repository.getRemoteConfig().findRemote(location);
        if (remote == null) {
            return null;
        }

        FetchState state = repository.getFetchState(remote);
        long headRevision = state.getRevision();
        // A revision of zero or below means nothing has been fetched yet, so no expected commit
        // exists and the status cannot be OK.
        if (headRevision <= 0) {
            return null;
        }

        long revision;
        // A revision of -1 follows the last fetched revision.
        if (info.getRevision() == -1) {
            // no fixed revision: use the last fetched one
            revision = headRevision;
        } else {
            // Example: last fetched 120 and pinned 150 gives null; pinned 100 looks up revision
            // 100.
            if (headRevision < info.getRevision()) {
                return null;
            }

            revision = info.getRevision();
        }

        return findCommit(repository, state, remoteUrl, revision);
    }

    @Nullable
    private CommitId findCommit(@NotNull GitSvnRepository repository, @NotNull FetchState state, @NotNull RepositoryLocation remoteUrl, long revision) {
        PathEntry pathEntry = repository.findPathEntry(remoteUrl);
        if (pathEntry == null) {
            return null;
        }
        try {
            // Looks the revision up in the commit range of the branch ref; any GitKitException2
            // yields null instead of failing the status check.
            return state.getCommitRange(pathEntry.getBranch().getRefName(), recursive).getHashAt(revision);
        } catch (GitKitException2 err) {
            return null;
        }
    }
}
