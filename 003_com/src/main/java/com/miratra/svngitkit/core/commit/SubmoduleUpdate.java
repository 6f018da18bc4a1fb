/*
 * Brings each svn submodule's repository up to the revision recorded for it in the parent. A
 * StatusLoader lists every submodule, entries are filtered by an optional name or path, and each
 * usable one is opened, checked against its remote's branch layout, fetched by a plain or
 * relocating fetch and, when recursive, moved by a RevisionUpdate. Failures are logged per
 * submodule and the first one is rethrown after all were tried. With nested updates on, the same
 * steps run inside each submodule, and isUpdated reports whether a RevisionUpdate ran anywhere in
 * the tree.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RepositoryConfig;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RemoteRegistry;
import com.miratra.svngitkit.core.internal.RepoContext;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.SvnUrl;
import lombok.SneakyThrows;

import java.io.File;
import java.util.List;

public class SubmoduleUpdate extends AbstractSvnOperation {
	private final Merger factory;
	private final boolean recursive;
	private final boolean useHead;
	private final RefMapper locator;
	/**
	 * Settings handed to SubmoduleFilter before the update; a null value skips that listing step.
	 */
	private GitSvnSettings listener;
	private FetchSpec options;
	private boolean nestedUpdate;
	private String targetPath;
	private String targetName;
	private boolean relocate;
	/**
	 * Set when a RevisionUpdate ran here or in a nested update.
	 */
	private boolean updated;
	/**
	 * init turns it on; when off, SWITCHED submodules are skipped.
	 */
	private boolean force;
	private RepoContext context;

	public SubmoduleUpdate(GitContext gitContext, Merger factory, RefMapper locator, boolean recursive, boolean useHead) {
		super(gitContext);
		this.factory = factory;
		this.locator = locator;
		this.recursive = recursive;
		this.useHead = useHead;
	}

	@Override
	protected void perform(SyncListener syncListener) {
		// The filtered listing runs first with the same selector; updateAll then loads the status
		// again on its own.
		if (hasListener()) {
			runFilteredListing(syncListener);
		}
		updateAll(syncListener);
	}

	@Override
	protected void beforePerform() {
		Log.assertNotNull(factory);
		Log.assertTrue(targetName==null || targetPath==null);
	}

	@Override
	protected void init() {
		// The default settings make hasListener true, so perform runs the listing unless the
		// listener is later set to null.
		setListener(GitSvnSettings.DEFAULT);
		setNestedUpdate(false);
		// Clearing the path also clears the name, so no selector is active and every submodule
		// matches.
		setTargetPath((String)null);
		setRelocate(false);
		options = FetchSpec.createDefault();
		setForce(true);
	}

	public void setNestedUpdate(boolean newNested) {
		nestedUpdate = newNested;
	}

	public void setTargetName(String newTargetName) {
		targetName = newTargetName;
		targetPath = null;
	}

	public void setTargetPath(String newTargetPath) {
		targetPath = newTargetPath;
		targetName = null;
	}

	public void setRelocate(boolean newRelocate) {
		relocate = newRelocate;
	}

	public void setListener(GitSvnSettings listener) {
		this.listener = listener;
	}

	public FetchSpec getOptions() {
		return options;
	}

	public void setOptions(FetchSpec options) {
		this.options = options;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	private boolean isForce() {
		return force;
	}

	private StatusLoader createLoader(SyncListener syncListener) {
		StatusLoader statusLoader = new StatusLoader(gitContext);
		statusLoader.setIncludeAll(true);
		statusLoader.run(syncListener);
		return statusLoader;
	}

	private List<SubmoduleEntry> loadEntries(SyncListener syncListener) {
		return createLoader(syncListener).getResult().getEntries();
	}

	// Updating

	@SneakyThrows
	private void updateAll(SyncListener syncListener) {
		List<SubmoduleEntry> entries = loadEntries(syncListener);
		// Holds only the first failure; later ones are logged, so one broken submodule does not
		// stop the others from being tried.
		GitKitException2 lastException = null;
		for (SubmoduleEntry entry : entries) {
			if (matchesFilter(entry)) {
				try {
					updateEntry(entry, syncListener);
				} catch (GitKitException2 e) {
					Log.get().error("Error while updating submodule at path \""+entry.getInfo().getPath()+"\"", e);
					if (lastException==null) {
						lastException = e;
					}
				}
			}
		}
		if (lastException!=null) {
			throw lastException;
		}
	}

	private void updateEntry(SubmoduleEntry entry, SyncListener syncListener) {
		CommitInfo submodule = entry.getInfo();
		String name = submodule.getName();
		// Only OK, SWITCHED and NO_HEAD submodules are touched; the other states are reported as
		// warnings and skipped without failing the run.
		switch (entry.getStatus()) {
			case NOT_INITIALIZED:
				Log.get().warn("Cannot update uninitialized svn submodule \"" + submodule.getName() + "\"");
				break;
			case UNKNOWN:
				Log.get().warn("Cannot update svn submodule \""+submodule.getName()+"\": cannot determine its status");
				break;
			case URL_MISMATCH:
				Log.get().warn("Cannot update svn submodule \""+submodule.getName()+"\": it is initialized with wrong URL");
				break;
			case OK:
			case SWITCHED:
			case NO_HEAD:
				updateWithInfo(entry, submodule, syncListener);
				break;
			default:
				Log.get().warn("Cannot update svn submodule \"" + name + "\": unsupported status " + entry.getStatus());
		}
	}

	private void updateWithInfo(SubmoduleEntry entry, CommitInfo submodule, SyncListener syncListener) {
		GitContext moduleContext = openWorkingCopy(submodule);
		try {
			applyUpdate(entry, submodule, moduleContext, syncListener);
		} finally {
			// The submodule repository is closed even when the update throws.
			moduleContext.close();
		}
	}

	@SneakyThrows
	private GitContext openWorkingCopy(CommitInfo submodule) {
		RepositoryDetector gitPaths = gitContext.getPaths();
		String path = submodule.getPath();
		// The recorded path goes through the EOL policy before becoming a file; a null file aborts
		// this submodule with an exception.
		File moduleRootPath = gitPaths.toFile(gitContext.getEolPolicy().roundTrip(path));
		if (moduleRootPath==null) {
			throw new GitKitException2("Attempting to access to " + path+", not updating such sumodule");
		}
		return gitContext.openSubmodule(moduleRootPath);
	}

	private void applyUpdate(SubmoduleEntry entry, CommitInfo submodule, GitContext moduleContext, SyncListener syncListener) {
		if (entry.getStatus()==SubmoduleStatus.SWITCHED) {
			if (!isForce()) {
				return;
			}
		}

		RemoteRegistry remotes = moduleContext.getRemotes();
		NamePrefix legacy = submodule.getPrefix();
		// The remote whose prefix the parent recorded supplies both the URL checked by
		// resolveBranch and the svn session.
		RepositoryConfig legacyRemote = remotes.get(legacy);
		// A null branch means the recorded URL could not be resolved or lies outside this remote,
		// so nothing is fetched.
		Branch branch = resolveBranch(submodule, legacyRemote);
		if (branch==null) {
			Log.get().warn("Cannot update svn submodule \""+submodule.getName()+"\": it is initialized for another url (you should delete it and init/update svn submodule again)");
			return;
		}
		SvnSession session = moduleContext.openSession(legacyRemote);

		// A recorded revision of -1 stands for HEAD and is replaced by the session's latest
		// revision.
		long revision = resolveRevision(submodule, session);

		dispatchUpdate(entry.getStatus(), submodule, moduleContext, syncListener, legacy, branch, revision);

		checkRemoteCommit(moduleContext, session, submodule, branch, revision);
		Log.get().info("Successfully updated svn submodule \""+submodule.getName()+"\" to "+submodule.getUrl()+(submodule.getRevision()==-1 ? " HEAD" : " r"+submodule.getRevision()));


		if (nestedUpdate) {
			updateNested(moduleContext, syncListener);
		}
	}

	private void updateNested(GitContext moduleContext, SyncListener syncListener) {
		// The child shares factory, locator, flags and listener but works on the submodule's
		// repository; its updated flag is merged into this one.
		SubmoduleUpdate nested = new SubmoduleUpdate(moduleContext, factory, locator, recursive, useHead);
		nested.listener = listener;
		nested.setNestedUpdate(true);
		nested.run(syncListener);
		updated |= nested.updated;
	}

	private long resolveRevision(CommitInfo submodule, SvnSession session) {
		long revision = submodule.getRevision();
		if (revision == -1) {
			revision = session.getLatestRevision();
		}
		return revision;
	}

	private void checkRemoteCommit(GitContext moduleContext, SvnSession session, CommitInfo submodule, Branch branch, long revision) {
		RefHistory commitHistory = session.getHistory(branch.toRefSpec());
		// A negative revision has no commit to compare with, so HEAD then counts as changed; a
		// missing HEAD counts as changed too.
		CommitId commitAtPin = revision >= 0 ? commitHistory.getCommit(revision) : null;
		CommitId headCommit = moduleContext.resolve(RefName.HEAD_NAME);
		boolean hasLocalChanges = headCommit==null || !headCommit.equals(commitAtPin);
		// Only recursive updates move the submodule; otherwise a differing HEAD is left alone.
		if (recursive && hasLocalChanges) {
			queueHook(moduleContext, submodule, branch);
		}
	}

	private void queueHook(GitContext moduleContext, CommitInfo submodule, Branch branch) {
		RevisionUpdate hook = new RevisionUpdate(moduleContext, factory);
		hook.setForce(true);
		// The target uses the recorded revision, which may be -1, rather than the one resolved
		// from the session.
		hook.setTarget(branch, submodule.getRevision());
		hook.run(SyncListener.NONE);
		updated = true;
	}

	private void dispatchUpdate(SubmoduleStatus status, CommitInfo submodule, GitContext moduleContext, SyncListener syncListener, NamePrefix legacy, Branch branch, long revision) {
		// Pinned, already fetched submodules and detached repositories are left alone
		boolean upToDate = !useHead && status==SubmoduleStatus.OK && submodule.getRevision()>=0 || moduleContext.isDetached();
		// Example: with useHead off, an OK submodule recorded at r42 is skipped while one recorded
		// at -1 is fetched; with useHead on, only a detached repository is skipped.
		if (upToDate) {
			return;
		}

		boolean noHead = status == SubmoduleStatus.NO_HEAD;
		boolean mappedBranch = !moduleContext.isPrefixDetached(legacy);

		// The relocating fetch is used only when requested, when the submodule has no HEAD and its
		// prefix is not detached; every other case fetches plainly.
		if (relocate && noHead && mappedBranch) {
			updateRelocated(moduleContext, legacy, branch, submodule.getRevision(), revision, syncListener);
		} else {
			updatePlain(moduleContext, legacy, revision, syncListener);
		}
	}

	private void updateRelocated(GitContext moduleContext, NamePrefix legacy, Branch branch, long headRevision, long revision, SyncListener syncListener) {
		DetachedFetchTask task = new DetachedFetchTask(moduleContext, legacy, branch, headRevision, false, true, true, factory);
		// The end revision set below is -1 under useHead, the value this class reads as HEAD, and
		// otherwise the resolved revision.
		FetchSpec taskOptions = options.copy();
		task.setOptions(taskOptions);
		// The task gets its own copy of the options, so this end revision does not reach later
		// fetches that use the shared options.
		taskOptions.getRange().setEnd(useHead ? -1 : revision);
		task.run(syncListener);
	}

	private void updatePlain(GitContext moduleContext, NamePrefix legacy, long revision, SyncListener syncListener) {
		FetchOperation task = new FetchOperation(moduleContext, legacy, factory);
		// Unlike the relocating fetch, this task is given the operation's own options object.
		task.setOptions(options);
		boolean detached = moduleContext.isPrefixDetached(legacy);
		// A detached prefix fetches exactly one revision, with start and end equal; otherwise the
		// start is -1 under useHead or the resolved revision.
		if (detached) {
			task.setStartRevision(revision);
			task.setEndRevision(revision);
		} else {
			task.setStartRevision(useHead ? -1 : revision);
		}
		task.run(syncListener);
	}

	// Utils

	private Branch resolveBranch(CommitInfo submodule, RepositoryConfig legacyRemote) {
		SvnUrl submoduleUrl = submodule.getSvnUrl();
		RefSpec legacyUrl = legacyRemote.getUrl();
		RefSpec resolvedUrl;
		try {
			// The recorded URL is resolved against the parent repository and the submodule's
			// relative path before its layout path is appended.
			resolvedUrl = submoduleUrl.resolve(getContext(), submodule.getRelativePath());
		} catch (PatternException e) {
			// an unresolvable URL is treated like a mismatch
			return null;
		}
		RefSpec legacyPath = resolvedUrl.append(submodule.getLayout().getPath(), false);
		Log.assertNotNull(legacyUrl);
		Log.assertNotNull(legacyPath);
		// The submodule's location must lie inside the remote's URL; the part below it is then
		// looked up in the remote's branch layout.
		if (!RefSpec.isWithinPath(legacyPath, legacyUrl)) {
			return null;
		}
		String submoduleBranch = RefSpec.relativePath(legacyUrl, legacyPath);
		return legacyRemote.getBranchSpec().getBranch(submoduleBranch);
	}

	private RepoContext getContext() {
		if (context==null) {
			context = new RepoContext(gitContext, true);
		}
		return context;
	}

	private void runFilteredListing(SyncListener syncListener) {
		SubmoduleFilter loader = new SubmoduleFilter(gitContext, listener, locator);
		// Only a selector that is set is passed on; with neither set the filter receives none.
		if (targetName!=null) {
			loader.setTargetName(targetName);
		}
		if (targetPath!=null) {
			loader.setTargetPath(targetPath);
		}
		loader.run(syncListener);
	}

	private boolean matchesFilter(SubmoduleEntry entry) {
		CommitInfo submodule = entry.getInfo();
		// Name is checked before path, and with no selector every entry matches.
		if (targetName != null) {
			String names = submodule.getName();
			return targetName.equals(names);
		}
		if (targetPath != null) {
			String paths = submodule.getPath();
			return targetPath.equals(paths);
		}
		if (targetName==null && targetPath==null) {
			return true;
		}
		return false;
	}

	private boolean hasListener() {
		return listener!=null;
	}

}
