/*
 * Rebuilds svn submodules whose git repository has no HEAD or whose remote URL does not match the
 * record. perform runs a StatusLoader with status checking on and a SubmoduleReinitCallback, which
 * hands each matching entry to reinitSubmodule. That method reads the single remote and the
 * line-ending settings from the existing repository, renames its directory to a sibling ending in
 * "~", creates an empty repository in its place and fetches into it with RefFetchTask.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RepositoryConfig;

import java.io.File;
import java.util.Collection;

import lombok.SneakyThrows;

public class SubmoduleReinitTask extends AbstractSvnOperation {

	private String submoduleName;

	public SubmoduleReinitTask(GitContext repository) {
		super(repository);
		this.submoduleName = null;
	}
	
	@Override
	protected void perform(SyncListener listener) {
		final StatusLoader loader = new StatusLoader(repository);
		if (submoduleName != null) {
			// The stored value is given to the loader as a path filter, so it is matched against
			// each record's submodule path.
			loader.setSubmodulePath(submoduleName);
		}

		final RepositoryDetector repoLocation = repository.getRepoLocation();
		// Status checking must be on; otherwise every entry arrives as UNKNOWN and reinitSubmodule
		// throws.
		loader.setCheckStatus(true);
		loader.setListener(new SubmoduleReinitCallback(this, listener, repoLocation));
		loader.run(listener);
	}
	
	@Override
	protected void beforePerform() {
		Log.check(submoduleName == null);
	}
	
	public void setSubmoduleName(String submoduleName) {
		this.submoduleName = submoduleName;
	}

	@SneakyThrows
	void reinitSubmodule(final SubmoduleEntry statusEntry, final CommitInfo commitRecord, final SyncListener listener, final RepositoryDetector repoLocation, RefSpec newUrl) {
		Log.check(statusEntry);

		final SubmoduleStatus status = statusEntry.getStatus();
		// OK entries are left untouched and only URL_MISMATCH and NO_HEAD are rebuilt. Any other
		// status throws, which also stops the loader from reporting later entries.
		if (status == SubmoduleStatus.OK) {
			return;
		}

		if (status != SubmoduleStatus.URL_MISMATCH
		    && status != SubmoduleStatus.NO_HEAD) {
			throw new GitKitException2("Cannot re-initialize svn submodule \"" + commitRecord.getSubmoduleName() + "\": invalid status");
		}

		if (newUrl == null) {
			throw new GitKitException2("Cannot re-initialize svn submodule \"" + commitRecord.getSubmoduleName() + "\": cannot resolve its url " + commitRecord.getBaseUrl());
		}

		final File submoduleRoot = repoLocation.getSubmoduleDir(repository.getEolPolicy().roundTrip(commitRecord.getSubmodulePath()));
		// A missing directory only produces a warning, since there is nothing to move aside.
		if (submoduleRoot == null || !submoduleRoot.exists()) {
			Log.get().warn("Submodule for " + commitRecord.getSubmodulePath() + " does not yet exist.");
			return;
		}

		// Extracts registered Url
		final RefSpec registeredUrl;
		final GitSvnSettings svnMode;
		final boolean isAutocrlfEnabled;
		final GitContext submodule = GitContext.createFileRepository(submoduleRoot, null, repository.getSettings());
		try {
			final Collection<RepositoryConfig> remotes = submodule.getRemotes().getAll();
            // Exactly one remote is required, because its URL and parent URL are the basis for the
            // registered URL.
            if (!(remotes.size() == 1)) {
				throw new GitKitException2("Can't determine repository configuration for submodule " + commitRecord.getSubmoduleName() + ".");
			}

			RepositoryConfig defaultRemote = remotes.iterator().next();
			registeredUrl = RefSpec.relocate(defaultRemote.getUrl(), newUrl, defaultRemote.getParentUrl());
			// A null from RefSpec.relocate aborts this entry before anything on disk is touched.
			if (registeredUrl == null) {
				throw new GitKitException2("No match found between current URL and registered URL for submodule " + commitRecord.getSubmoduleName()
					+ ". Please get rid of the submodule manually, then re-initialize it.");
			}

			// These settings are read while the old repository is open, and it is closed before
			// the directory is renamed.
			svnMode = submodule.getLineEndingMode();
			isAutocrlfEnabled = submodule.isAutocrlfEnabled(submodule.getLineEndingMode());
		} finally {
			submodule.close();
		}

		// Example: a submodule at /work/ext/lib is moved to /work/ext/lib~, and a fresh empty
		// directory is then created at the original path.
		final File tempLocation = new File(submoduleRoot.getAbsolutePath() + "~");

		// move the existing submodule out of the way
		final boolean success = FileUtil.rename(submoduleRoot, tempLocation, 100);
		// A failed rename throws before anything new is created, which leaves the old submodule
		// where it was.
		if (!success) {
			throw new GitKitException2("Could not rename " + submoduleRoot + " to temporary file " + tempLocation);
		}

		FileUtil.createDirectory(submoduleRoot);

		// now we have the registered status, recreate the submodule with proper
		// configuration
		final GitContext updatedSubmodule = GitContext.createFileRepository(submoduleRoot, null, repository.getSettings());
		try {
			final RefFetchTask updateTask = new RefFetchTask(updatedSubmodule, registeredUrl, commitRecord.getBranchSpec(), commitRecord.getRemoteName(), svnMode);
			updateTask.setOverwrite(isAutocrlfEnabled);
			// newUrl is passed separately only when it differs from the registered URL.
			updateTask.setRepositoryUrl(registeredUrl.equals(newUrl) ? null : newUrl);
			updateTask.setSkipExisting(true); // no files yet
			updateTask.run(listener);
		} finally {
			updatedSubmodule.close();
		}
	}
}
