/*
 * Initializes svn submodules that have no git repository yet. perform runs a StatusLoader with
 * status checking on and a SubmoduleInitCallback, so each matching record comes back to
 * initSubmodule. That method acts only on NOT_INITIALIZED entries: it creates the submodule
 * directory, maps the registered layout through the RefMapper, creates a git repository there and
 * fetches into it with RefFetchTask. The name and path filters are forwarded to the loader, and
 * the force flag becomes the fetch task's overwrite setting.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.CommitInfo;

import java.io.File;

import lombok.SneakyThrows;

public class SubmoduleFilter extends AbstractSvnOperation {

	/**
	 * Maps each record's registered layout, keyed by submodule path, before the fetch.
	 */
	private final RefMapper options;
	private String submodulePathOverride;
	private String submoduleName;
	private final GitSvnSettings attributes;
	/**
	 * Defaults to false and is passed to RefFetchTask.setOverwrite.
	 */
	private boolean force;
	
	public SubmoduleFilter(GitContext context, GitSvnSettings attributes, RefMapper options) {
		super(context);
		
		this.options = options;
		this.submodulePathOverride = null;
		this.submoduleName = null;
		this.attributes = attributes;
	}
	
	@Override
	protected void perform(SyncListener listener) {
		final StatusLoader loader = new StatusLoader(repository);
		// The setters keep at most one of these two filters set, so the loader receives a single
		// filter.
		if (submodulePathOverride != null) {
			loader.setSubmodulePath(submodulePathOverride);
		}
		if (submoduleName != null) {
			loader.setSubmoduleName(submoduleName);
		}

		final RepositoryDetector repoLocation = repository.getRepoLocation();
		// Required, because without it every entry would be UNKNOWN and initSubmodule would skip
		// all of them.
		loader.setCheckStatus(true);
		loader.setListener(new SubmoduleInitCallback(this, listener, repoLocation));
		// initSubmodule is called from the loader's perform for each matching entry.
		loader.run(listener);
	}
	
	@Override
	protected void beforePerform() {
		Log.check(submodulePathOverride == null || submoduleName == null);
	}

	public void setSubmodulePath(String submoduleName) {
		submodulePathOverride = submoduleName;
		this.submoduleName = null;
	}

    public void setSubmoduleName(String submoduleName) {
        this.submoduleName = submoduleName;
        this.submodulePathOverride = null;
    }

	/**
	 * These two methods delegate to the setters above.
	 */
	public void setTargetName(String submoduleName) {
		setSubmoduleName(submoduleName);
	}

	public void setTargetPath(String submodulePath) {
		setSubmodulePath(submodulePath);
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	@SneakyThrows
	void initSubmodule(final SubmoduleEntry statusEntry, final CommitInfo commitRecord, final SyncListener listener, final RepositoryDetector repoLocation, RefSpec submoduleUrl) {
		Log.check(statusEntry);

		// UNKNOWN entries are skipped with a warning, and every other status except
		// NOT_INITIALIZED is skipped silently.
		if (statusEntry.getStatus() == SubmoduleStatus.UNKNOWN) {
			Log.get().warn("Cannot initialize svn submodule \"" + commitRecord.getSubmoduleName() + "\" with unknown status");
			return;
		}
		
		if (statusEntry.getStatus() != SubmoduleStatus.NOT_INITIALIZED) {
			// Skip already initialized.
			return;
		}
		
		if (submoduleUrl == null) {
			Log.get().warn("Cannot initialize svn submodule \"" + commitRecord.getSubmoduleName() + "\": cannot resolve its url " + commitRecord.getBaseUrl());
			return;
		}

		// A null directory means the record's path could not be mapped under the work tree, and
		// the entry is skipped with a warning.
		final File submoduleRoot = repoLocation.getSubmoduleDir(repository.getEolPolicy().roundTrip(commitRecord.getSubmodulePath()));
		if (submoduleRoot == null) {
			Log.get().warn(String.format("Attepting to access to path %s, not initializing such a submodule", commitRecord.getSubmodulePath()));
			return;
		}

		// An existing directory is reused, and the fetch below is told to skip existing files.
		if (!submoduleRoot.exists()) {
			FileUtil.createDirectory(submoduleRoot);
		}

		final LayoutRef registeredLayout = new LayoutRef(submoduleUrl, commitRecord.getBranchSpec(), submoduleUrl);
		// The result of the mapper for this path, not the registered layout, decides the URL and
		// session used for the fetch.
		final LayoutRef actualLayout = options.mapLayout(commitRecord.getSubmodulePath(), registeredLayout);

		RefSpec actualSubmoduleUrl = RefSpec.relocate(actualLayout.getUrl(), actualLayout.getRepository().getRootUrl(), submoduleUrl);
		// A null from RefSpec.relocate aborts this entry with GitKitException2, which
		// @SneakyThrows lets escape through the listener.
		if (actualSubmoduleUrl == null) {
			throw new GitKitException2("Cannot initialize svn submodule to url " + actualLayout.getRepository().getRootUrl() + ": it contradicts the registered url " + actualSubmoduleUrl);
		}
		// No separate repository URL is passed when the submodule URL equals the mapped root URL.
		final RefSpec actualRepositoryUrl = actualLayout.getRepository().getRootUrl().equals(actualSubmoduleUrl)
		    ? null
		        : actualSubmoduleUrl;

		// Closed in the finally block whether or not the fetch succeeds.
		final GitContext submodule = GitContext.createFileRepository(submoduleRoot, null, repository.getSettings());
		try {
			final RefFetchTask updateTask = new RefFetchTask(submodule, actualLayout.getRepository().getRootUrl(), actualLayout.getSession(), commitRecord.getRemoteName(), attributes);
			updateTask.setRepositoryUrl(actualRepositoryUrl);
			updateTask.setSkipExisting(true);
			updateTask.setOverwrite(force);
			updateTask.run(listener);
		} finally {
			submodule.close();
		}
	}
}
