/*
 * Adapts a GitSvnRepositoryOperations object to the GitRepositoryWriter interface. The queries
 * (accepts, the file system, and the mode and symlink checks) pass straight through, and isEnabled
 * is always true. Each method that changes the repository calls context.reloadCaches(), hands the
 * delegate the repository directory from the context's layout, then calls
 * context.reopenRepository(). end is the only one that skips this bracket and just asks the
 * delegate to remove the directory.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingHandler implements GitRepositoryWriter {
	private final GitSvnRepositoryOperations delegate;

	public DelegatingHandler(GitSvnRepositoryOperations delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean accepts(GitSvnRepository context, String branch, String acceptedPath, boolean loadHistory) {
		return delegate.accepts(context, branch, acceptedPath, loadHistory);
	}

	@Override
	public FS getFileSystem() {
		return delegate.getFs();
	}

	@Override
	public boolean isFileModeSupported(File workDir) {
		return delegate.acceptsDirectory(workDir);
	}

	@Override
	public boolean isSymlinksSupported(File workDir) {
		return delegate.acceptsRepositoryDirectory(workDir);
	}

	@Override
	public void begin(GitSvnRepository context) {
		context.reloadCaches();
		delegate.resetWorkingCopy(context.getLayout().getRepositoryDir());
		context.reopenRepository();
	}

	@Override
	public void applyChanges(GitSvnRepository context, GitRef targetRef, CommitId basicCommitId, CommitId originalCommitId) throws SyncException {
		context.reloadCaches();
		delegate.importRevision(context.getLayout().getRepositoryDir(), targetRef, basicCommitId, originalCommitId);
		context.reopenRepository();
	}

	@Override
	public void commitTree(GitSvnRepository context, @NotNull GitRef ref, boolean returnBackToMaster) {
		// Both ids are read before reloadCaches runs. The ref's own id is used when it carries
		// one; otherwise its name is resolved through the context.
		final CommitId refCommitId = ref.hasCommitId() ? ref.getCommitId() : context.resolveCommitId(ref.getName());
		final CommitId headCommitId = context.findCommitId(Ref2.head);
		context.reloadCaches();
		// If the ref points at the HEAD commit, the branch is updated in place; otherwise the
		// delegate checks the ref out. For example, ref and HEAD both at c1 take updateBranch,
		// while ref at c2 takes checkoutInto. A null HEAD id never compares equal, so it also
		// takes checkoutInto.
		if (refCommitId.equals(headCommitId)) {
			delegate.updateBranch(context.getLayout().getRepositoryDir(), ref, returnBackToMaster);
		}
		else {
			delegate.checkoutInto(context.getLayout().getRepositoryDir(), ref, returnBackToMaster);
		}

		context.reopenRepository();
	}

	@Override
	public void end(GitSvnRepository context) {
		delegate.removeRepository(context.getLayout().getRepositoryDir());
	}

	@Override
	public void deleteBranch(GitSvnRepository context, String targetBranchName) {
		context.reloadCaches();
		delegate.writeConfig(context.getLayout().getRepositoryDir(), targetBranchName);
		context.reopenRepository();
	}

	@Override
	public void copyBranch(GitSvnRepository context, GitSvnRepository another) {
		context.reloadCaches();
		// Both repositories are reloaded and later reopened because mergeRefs works on both
		// directories, using the refs listed from the context.
		another.reloadCaches();

		final File gitFile = another.getLayout().getGitFile();
		final File filterFile = another.getLayout().getFilterFile();

		// keep these files as they were before the merge
		final byte[] gitConfig = readFileContent(gitFile);
		final byte[] filterConfig = readFileContent(filterFile);

		delegate.mergeRefs(context.getLayout().getRepositoryDir(), another.getLayout().getRepositoryDir(), context.listRefs());

		// Restoring only touches a file that exists after the merge. One that was present before
		// gets its old bytes back, one that was absent before is deleted, and one the merge
		// removed stays removed.
		writeFileContent(gitFile, gitConfig);
		writeFileContent(filterFile, filterConfig);

		context.reopenRepository();
		another.reopenRepository();
	}

	@Override
	public void setFlags(GitSvnRepository context, boolean clearNotes, boolean fillFilter) {
		context.reloadCaches();
		delegate.setOptions(context.getLayout().getRepositoryDir(), clearNotes, fillFilter);
		context.reopenRepository();
	}

	@Override
	public void merge(GitSvnRepository context, List<CommitId> ignoredCommitIds) throws SyncException {
		context.reloadCaches();
		delegate.recordCommits(context.getLayout().getRepositoryDir(), ignoredCommitIds);
		context.reopenRepository();
	}

	private void writeFileContent(File file, byte[] content) {
		if (file.isFile()) {
			if (content == null) {
				FileUtil.delete(file);
			}
			else {
				FileUtil.write(file, content);
			}
		}
	}

	@Nullable
	private byte[] readFileContent(File file) {
		return file.isFile()
				? FileUtil.read(file)
				: null;
	}
}
