/*
 * Checks submodule status through a SubmoduleStatusLoader with status checking enabled, whose
 * listener throws for any submodule whose state is not OK. Only then does it call the writer's
 * deleteBranch, passing the commit message as the branch argument.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryInfo;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SubmoduleCommitOperation extends BaseEditor {
	private final GitRepositoryWriter delegate;
	private String commitMessage;

	public SubmoduleCommitOperation(GitSvnRepository context, GitRepositoryWriter delegate) {
		super(context);
		this.delegate = delegate;
	}

	@Override
	protected void finishImpl(CommitOption option) {
		// configureCommit runs outside the try, so a submodule failure propagates unchanged, while
		// any exception from deleteBranch is wrapped by fromIOException.
		configureCommit();
		try {
			delegate.deleteBranch(context, commitMessage);
		}
		catch (Exception e) {
			throw GitKitException2.fromIOException(e);
		}
	}

	@Override
	protected void beginImpl() {
		Log.checkNotNull(delegate);
		Log.checkNotNull(commitMessage);
	}

	public void setCommitMessage(String message) {
		this.commitMessage = message;
	}

	@Override
	protected void init() {
		// Gives the message a non-null default, so the check in beginImpl passes unless null is
		// set later.
		setCommitMessage("");
	}

	private void configureCommit() {
		SubmoduleStatusLoader submoduleStatusLoader = new SubmoduleStatusLoader(context);
		submoduleStatusLoader.setCheckStatus(true);
		submoduleStatusLoader.setListener(new CommitListener() {
			@Override
			public void onSubmodule(@NotNull SubmoduleEntry module, @NotNull RepositoryInfo repositoryData, RepositoryLocation location) {
				Log.checkNotNull(module);
				if (!isStatusOk(module)) {
					throw new GitKitException2("svn submodule \"" + repositoryData.getPath() + "\" at " + repositoryData.getUrl() + " needs update, cannot perform commit");
				}
			}
		});
		submoduleStatusLoader.finish(CommitOption.DEFAULT);
	}

	private boolean isStatusOk(SubmoduleEntry submodule) {
		return submodule.getStatus() == SubmoduleState.OK;
	}
}
