/*
 * Rewrites the submodules file, either appending one new submodule or changing the entries that
 * match a target name or path. It runs a StatusLoader with every entry included, builds a new
 * SubmoduleIterable from the entries' configurations, and writes it only when one was built. For
 * each new or changed entry it opens that submodule's own repository, lists its local branches
 * without fetching, and copies prefix, branch layout, branch, bound revision and svn URL into a
 * CommitInfoBuilder. The target-name and target-path setters clear each other, so at most one
 * selector is active.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RepositoryConfig;

import com.miratra.svngitkit.core.internal.SubmoduleIterable;

import com.miratra.svngitkit.core.internal.CommitInfoBuilder;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepoContext;
import com.miratra.svngitkit.core.internal.SvnUrl;
import lombok.SneakyThrows;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SubmoduleReconfigure extends AbstractSvnOperation {
	private String targetName;
	private String targetPath;
	private String url;
	private String newName;
	private String newPath;
	private boolean adding;
	/**
	 * Created on first use by getContext and reused for later URL resolution by this instance.
	 */
	private RepoContext context;

	public SubmoduleReconfigure(GitContext gitContext) {
		super(gitContext);
	}

	@Override
	protected void perform(SyncListener syncListener) {
		// A null result means reconfigure mode matched nothing, so the file is left untouched.
		SubmoduleIterable result = buildResult(collectEntries(syncListener));
		if (result != null) {
			writeResult(result);
		}
	}

	@Override
	protected void beforePerform() {
		Log.assertTrue(targetName == null || targetPath == null);
	}

	@Override
	protected void init() {
		// Setting the name to null also clears the path, so both selectors are reset; url and
		// newPath keep their values.
		setTargetName((String)null);
		setAdding(false);
		setNewName((String)null);
	}

	/**
	 * Selecting by name discards any path selector, because matches accepts either field and the
	 * two must not both be active.
	 */
	public void setTargetName(String newTargetName) {
		targetName = newTargetName;
		targetPath = null;
	}

	public void setTargetPath(String newTargetPath) {
		targetPath = newTargetPath;
		targetName = null;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAdding(boolean adding) {
		this.adding = adding;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public void setNewPath(String newPath) {
		this.newPath = newPath;
	}

	private SubmoduleIterable buildResult(List<SubmoduleEntry> entries) {
		return adding ? addSubmodule(entries) : reconfigureMatching(entries);
	}

	private void writeResult(SubmoduleIterable result) {
		result.write(gitContext.getPaths().getSubmodulesFile(), gitContext);
	}

	private List<SubmoduleEntry> collectEntries(SyncListener syncListener) {
		return createEntryLoader(syncListener).getResult().getEntries();
	}

	private StatusLoader createEntryLoader(SyncListener syncListener) {
		StatusLoader statusLoader = new StatusLoader(gitContext);
		statusLoader.setIncludeAll(true);
		statusLoader.run(syncListener);
		return statusLoader;
	}

	// Add

	private SubmoduleIterable addSubmodule(List<SubmoduleEntry> entries) {
		// A clashing name or a clashing path is enough to reject the new submodule; when both are
		// null nothing can clash.
		checkNotExists(entries, newName, newPath);
		// The UNKNOWN status is never inspected on this path, because configureFromRemote checks
		// the adding flag before the status when choosing the svn URL.
		return appendEntries(entries, buildConfig(SubmoduleStatus.UNKNOWN));
	}

	private SubmoduleIterable appendEntries(List<SubmoduleEntry> entries, CommitInfo config) {
		SubmoduleIterable result = new SubmoduleIterable();
		// Existing configurations are kept unchanged and in loaded order, with the new one
		// appended last.
		for (SubmoduleEntry entry : entries) {
			CommitInfo submodule = entry.getInfo();
			result.add(submodule);
		}
		result.add(config);
		return result;
	}

	/**
	 * Only values the caller set are written; the submodule repository is then opened at newPath
	 * to fill in the svn settings.
	 */
	private CommitInfo buildConfig(SubmoduleStatus newStatus) {
		CommitInfoBuilder result = CommitInfoBuilder.create();
		if (url != null) {
			result.setUrl(url);
		}
		if (newPath != null) {
			result.setPath(newPath);
		}
		if (newName != null) {
			result.setName(newName);
		}
		return updateSubmodule(result, newStatus, newName, newPath);
	}

	// Reconfigure

	private SubmoduleIterable reconfigureMatching(List<SubmoduleEntry> entries) {
		// Every entry matching the selector is rebuilt and every other one is copied as is,
		// keeping the order; a selector matching nothing yields null instead of an unchanged list.
		SubmoduleIterable result = new SubmoduleIterable();
		boolean found = false;
		for (SubmoduleEntry entry : entries) {
			if (matches(entry, targetName, targetPath)) {
				found = true;
				result.add(reconfigureEntry(entry));
			} else {
				CommitInfo kept = entry.getInfo();
				result.add(kept);
			}
		}
		if (!found) {
			Log.get().info("Couldn't find a submodule to reconfigure");
			return null;
		}
		return result;
	}

	private CommitInfo reconfigureEntry(SubmoduleEntry entry) {
		CommitInfo submodule = entry.getInfo();
		// Overrides go onto a copy of the stored configuration first; the status step may then
		// overwrite the svn fields from the repository.
		CommitInfoBuilder result = applyOverrides(CommitInfoBuilder.from(submodule));
		// The old name and path are passed, so the repository is opened where the submodule
		// currently lives even when newPath moves it.
		return applyStatus(entry.getStatus(), result, submodule.getName(), submodule.getPath()).build();
	}

	private CommitInfoBuilder applyOverrides(CommitInfoBuilder result) {
		if (newName != null) {
			result.setName(newName);
		}
		if (url != null) {
			result.setUrl(url);
		}
		if (newPath != null) {
			result.setPath(newPath);
		}
		return result;
	}

	// Combined

	@SneakyThrows
	private CommitInfoBuilder applyStatus(SubmoduleStatus status, CommitInfoBuilder result, String name, String path) {
		// OK keeps only the overrides, SWITCHED and URL_MISMATCH reread the svn settings from the
		// submodule repository, and NOT_INITIALIZED or NO_HEAD abort the whole rewrite with an
		// exception.
		switch (status) {
			case OK:
				break;
			case SWITCHED:
			case URL_MISMATCH:
				Log.get().info("Altering svn submodule \""+name+"\" configuration");
				updateSubmodule(result, status, name, path);
				break;
			case NOT_INITIALIZED:
				throw new GitKitException2("Cannot update svn submodule \""+name+"\": it is not initialized");
			case NO_HEAD:
				throw new GitKitException2("Cannot update svn submodule \""+name+"\": it has no HEAD commit");
			case UNKNOWN:
				Log.assertFailed("Status type "+status+" is not supported yet in svn submodule reconfiguration");
			default:
				Log.assertFailed("Unknown status type "+status+" of svn submodule \""+name+"\"");
				break;
		}
		return result;
	}

	@SneakyThrows
	private CommitInfo updateSubmodule(final CommitInfoBuilder result, SubmoduleStatus status, final String name, String path) {
		// The stored path goes through the EOL policy before being mapped to a file; a null file
		// stops the update with an exception.
		File moduleRootPath = gitContext.getPaths().toFile(gitContext.getEolPolicy().roundTrip(path));
		if (moduleRootPath == null) {
			throw new GitKitException2("Attempting to access to "+path+", not updating such submodule");
		}
		// The submodule is opened with the parent's settings and closed in the finally block
		// whatever happens.
		final GitContext moduleRef = GitContext.open(moduleRootPath, null, gitContext.getSettings());
		try {
			// A one-element array lets the anonymous listener record a hit while the variable
			// stays effectively final.
			final boolean[] found = {false};
			BranchEnumerator enumerator = new BranchEnumerator(moduleRef);
			// Only local branches are listed and nothing is fetched, so the result reflects the
			// submodule as it is on disk.
			enumerator.setLocalOnly(true);
			enumerator.setFetch(false);
			enumerator.setListener(new FetchListener() {
				@Override
				public void onRevision(NamePrefix namePrefix, RefSpec2 refName, CommitId commitId, long pushedUntil, boolean stored, Branch branch, long boundRev, boolean updated, boolean rebindRequired) {
					// Each reported revision that has a branch rewrites the builder, so when
					// several are reported the last one wins.
					if (branch != null) {
						assert namePrefix != null;
						assert boundRev >= 0;
						configureFromRemote(result, status, namePrefix, pushedUntil, branch, boundRev, name, moduleRef);
						found[0] = true;
					}
				}
			});
			enumerator.run(SyncListener.NONE);
			// This check runs after enumerator.run, so addRemote is the fallback only when the
			// listener found no branch for HEAD.
			if (!found[0]) {
				addRemote(result, name, moduleRef);
			}
			return result.build();
		} finally {
			moduleRef.close();
		}
	}

	private void addRemote(CommitInfoBuilder result, final String name, final GitContext moduleRef) throws GitKitException2 {
		Collection<RepositoryConfig> values = moduleRef.getRemotes().getAll();
		// With no branch found, a remote can only be chosen when exactly one exists; zero or
		// several is an error.
		if (values.size() != 1) {
			throw new GitKitException2("Cannot add repository at "+moduleRef.getPaths().getRoot()+" as a submodule: its has "+values.size()+" svn remotes");
		}
		Iterator<RepositoryConfig> it = values.iterator();
		Log.assertTrue(it.hasNext());
		RepositoryConfig entry = it.next();
		// The fallback uses the remote's trunk, nothing unpushed and a bound revision of -1, which
		// SubmoduleUpdate replaces with the latest svn revision; NO_HEAD picks the URL combined
		// with the parent root when not adding.
		configureFromRemote(result, SubmoduleStatus.NO_HEAD, entry.getPrefix(), 0, entry.getBranchSpec().getTrunk(), -1, name, moduleRef);
	}

	@SneakyThrows
	final void configureFromRemote(CommitInfoBuilder result, SubmoduleStatus status, NamePrefix namePrefix, long pushedUntil, Branch branch, long boundRev, String name, GitContext moduleRef) {
		// Any nonzero pushedUntil counts as local commits not yet in svn and refuses the whole
		// rewrite.
		if (pushedUntil != 0) {
			throw new GitKitException2("Cannot update svn submodules configuration file: svn submodule \"" + name + "\" has unpushed local commits");
		}
		if (branch == null) {
			throw new GitKitException2("Bad HEAD commit of the svn submodule \""+name+"\": git branch "+branch+" contradict the repository layout");
		}
		RepositoryConfig remoteEntry = findEntry(moduleRef,namePrefix);
		BranchSpec branchSpec = remoteEntry.getBranchSpec();
		// The bound revision becomes the configuration's revision, the one SubmoduleUpdate later
		// targets.
		result.setRevision(boundRev);
		Branch detachedBranch = resolveDetached(moduleRef, namePrefix, branch);
		result.setPrefix(namePrefix);
		result.setBranchSpec(branchSpec);
		result.setBranch(detachedBranch);
		// A new submodule and a SWITCHED or NO_HEAD one get the remote URL combined with the
		// parent's root URL; URL_MISMATCH keeps the remote's own URL.
		if (adding) {
			result.setSvnUrl(resolveUrl(remoteEntry));

		} else if (status == SubmoduleStatus.URL_MISMATCH) {
			result.setSvnUrl(toEntry(remoteEntry));

		} else {
			Log.assertTrue(status==SubmoduleStatus.SWITCHED || status==SubmoduleStatus.NO_HEAD);
			result.setSvnUrl(resolveUrl(remoteEntry));
		}
	}

	private RepositoryConfig findEntry(GitContext moduleRef, NamePrefix legacy) {
		// For a detached repository the config is built from the ref store under the name
		// backup-remote instead of being looked up among the remotes.
		boolean detached = moduleRef.isDetached();
		if (detached) {
			return new RepositoryConfig(moduleRef, legacy, moduleRef.getRefStore(), "backup-remote");
		}
		return moduleRef.getRemotes().get(legacy);
	}

	private Branch resolveDetached(GitContext moduleRef, NamePrefix legacy, Branch generalBranch) throws PatternException {
		boolean detached = moduleRef.isDetached();
		if (detached) {
			// The branch comes from the ref store's config for the prefix; a missing one means the
			// detached state is broken.
			Branch detachedBranch = moduleRef.getRefStore().getDetachedBranch(legacy);
			if (detachedBranch==null) {
				throw new PatternException("Incorrect detached state of the repsoritory at \"" + moduleRef.getPaths().getRoot()+"\": no detachedBranch is specified in the config");
			}
			return detachedBranch;
		} else {
			return generalBranch;
		}
	}

	private SvnUrl resolveUrl(RepositoryConfig remoteEntry) {
		RefSpec remotePath = getContext().getRootUrl();
		RefSpec remotePathOfRemote = remoteEntry.getUrl();

		return SvnUrl.create(remotePathOfRemote, remotePath);
	}

	private SvnUrl toEntry(RepositoryConfig remoteEntry) {
		RefSpec remotePathOfRemote = remoteEntry.getUrl();
		return new SvnUrl(remotePathOfRemote);
	}

	private RepoContext getContext() {
		if (context==null) {
			context = new RepoContext(gitContext, true);
		}
		return context;
	}

	// Utils

	@SneakyThrows
	private static void checkNotExists(List<SubmoduleEntry> entries, String name, String path) {
		if (containsEntry(entries, name, path)) {
			throw new GitKitException2("Cannot create an svn submodule : a submodule with such name or path already exists");
		}
	}

	private static boolean containsEntry(List<SubmoduleEntry> entries, String name, String path) {
		return findMatchingEntry(entries,name,path)!=null;
	}

	private static SubmoduleEntry findMatchingEntry(List<SubmoduleEntry> entries, String name, String path) {
		for (SubmoduleEntry entry : entries) {
			if (matches(entry, name, path)) {
				return entry;
			}
		}
		return null;
	}

	private static boolean matches(SubmoduleEntry entry, String name, String path) {
		CommitInfo submodule = entry.getInfo();
		// Null criteria never match, so a name-only or path-only search compares just that field;
		// && binds tighter than ||.
		return name!=null && name.equals(submodule.getName())
			|| path!=null && path.equals(submodule.getPath());
	}

}
