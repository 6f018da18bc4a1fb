/*
 * Drives a DiffEditor and a RepositoryFetcher as one editor. Both are built from the same context
 * and connection factory. Begin runs the diff editor's beginImpl and then the fetcher's, and
 * finish finishes the diff editor and then the fetcher with the same option. Each public setter
 * forwards its value to exactly one of the two, so the target call, not the setter's own name,
 * tells which option is set.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

public class CombinedOperation extends BaseEditor {
	private final DiffEditor diffEditor;
	private final RepositoryFetcher fetchEditor;

	public CombinedOperation(GitSvnRepository context, RepositoryLocation url, BranchInfo pathData, Location connectionFactory, GitRepositoryWriter repositoryWriter, GitSvnSettings settings) {
		super(context);
		this.diffEditor = new DiffEditor(context, url, pathData, connectionFactory, settings);
		this.fetchEditor = new RepositoryFetcher(context, connectionFactory, repositoryWriter);
	}

	@Override
	public void finishImpl(CommitOption option) {
		// Order matters between the two children: the diff editor's finish completes before the
		// fetcher's starts, and an exception from it means the fetcher is never finished.
		diffEditor.finish(option);
		fetchEditor.finish(option);
	}

	@Override
	protected void beginImpl() {
		// Children are started through beginImpl directly, while finishImpl goes through their
		// public finish.
		diffEditor.beginImpl();
		fetchEditor.beginImpl();
	}

	public void setRevision(long number) {
		fetchEditor.setTargetRevision(number);
	}

	public void setFilter(RevisionMappingListener filter) {
		fetchEditor.setRevisionFilter(filter);
	}

	public void setRecursive(boolean recursive) {
		diffEditor.setCheckReachable(recursive);
	}

	public void setVerbose(boolean verbose) {
		diffEditor.setSkipExisting(verbose);
	}

	public void setDryRun(boolean dryRun) {
		fetchEditor.setGitSvnCompatibleParentSearching(dryRun);
	}

	public void setUrl(RepositoryLocation url) {
		diffEditor.setSourceUrl(url);
	}

	public void setMessage(String message) {
		diffEditor.setUuid(message);
	}

	public void setKeepLocal(boolean keepLocal) {
		diffEditor.setCreateIntermediate(keepLocal);
	}

	public void setSkipEmpty(boolean skipEmpty) {
		diffEditor.setCreateBranches(skipEmpty);
	}

	public void setAuthor(String author) {
		diffEditor.setTrunkPath(author);
	}

	public void setLimit(int limit) {
		diffEditor.setLogLimit(limit);
	}

	public void setDepth(int depth) {
		diffEditor.setBatchSize(depth);
	}

	/**
	 * The value goes to the fetch editor's setSendCopyFroms, not to the diff editor.
	 */
	public void setNoPrompt(boolean noPrompt) {
		fetchEditor.setSendCopyFroms(noPrompt);
	}

	/**
	 * The value is passed unchanged as the fetch editor's minimal (start) revision.
	 */
	public void setTimeout(long timeoutSeconds) {
		fetchEditor.setTargetMinimalRevision(timeoutSeconds);
	}

	public void setAllowEmpty(boolean allowEmpty) {
		fetchEditor.setUseLastModifiedRevision(allowEmpty);
	}

	public void setStrict(boolean strict) {
		fetchEditor.setCreateEmptyDirectories(strict);
	}

	public void setRebase(boolean rebase) {
		fetchEditor.setOptimizeMinimalRevisionFetch(rebase);
	}
}
