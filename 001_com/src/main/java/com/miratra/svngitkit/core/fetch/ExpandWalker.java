/*
 * Updates the svn submodules of one repository and, optionally, of their nested submodules.
 * finishImpl may first run a SubmoduleInitializer restricted to the selected name or path. It then
 * loads every submodule's status and picks the entries that match the selector. For each picked
 * entry whose status allows it, the walker opens the entry's working copy, resolves its branch
 * binding and target revision, then fetches or switches and may record a sync commit. A failure in
 * one submodule is logged and does not stop the loop. With recursive set, a new walker with the
 * same settings and the same SyncOptions object runs inside each updated submodule.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryInfo;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.SubmoduleUrl;
import com.miratra.svngitkit.core.internal.SubmoduleLayout;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpandWalker extends BaseEditor {

	@NotNull
	private final Scope target;
	@NotNull
	private final GitRepositoryWriter source;
	/**
	 * When true, a submodule whose HEAD differs from the commit at the resolved revision is synced
	 * through a Syncer, and changed is set.
	 */
	private final boolean recordChange;
	/**
	 * Forces a fetch even for OK submodules pinned to a revision. It also makes fresh checkouts
	 * and switches target -1, that is HEAD.
	 */
	private final boolean useHead;

	private GitSvnSettings filter;
	private SyncOptions state;
	private boolean recursive;
	private String url;
	private String path;
	private boolean relocate;
	private boolean allowSwitched;

	/**
	 * Set by commitRelocation, and ORed in from nested walkers, so it reports a sync made at any
	 * depth.
	 */
	private boolean changed;
	private SubmoduleLayout submoduleLayout;

	public ExpandWalker(@NotNull GitSvnRepository gitSvnRepository, @NotNull GitRepositoryWriter source, @NotNull Scope target, boolean recordChange, boolean useHead) {

		super(gitSvnRepository);

		this.source = source;
		this.target = target;
		this.recordChange = recordChange;
		this.useHead = useHead;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Selects entries by name in matchesFilter. It clears url because beginImpl rejects having
	 * both selectors set.
	 */
	public void setPath(String path) {
		this.path = path;
		this.url = null;
	}

	/**
	 * Selects entries by their path in matchesFilter, and clears path for the same reason that
	 * setPath clears url.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.path = null;
	}

	public void setRelocate(boolean relocate) {
		this.relocate = relocate;
	}

	public void setFilter(final GitSvnSettings filter) {
		this.filter = filter;
	}

	@NotNull
	public SyncOptions getState() {
		return state;
	}

	public void setState(SyncOptions state) {
		this.state = state;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setAllowSwitched(boolean allowSwitched) {
		this.allowSwitched = allowSwitched;
	}

	private boolean isAllowSwitched() {
		return allowSwitched;
	}

	@Override
	protected void init()  {
		setFilter(GitSvnSettings.DEFAULT);
		setRecursive(false);
		// Through setUrl this clears both selectors, so by default every submodule matches.
		setUrl((String) null);
		setRelocate(false);
		this.state = SyncOptions.createDefault();
		setAllowSwitched(true);
	}

	@Override
	protected void beginImpl()  {
		Log.requireNonNull(source);
		// Precondition: at most one selector may be set.
		Log.require(path == null || url == null);
	}

	@Override
	protected void finishImpl(@NotNull CommitOption option)  {
		// The initializer runs first, so the status load in updateAll happens after it has
		// finished.
		if (hasFilter()) {
			updateFiltered(option);
		}
		updateAll(option);
	}

	@NotNull
	private SubmoduleStatusLoader createOperation(@NotNull CommitOption option)  {
		// Status checking is turned on so that each entry carries a SubmoduleState. Calling finish
		// runs the load before the loader is returned.
		final SubmoduleStatusLoader submoduleStatusLoader = new SubmoduleStatusLoader(context);
		submoduleStatusLoader.setCheckStatus(true);
		submoduleStatusLoader.finish(option);
		return submoduleStatusLoader;
	}

	@NotNull
	private List<SubmoduleEntry> getStatuses(@NotNull CommitOption option)  {
		final SubmoduleStatusLoader status = createOperation(option);
		return status.getResult().getEntries();
	}

	private void updateAll(@NotNull CommitOption option)  {
		final List<SubmoduleEntry> entries = getStatuses(option);
		GitKitException2 error = null;
		// The loop keeps going after a failure, and only the first exception is rethrown. For
		// example, if the 2nd and 3rd of three entries fail, both are logged and the 2nd entry's
		// exception is thrown after all three have been tried.
		for (SubmoduleEntry entry : entries) {
			if (matchesFilter(entry)) {
				try  {
					updateOne(entry, option);
				} catch (GitKitException2 e)  {
					Log.getLogger().error("Error while updating submodule at path " + "\"" + entry.getEntry().getPath() + "\"", e);
					if (error == null) {
						error = e;
					}
				}
			}
		}

		if (error != null) {
			throw error;
		}
	}

	private void updateOne(@NotNull SubmoduleEntry entry, @NotNull CommitOption option)  {

		final RepositoryInfo entryInfo = entry.getEntry();
		final String name = entryInfo.getName();

		// Only NO_HEAD, OK and SWITCHED lead to an update. Every other status is logged as a
		// warning and skipped without raising an error.
		switch (entry.getStatus()) {
			case UNKNOWN:
				Log.getLogger().warn("Cannot update svn submodule \"" + entryInfo.getName() + "\": cannot determine its status");
				break;
			case NOT_INITIALIZED:
				Log.getLogger().warn("Cannot update uninitialized svn submodule \"" + entryInfo.getName() + "\"");
				break;
			case URL_MISMATCH:
				Log.getLogger().warn("Cannot update svn submodule \"" + entryInfo.getName() + "\": it is initialized with wrong URL");
				break;
			case NO_HEAD:
			case OK:
			case SWITCHED:
				updateEntry(entry, entryInfo, option);
				break;
			default:
				Log.getLogger().warn("Cannot update svn submodule \"" + name + "\": unsupported status " + entry.getStatus());
				break;
		}
	}

	private void updateEntry(@NotNull SubmoduleEntry entry, @NotNull RepositoryInfo entryInfo, @NotNull CommitOption option)  {
		// The repository is closed in the finally block even when performUpdate throws.
		final GitSvnRepository workingCopy = openWorkingCopy(entryInfo);

		try  {
			performUpdate(entry, entryInfo, workingCopy, option);
		} finally  {
			workingCopy.close();
		}
	}

	@NotNull
	private GitSvnRepository openWorkingCopy(@NotNull RepositoryInfo entryInfo)  {
		final RepositoryDetector detector = context.getLayout();
		String path = entryInfo.getPath();
		// A null work tree makes this throw GitKitException2, which updateAll catches, logs and
		// counts as that entry's error.
		File workTree = detector.getWorkTreeFile(context.getCommitHandlerOrNull().resolveSubmodulePath(path));

		if (workTree == null) {
			throw new GitKitException2("Attempting to access to " + path + ", not updating such sumodule");
		}

		return context.openSubmoduleRepository(workTree);
	}

	private void performUpdate(@NotNull SubmoduleEntry entry, @NotNull RepositoryInfo entryInfo, @NotNull GitSvnRepository artifactRepository, @NotNull CommitOption option)  {
		// A SWITCHED submodule is skipped silently when switching is not allowed, and nothing is
		// logged.
		if (entry.getStatus() == SubmoduleState.SWITCHED && !isAllowSwitched()) {
			return;
		}

		final RemoteConfig remoteConfig = artifactRepository.getRemoteConfig();
		final Location location = entryInfo.getLocation();
		final RemoteInfo remoteInfo = remoteConfig.getRemote(location);
		final BranchBinding mapping = resolveRelocation(entryInfo, remoteInfo);

		// resolveRelocation returns null when the URL cannot be resolved, lies outside the
		// remote's URL, or has no matching binding.
		if (mapping == null) {
			Log.getLogger().warn("Cannot update svn submodule " + "\"" + entryInfo.getName() + "\":"
					+ " it is initialized for another url"
					+ " (you should delete it and init/update svn submodule again)");
			return;
		}

		final FetchState fetchState = artifactRepository.getFetchState(remoteInfo);
		// An entry revision of -1 means HEAD and is replaced with the fetch state's head revision.
		final long revision = resolveRevision(entryInfo, fetchState);
		dispatchUpdate(entry.getStatus(), entryInfo, artifactRepository, option, location, mapping, revision);

		// This runs after dispatchUpdate, so the HEAD it compares against is the one left by the
		// fetch.
		maybeRecordChange(artifactRepository, fetchState, entryInfo, mapping, revision);

		// The log line uses the entry's configured revision and not the resolved one, so an entry
		// tracking HEAD is logged as " HEAD".
		Log.getLogger().info("Successfully updated svn submodule " + "\"" + entryInfo.getName() + "\""
				+ " to " + entryInfo.getUrl()
				+ (entryInfo.getRevision() == -1 ? " HEAD"
				: " r" + entryInfo.getRevision()));

		if (recursive) {
			updateNested(artifactRepository, option);
		}
	}

	private void updateNested(@NotNull GitSvnRepository artifactRepository, @NotNull CommitOption option)  {
		final ExpandWalker expandWalker = new ExpandWalker(artifactRepository, source, target, recordChange, useHead);
		// Only the settings are copied. The path and url selectors are not passed on, so the
		// nested walker matches all of its own submodules.
		expandWalker.filter = this.filter;
		expandWalker.setRecursive(true);
		expandWalker.setAllowSwitched(allowSwitched);
		expandWalker.setRelocate(relocate);
		expandWalker.setState(state);
		expandWalker.finish(option);
		// ORing keeps a change made by the nested walker visible from this walker.
		changed |= expandWalker.changed;
	}

	private long resolveRevision(@NotNull RepositoryInfo entryInfo, @NotNull FetchState fetchState) {
		long revision = entryInfo.getRevision();
		// Example: revision -1 and a head revision of 120 resolve to 120, while a pinned revision
		// of 42 stays 42.
		if (revision == -1) {
			revision = fetchState.getHeadRevision();
		}
		return revision;
	}

	private void maybeRecordChange(@NotNull GitSvnRepository artifactRepository, @NotNull FetchState fetchState, @NotNull RepositoryInfo entryInfo, @NotNull BranchBinding mapping, long revision)  {
		final CommitRange commitRange = fetchState.getCommitRange(mapping.getGitReference());
		// A negative revision gives a null commitId. Since equals(null) is false, headDiffers is
		// then true whenever HEAD resolves.
		final CommitId commitId = revision >= 0
				? commitRange.getRevisionAt(revision)
				: null;
		final CommitId completed = artifactRepository.findCommitForRef(Ref2.head);
		// Example: if HEAD is commit X and the range maps the revision to commit Y, headDiffers is
		// true. If both are X, nothing is recorded.
		final boolean headDiffers = completed == null || !completed.equals(commitId);

		if (recordChange && headDiffers) {
			commitRelocation(artifactRepository, entryInfo, mapping);
		}
	}

	private void commitRelocation(@NotNull GitSvnRepository artifactRepository, @NotNull RepositoryInfo entryInfo, @NotNull BranchBinding mapping)  {
		final Syncer syncer = new Syncer(artifactRepository, source);
		syncer.setFetchHead(true);
		// This passes the entry's configured revision, which may be -1, rather than the resolved
		// revision.
		syncer.resolveRevision(mapping, entryInfo.getRevision());
		syncer.finish(CommitOption.NOOP);
		changed = true;
	}

	private void dispatchUpdate(@NotNull SubmoduleState submoduleState, @NotNull RepositoryInfo entryInfo, @NotNull GitSvnRepository artifactRepository, @NotNull CommitOption option, @NotNull Location location, @NotNull BranchBinding mapping, long targetRev)  {
		// A fetch happens only when useHead is set, the status is not OK, or the entry tracks
		// HEAD, and also only when no svn remote is configured. Example: status OK, revision 42
		// and useHead false fetch nothing.
		if ((useHead || submoduleState != SubmoduleState.OK || entryInfo.getRevision() < 0) && !artifactRepository.hasSvnRemoteConfigured()) {
			final boolean noHead = submoduleState == SubmoduleState.NO_HEAD;

			// A switch runs only for a relocate request on a NO_HEAD submodule whose repository
			// lacks the location. All other cases take the checkout path.
			if (relocate && noHead && !artifactRepository.hasLocation(location)) {
				runSwitch(artifactRepository, location, mapping, entryInfo.getRevision(), targetRev, option);
			} else {
				runCheckout(artifactRepository, location, targetRev, option);
			}
		}
	}

	private void runSwitch(@NotNull GitSvnRepository artifactRepository, @NotNull Location location, @NotNull BranchBinding mapping, long fromRevision, long toRevision, @NotNull CommitOption option)  {
		final DetachedFetchTask detachedFetchTask = new DetachedFetchTask(artifactRepository, location, mapping, fromRevision, false, true, true, source);
		detachedFetchTask.setOptions(state);
		// This writes to the shared SyncOptions settings, which later fetches in this walker and
		// in nested walkers also read.
		state.getSettings().setTargetRevision(useHead ? -1 : toRevision);
		detachedFetchTask.finish(option);
	}

	private void runCheckout(@NotNull GitSvnRepository artifactRepository, @NotNull Location location, long targetRev, @NotNull CommitOption option)  {
		final RepositoryFetcher repositoryFetcher = new RepositoryFetcher(artifactRepository, location, source);
		repositoryFetcher.setState(state);

		// A known location is fetched exactly to targetRev, which is also the minimum. A new
		// location goes to HEAD (-1) when useHead is set.
		if (artifactRepository.hasLocation(location)) {
			repositoryFetcher.setTargetRevision(targetRev);
			repositoryFetcher.setTargetMinimalRevision(targetRev);
		} else {
			repositoryFetcher.setTargetRevision(useHead ? -1 : targetRev);
		}

		repositoryFetcher.finish(option);
	}

	private boolean matchesFilter(SubmoduleEntry entry) {
		final RepositoryInfo info = entry.getEntry();
		// With neither selector set, every entry matches.
		if (path == null && url == null) {
			return true;
		}

		if (path != null) {
			// path is compared with the entry's name, and url with the entry's path.
			return path.equals(info.getName());
		}
		if (url != null) {
			return url.equals(info.getPath());
		}

		return false;
	}

	private boolean hasFilter() {
		return filter != null;
	}

	private void updateFiltered(@NotNull CommitOption option)  {
		// The initializer receives the same name or path restriction as the status filter.
		final SubmoduleInitializer operation = new SubmoduleInitializer(context, filter, target);
		if (path != null) {
			operation.setName(path);
		}
		if (url != null) {
			operation.setPath(url);
		}

		operation.finish(option);
	}

	@Nullable
	private BranchBinding resolveRelocation(@NotNull RepositoryInfo entryInfo, @NotNull RemoteInfo remoteInfo)  {
		final SubmoduleUrl submoduleUrl = entryInfo.getUrl();
		final RepositoryLocation repoUrl = remoteInfo.getUrl();
		final RepositoryLocation fullProxyUrl;

		try  {
			// A PatternException while resolving turns into null, which makes performUpdate warn
			// and skip the entry.
			fullProxyUrl = submoduleUrl.resolveUrl(getContext(), entryInfo.getRelativePath());
		} catch (PatternException e)  {
			return null;
		}

		final RepositoryLocation proxyUrlWithPath = fullProxyUrl.appendPathWithFlag(
				entryInfo.getBinding().getPath(), false);
		Log.requireNonNull(repoUrl);
		Log.requireNonNull(proxyUrlWithPath);

		// A URL outside the remote's repository URL has no binding, so the result is null.
		if (!PathUtils.isWithinPath(repoUrl, proxyUrlWithPath)) {
			return null;
		}

		// The path relative to the remote URL is the key looked up in the remote's branch mapping.
		// The lookup itself may also return null.
		final String submodulePath = PathUtils.relativePath(repoUrl, proxyUrlWithPath);
		return remoteInfo.getMapping().findBinding(submodulePath);

	}

	@NotNull
	private SubmoduleLayout getContext()  {
		// Created lazily once per walker and reused for every entry. A nested walker builds its
		// own.
		if (submoduleLayout == null) {
			submoduleLayout = new SubmoduleLayout(context, true);
		}
		return submoduleLayout;
	}
}
