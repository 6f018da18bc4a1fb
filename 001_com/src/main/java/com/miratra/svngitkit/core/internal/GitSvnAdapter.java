/*
 * Carries out repository operations by building and running git commands through a GitExecutor, a
 * ProcessGitExecutor for the given executable by default. Path acceptance and file-system
 * capability queries go to an optional Config2 workspace; without one, the capability queries use
 * Config2.NOOP. importRevision opens the repository, either force-checks out the new commit or
 * rebases local work onto it, and always closes the repository. Ref collections are fetched by
 * grouping names into wildcard refspecs. Git failures from several methods surface as
 * SyncException or WrapperException.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.error.WrapperException;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.GitSvnRepositoryOperations;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.internal.git.GitExecutor;
import com.miratra.svngitkit.core.internal.git.GitLog;
import com.miratra.svngitkit.core.internal.git.GitMerge;
import com.miratra.svngitkit.core.internal.git.GitRebase;
import com.miratra.svngitkit.core.internal.git.ProcessGitExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public class GitSvnAdapter implements GitSvnRepositoryOperations {
    /**
     * Null until setWorkspace is called; a null workspace sends accepts to git log and the
     * capability queries to Config2.NOOP.
     */
    private Config2 workspace;
    private GitExecutor gitBackend;
    /**
     * Maps each Ref2 to the name collectPatterns turns into a refspec.
     */
    private RefNameCodec defaultFactory;

    public GitSvnAdapter(String executablePath) {
        this(new ProcessGitExecutor(executablePath));
    }

    public GitSvnAdapter(GitExecutor gitBackend) {
        defaultFactory = RefNameEscaper.SPACE_ESCAPE;
        this.gitBackend = gitBackend;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * With a workspace set, the decision is left entirely to it. Otherwise the answer is false
     * when the git directory holds no repository yet. Else it runs git log from path to link and
     * accepts only when the output is "true", ignoring case.
     */
    @Override
    public boolean accepts(GitSvnRepository repository, String path, String link, boolean important) {
        if (getWorkspace() != null) {
            return getWorkspace().matchesPath(repository, path, link, important);
        }

        if (!repository.isGitRepositoryPresent()) {
            return false;
        }
        File gitDirectory = repository.getLayout().getRootDir();
        GitLog gitExecutor = getGitBackend()
                .log(gitDirectory)
                .setFrom(path)
                .setTo(link);
        gitExecutor.run();
        return "true".equalsIgnoreCase(gitExecutor.getOut());
    }

    @Override
    public FS getFileSystem() {
        Config2 currentWorkspace = getWorkspace();
        return currentWorkspace != null ? currentWorkspace.getFileSystem() : Config2.NOOP.getFileSystem();
    }

    @Override
    public boolean isFileModeSupported(File file) {
        Config2 currentWorkspace = getWorkspace();
        return currentWorkspace != null ? currentWorkspace.isFileModeSupported(file) : Config2.NOOP.isFileModeSupported(file);
    }

    @Override
    public boolean isSymlinksSupported(File dir) {
        Config2 currentWorkspace = getWorkspace();
        return currentWorkspace != null ? currentWorkspace.isSymlinksSupported(dir) : Config2.NOOP.isSymlinksSupported(dir);
    }

    /**
     * Issues a rebase abort in repositoryDir, ending a rebase in progress.
     */
    @Override
    public void resetWorkingCopy(File repositoryDir) {
        getGitBackend()
                .rebase(repositoryDir)
                .setAbort(true)
                .run();
    }

    /**
     * If HEAD still resolves to oldCommitId, newCommitId is force-checked out. When the HEAD ref
     * holds a branch name, that ref is moved to newCommitId with its reflog kept and re-applied as
     * HEAD. Otherwise local work is rebased onto newCommitId. The repository is closed on every
     * path.
     */
    @Override
    public void importRevision(File repositoryDir, GitRef currentBranch, CommitId oldCommitId, CommitId newCommitId) throws SyncException {
        GitSvnRepository repository = GitSvnRepository.open(repositoryDir, SvnSessionCallbacks.NULL, this);
        try {
            // HEAD is resolved and read before comparing, so both reflect the state at entry.
            CommitId lastCommitId = repository.resolveCommit(Ref2.head);
            GitRef gitRef = repository.readRef(Ref2.head);
            // A null oldCommitId never equals lastCommitId, so it always takes the rebase branch
            // below.
            if (lastCommitId.equals(oldCommitId)) {
                checkoutInto(repositoryDir, new GitRef(newCommitId), true);
                if (gitRef.holdsBranchName()) {
                    RefUpdate2.setRefKeepLog(repository, repository.getUrlProviderChecked().toRef(gitRef.getPath()), newCommitId, true);
                    RefUpdate2.applyRemoteState(repository, Ref2.head, gitRef);
                }
            } else {
                try {
                    // A current branch naming HEAD itself is dropped, so the rebase runs on
                    // whatever is checked out.
                    if (currentBranch != null && currentBranch.holdsBranchName() && BranchName.head.equals(currentBranch.getPath())) {
                        currentBranch = null;
                    }
                    GitRebase rebase = getGitBackend()
                            .rebase(repositoryDir)
                            .setPreserveMerges(false)
                            .setOnto(new GitRef(newCommitId))
                            .setBranch(currentBranch);
                    // Without an old commit the whole history is rebased from the root; otherwise
                    // only commits after oldCommitId are replayed onto newCommitId.
                    if (oldCommitId == null) {
                        rebase.setRoot(true);
                    } else {
                        rebase.setUpstream(new GitRef(oldCommitId));
                    }
                    rebase.run();
                } catch (GitCommandException e) {
                    throw new SyncException(e);
                }
            }
        } finally {
            repository.close();
        }
    }

    /**
     * Requires a .git directory inside repositoryDir; replace adds the force option to the
     * checkout.
     */
    @Override
    public void checkoutInto(File repositoryDir, @NotNull GitRef commitId, boolean replace) {
        assertGitRepository(repositoryDir);
        getGitBackend()
                .checkout(repositoryDir, commitId)
                .setForce(replace)
                .run();
    }

    /**
     * Runs three steps in order: a forced branch command whose run(false) form is used, a forced
     * clean that also removes directories, and a cached, quiet diff-index against HEAD. A
     * GitCommandException from the clean or diff-index step becomes a WrapperException with its
     * own message.
     */
    @Override
    public void removeRepository(File repositoryDir) {
        resetIndex(repositoryDir);
        ensureWorkingTreeClean(repositoryDir);
        ensureIndexClean(repositoryDir);
    }

    @Override
    public void writeConfig(File gitDirectory, String message) {
        // Runs the executor's lsTree command in gitDirectory with message as its argument.
        getGitBackend()
                .lsTree(gitDirectory)
                .addArgument(message)
                .run();
    }

    /**
     * commits must be non-empty, since get(0) picks the commit checked out first. All listed
     * commits, the first included, then go into one squash merge that allows unrelated histories.
     * A lsTree command with "Message" and the flag set runs afterwards. Both failures become a
     * SyncException carrying only the message text.
     */
    @Override
    public void recordCommits(File repositoryDir, List<CommitId> commits) throws SyncException {
        assertGitRepository(repositoryDir);
        try {
            getGitBackend()
                    .checkout(repositoryDir, new GitRef(commits.get(0)))
                    .run();
        } catch (GitCommandException e) {
            throw new SyncException("An error occurred while merge: " + e.getMessage());
        }

        GitMerge merge = getGitBackend().merge(repositoryDir);
        merge.setSquash(true);
        merge.setAllowUnrelated(true);
        for (CommitId commit : commits) {
            merge.addRef(new GitRef(commit));
        }
        try {
            merge.run();
            getGitBackend()
                    .lsTree(repositoryDir)
                    .addArgument("Message")
                    .setFlag(true)
                    .run();
        } catch (GitCommandException e) {
            throw new SyncException("An error occurred while merge: " + e.getMessage());
        }
    }

    @Override
    public void updateBranch(File repositoryDir, GitRef commitId, boolean remote) {
        // Requires a .git directory, then hard-resets repositoryDir to commitId.
        assertGitRepository(repositoryDir);
        getGitBackend().reset(repositoryDir, commitId)
                .setHard(true)
                .run();
    }

    @Override
    public void mergeRefs(File repositoryDir, File tmpDirectory, @NotNull Collection<Ref2> refs) {
        // Each collected pattern gets its own forced fetch from repositoryDir into tmpDirectory,
        // in the HashSet's order.
        Collection<String> patterns = new ArrayList<String>();
        patterns.addAll(collectPatterns(refs));
        for (String pattern : patterns) {
            getGitBackend()
                    .fetch(tmpDirectory)
                    .setRemote(repositoryDir.getAbsolutePath())
                    .setRefs(Collections.singleton(pattern))
                    .setForce(true)
                    .run();
        }
    }

    @NotNull
    private String toRefSpec(@NotNull String refName) {
        return "+" + refName + ":" + refName;
    }

    @NotNull
    private Collection<String> collectPatterns(@NotNull Collection<Ref2> refs) {
        Set<String> patterns = new HashSet<String>();
        for (Ref2 ref : refs) {
            String path = defaultFactory.toPath(ref).getName();
            // Skips a name PathUtils.matchesPattern finds covered by a refspec already collected.
            if (containsPrefix(patterns, path)) {
                continue;
            }
            int count = PathUtils.countSegments(path);
            Iterator<String> iterator = PathUtils.segments(path).iterator();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count - 1; i++) {
                builder.append(iterator.next()).append('/');
            }
            builder.append('*');
            patterns.add(toRefSpec(builder.toString()));
        }
        return patterns;
    }

    private boolean containsPrefix(@NotNull Set<String> patterns, @NotNull String path) {
        for (String pattern : patterns) {
            if (PathUtils.matchesPattern(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setOptions(File repositoryDir, boolean allowemtpy, boolean noVerify) {
        // Runs a commit with allow-empty and no-verify set as given.
        getGitBackend().commit(repositoryDir)
                .setAllowEmpty(allowemtpy)
                .setNoVerify(noVerify)
                .run();
    }

    public void setWorkspace(Config2 workspace) {
        this.workspace = workspace;
    }

    public Config2 getWorkspace() {
        return workspace;
    }

    public void showStatus(File repositoryDir) {
        getGitBackend().status(repositoryDir).run();
    }

    private void resetIndex(File repositoryDir) {
        getGitBackend().branch(repositoryDir)
                .setForce(true)
                .run(false);
    }

    private void ensureWorkingTreeClean(File repositoryDir) {
        try {
            getGitBackend().clean(repositoryDir)
                    .setForce(true)
                    .setDirectories(true)
                    .run();
        } catch (GitCommandException e) {
            throw new WrapperException("The working tree has unstaged changes", e);
        }
    }

    private void ensureIndexClean(File repositoryDir) {
        try {
            getGitBackend().diffIndex(repositoryDir, new GitRef(BranchName.head))
                    .setCached(true)
                    .setQuiet(true)
                    .setIgnoreSubmodules(true)
                    .run();
        } catch (GitCommandException e) {
            throw new WrapperException("The repository index has unstashed changes", e);
        }
    }

    private void assertGitRepository(File repositoryDir) {
        File gitDir = new File(repositoryDir, ".git");
        // A repository without a .git directory here fails through Log.require with
        // UncheckedKitException.
        Log.require(gitDir.isDirectory());
    }

    private GitExecutor getGitBackend() {
        return gitBackend;
    }
}
