/*
 * Joins a temporary repository into the main repository and then deletes it. The temporary
 * repository is opened lazily from the main repository's detached-repository directory. perform
 * runs every step in order: it copies objects and refs with the Merger, checks that the detached
 * head tree matches the commit stored for the last fetched revision, and pairs commits of both
 * repositories by SVN revision. It then runs a dry-run rebase over those pairs and moves per-ref
 * files, revision-to-commit mappings and branch refs into the main repository. One remote prefix
 * names the remote in both repositories, and all steps share the cached temporary context until it
 * is closed and removed at the end.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.UncheckedKitException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RefTarget;
import com.miratra.svngitkit.core.internal.RemoteRegistry;
import com.miratra.svngitkit.core.internal.RepoConfig;
import com.miratra.svngitkit.core.internal.RepositoryConfig;
import com.miratra.svngitkit.core.internal.RevWalkUtils;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.FileNode;
import com.miratra.svngitkit.core.internal.PropertiesManager;
import com.miratra.svngitkit.core.internal.attributes.TreeComparator;
import com.miratra.svngitkit.core.internal.TreeDirectory;
import com.miratra.svngitkit.core.internal.attributes2.TreeSource;
import com.miratra.svngitkit.core.internal.attributes.special.BaseAttributesHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExecutableBitHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExternalsHandler;
import com.miratra.svngitkit.core.internal.attributes.special.GitAttributesHandler;
import com.miratra.svngitkit.core.internal.attributes.special.IgnoreHandler;
import com.miratra.svngitkit.core.internal.attributes.special.InheritedAttributesHandler;
import com.miratra.svngitkit.core.internal.SymlinkHandler;
import com.miratra.svngitkit.core.internal.editor.CompositePathFilter;
import com.miratra.svngitkit.core.internal.editor.DispatchState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.app.base.util.NullSafeEquals;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;

// Joins the detached temporary repository into the main repository.
public class PostCheckout extends AbstractSvnOperation {

	/**
	 * Shared by every instance, not set per operation. When true, readTree keeps the .gitignore,
	 * .gitattributes and .gitsvnextmodules entries, and checkTreesEqual runs the handler-based
	 * comparison in compareTrees before the entry-by-entry check.
	 */
	private static boolean checkContents = false;
	/**
	 * Prefix of the remote being joined; perform also uses it unchanged as the remote name in the
	 * temporary repository.
	 */
	private final NamePrefix remote;
	/**
	 * Copies objects between repositories; it is also handed to the rebase operation and its tag
	 * retargeter.
	 */
	private final Merger objectCopier;
	/**
	 * Cached by getTempRepository and null until first use.
	 */
	private GitContext tempRepository;

	public static void enableCheckContents() {
		checkContents = true;
	}

	public static boolean isCheckContents() {
		return checkContents;
	}

	public static void setCheckContents(boolean checkContents) {
		PostCheckout.checkContents = checkContents;
	}

	/**
	 * Nothing is opened here; the temporary repository is opened on first use inside perform.
	 */
	public PostCheckout(final GitContext repository, final NamePrefix remote, final Merger objectCopier) {
		super(repository);
		this.remote = remote;
		this.objectCopier = objectCopier;
	}

	@Override
	@SneakyThrows
	protected void perform(final SyncListener listener) {
		// The ref store is read twice: for the branch name here, and again after the rebase and
		// reload.
		final GitConfigFile lastStateStorage = repository.getRefStore();

		final Branch refName = lastStateStorage.findBranch(remote);
		final long lastRevision = lastStateStorage.getLastRevision();
		// The lookups below depend on this branch, so a missing entry stops the join before
		// anything is copied.
		if (refName == null) {
			throw new GitKitException2("Cannot read branch name from the detached fetch state");
		}

		// The same prefix is used on both sides, so every listing in either repository uses one
		// remote name.
		final NamePrefix tempRemote = remote;
		final RepositoryConfig tempRemoteConfig = getTempRepository().getRemotes().findConfig(tempRemote);
		final SvnSession tempSvnSession = getTempRepository().createRemoteSession(tempRemoteConfig);
		// Finds the temporary remote's branch by the main branch's SVN path. A null result also
		// stops the join before any object is copied.
		final Branch branchName = tempRemoteConfig.getBranchSpec().findBranch(refName.getSvnPath());

		if (branchName == null) {
			throw new GitKitException2("Cannot find commit for  " + refName + " revision " + lastRevision);
		}

		Log.get().info("Collecting all git objects in the main repository " + repository.getRepoLocation().getRoot());

		// Copies objects and refs and verifies the trees. A tree mismatch throws here, before any
		// mappings, files or refs are rewritten.
		copyObjects(getTempRepository(), repository, listener);

		// Progress is counted in twentieths: 10 after the object copy, 17 here and 20 at the end.
		listener.onProgress(17, 20);

		Log.get().info("Joining detached and main histories");

		// Mappings are collected while both repositories still hold their own revision mappings,
		// because syncRefs later clears the temporary repository's mappings.
		final MemoryStateTracker mappings = collectMappings(lastRevision, remote, tempRemote, branchName);
		updateMappings(listener, mappings);


		// Both contexts are reloaded so the steps below read the current on-disk state after the
		// copy and the rebase.
		repository.reloadRepository();
		getTempRepository().reloadRepository();

		// Read again after the reload rather than reusing refName from the first lookup.
		final Branch refToReplace = lastStateStorage.findBranch(remote);

		Log.get().info("Joining unhandled log");

		moveFiles(remote, tempRemote, refToReplace);

		Log.get().info("Joining revision-commit mappings");

		syncRefs(remote, tempRemote, mappings);

		Log.get().info("Joining references");

		// Refs are moved last among the joining steps. This step deletes refs from the temporary
		// repository and reloads both contexts.
		removeStaleRefs(remote, refToReplace, tempRemote);

		Log.get().info("Preparing main repository");

		repository.pruneEmptyDirs();
		getTempRepository().pruneEmptyDirs();

		// write svn remotes
		final RepositoryConfig remoteInBackup = new RepositoryConfig(repository, remote, repository.getRefStore(), "backup-remote");
		final RemoteRegistry remotes = repository.getRemotes();
		// tempRemote and remote are the same prefix, so all three keys name one remote.
		remotes.setRemoteValue(repository.getRefStore(), "svn-remote-settings", tempRemote);
		remotes.setRemoteValue(repository.getRefStore(), "hidden-remote", tempRemote);
		remotes.setRemoteValue(repository.getRefStore(), "backup-remote", remote);

		remotes.addRemote(remoteInBackup);

		// A non-positive revision from the temporary repository leaves the main repository's
		// stored revision unchanged.
		final long backgroundRevision = getTempRepository().getRefStore().getRevision(tempRemote);
		if (backgroundRevision > 0) {
			repository.getRefStore().setRevision(remote, backgroundRevision);
		}

		remotes.cleanup(repository, repository.getConfig(), repository.getRefStore());

		// Puts the values written above on disk before the temporary repository is deleted.
		flushState();

		// Written through the temporary repository's session, which was opened at the start of
		// perform.
		saveRemoteSettings(tempSvnSession, tempRemote);
		Log.get().info("Deleting temporary repository");

		// Must stay the last repository step, because every earlier step reads through the cached
		// temporary context that is closed here.
		deleteRepository(getTempRepository());

		listener.onProgress(20, 20);
		Log.get().info("Joining is complete");
	}

	/**
	 * Reloads right after saving so later reads come from the file that was just written.
	 */
	private void flushState() {
		final GitConfigFile refStore = repository.getRefStore();
		refStore.save();
		refStore.reload();
	}

	/**
	 * Objects are copied, then the trees are checked, then refs are copied. In this order, a tree
	 * mismatch aborts before any source ref is written into the target.
	 */
	private void copyObjects(final GitContext sourceRepository, final GitContext targetRepository, final SyncListener listener) throws GitKitException2 {
		objectCopier.copy(sourceRepository, targetRepository);
		listener.onProgress(10, 20);

		// matching trees?
		checkTreesEqual(sourceRepository, targetRepository);

		// Reached only when the tree check passes.
		copyRefMappings(sourceRepository, targetRepository);
	}

	/**
	 * Writes each source ref into the target with the source's target, whether or not the target
	 * already has that ref. RefUpdater decides how an existing ref is replaced.
	 */
	private void copyRefMappings(final GitContext sourceRepository, final GitContext targetRepository) {
		for (final RefSpec2 ref : sourceRepository.listRefs()) {
			final RefTarget refTarget = sourceRepository.findRefTarget(ref);
			RefUpdater.applyChange(targetRepository, ref, refTarget);
		}
	}

	@SneakyThrows
	private void joinWithRevWalk(final GitContext sourceRepository, final GitContext targetRepository, final SyncListener listener) {
		final RevWalk revWalk = new RevWalk(targetRepository.getGitRepository());

		try {
			walkAllObjects(revWalk, sourceRepository, listener);
		} catch (final IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			RevWalkUtils.close(revWalk);
		}
	}

	private void walkAllObjects(final RevWalk revWalk, final GitContext sourceRepository, final SyncListener listener) throws IOException {
		int maxStageOne = 10;
		int maxStageTwo = 17;
		int maxStageThree = 20;


		final Collection<CommitId> allObjects = ExecutableSupport.collectReachableObjects(sourceRepository);
		final int objectCount = allObjects.size();

		int i = 0;
		for (final CommitId id : allObjects) {
			checkObjectParsed(revWalk, id);

			i++;
			listener.onProgress(maxStageOne * objectCount + i * (maxStageTwo - maxStageOne), objectCount * maxStageThree);
		}
	}

	@SneakyThrows
	private void checkObjectParsed(final RevWalk revWalk, final CommitId id) {
		if (revWalk.parseAny(id.getObjectId()) == null)
			throw new GitKitException2("Unable to join repositories: " + id + " was not properly copied");
	}

	/**
	 * copyObjects passes the arguments as (temporary, main), so mainRepository is the temporary
	 * repository and backgroundRepository is the main one. The detached head id, remote and branch
	 * come from the main repository's ref store. The commit for the last revision is looked up
	 * through the temporary repository's remote. Both trees are then read from the main
	 * repository, which already holds the copied objects.
	 */
	private void checkTreesEqual(final GitContext mainRepository, final GitContext backgroundRepository) throws GitKitException2 {
		final CommitId headId = backgroundRepository.getRefStore().getDetachedHead();

		final NamePrefix refName = backgroundRepository.getRefStore().getRemote();
		final Branch branchName = backgroundRepository.getRefStore().findBranch(refName);
		Log.check(headId != null && refName != null && branchName != null);

		final long lastRevision = backgroundRepository.getRefStore().getLastRevision();
		final CommitId backgroundId = findRemoteRevision(mainRepository, refName, branchName, lastRevision);

		Log.get().info("Checking that joining commits " + headId + " and " + backgroundId + " have the same contents");

		// read two trees and compare

		String difference = null;

		final TreeDirectory remoteHeadTree = readTree(backgroundRepository, headId);
		final TreeDirectory remoteTree = readTree(backgroundRepository, backgroundId);

		// When enabled, the attribute-aware comparison runs first. The plain entry comparison
		// below still runs if it reports no difference.
		if (checkContents) {
			// really need to parse trees
			final DispatchState writeType = DispatchState.BASE;
			difference = compareTrees(backgroundRepository, this.remote, branchName, lastRevision, writeType, headId, backgroundId);
		}

		if (difference == null) {
			difference = findFirstDifference(backgroundRepository, remoteHeadTree, remoteTree);
		}

		// Both trees are logged in full before throwing, and dumpTree loads subtrees as it prints
		// them.
		if (difference != null) {
			logAndDump("HEAD", remoteHeadTree, backgroundRepository);
			logAndDump("Background", remoteTree, backgroundRepository);
			throw new UncheckedKitException("An error occurred while cloning. Trees of detached head " + headId + " and background clone " + backgroundId + " are not equal. Details: " + difference);
		}
	}

	private static DispatchState withTreeFlags(final DispatchState baseWriteType, final GitSvnSettings attributes) {
		final CompositePathFilter result = new CompositePathFilter();
		result.addFilter(baseWriteType);

		if (attributes.hasIgnores()) {
			result.addFilter(DispatchState.IGNORES);
		}
		if (attributes.hasExternals()) {
			result.addFilter(DispatchState.EXTERNALS);
		}
		if (attributes.hasProperties() || attributes.hasSymlinks()) {
			result.addFilter(DispatchState.PROPERTIES);
		}
		if (attributes.hasSymlinks()) {
			result.addFilter(DispatchState.SYMLINKS);
		}

		return result;
	}

	/**
	 * Builds one FileNode per commit, each with its own walker from createTreeJoinWalker using the
	 * same branch, revision and write type. A strict TreeComparator with an accept-all filter then
	 * walks both nodes. A difference surfaces as a GitKitException with code
	 * DETACHED_JOIN_CONSISTENCY_CHECK, and its message is returned. Any other GitKitException is
	 * rethrown, and IO or SVN failures are wrapped. Null means no difference was found.
	 */
	private String compareTrees(final GitContext repository, final NamePrefix remote, final Branch branch, final long revision, final DispatchState writeType, final CommitId commit1, final CommitId commit2) throws GitKitException2 {
		final RepositoryConfig config = repository.getRemotes().findConfig(remote);
		final SvnSession session = repository.createRemoteSession(config);

		final TreeComparator comparator = new TreeComparator();
		comparator.reset();

		// The repository's line-ending mode object is passed as the settings whose flags choose
		// the optional handlers.
		final FileNode node1 = new FileNode(new TreeSource(repository, repository.resolveTree(commit1)), createTreeJoinWalker(repository, session, branch, revision, writeType, repository.getLineEndingMode()), "", false);
		comparator.add(node1);
		final FileNode node2 = new FileNode(new TreeSource(repository, repository.resolveTree(commit2)), createTreeJoinWalker(repository, session, branch, revision, writeType, repository.getLineEndingMode()), "", false);
		comparator.add(node2);
		comparator.add(ChangeFilter.ACCEPT_ALL);
		comparator.setStrict(true);

		comparator.setListener(new JoinConsistencyListener(this));

		try {
			comparator.run();
		} catch (GitKitException ex) {
			if (ex.getErrorCode() == ErrorCode.DETACHED_JOIN_CONSISTENCY_CHECK)
				return ex.getMessage();
			else
				throw ex;
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}

		return null;
	}

	/**
	 * Handlers are added in a fixed order. Base attributes come first, then the executable-bit
	 * handler when the repository supports it, then the symlink handler. The ignore, externals,
	 * properties and inherited-attributes handlers follow as the settings allow, and the tree
	 * dispatch handler is always last. The inherited handler is gated by hasSymlinks, and it
	 * receives the walker's SVN attributes tree and its handler list as that list stands when the
	 * handler is added.
	 */
	static PropertiesManager createTreeJoinWalker(final GitContext repository, final SvnSession session, final Branch refName, final long revision, final DispatchState writeType, final GitSvnSettings attributes) {
		final PropertiesManager dirWalker = new PropertiesManager(repository, session, Collections.emptyList(), refName, revision);
		dirWalker.addHandler(new BaseAttributesHandler());
		if (ExecutableSupport.supportsExecutable(repository)) {
			dirWalker.addHandler(new ExecutableBitHandler());
		}

		dirWalker.addHandler(new SymlinkHandler(repository, session, -1, refName, -1));
		if (attributes.hasIgnores()) {
			dirWalker.addHandler(new IgnoreHandler(repository, refName, writeType));
		}
		if (attributes.hasExternals()) {
			dirWalker.addHandler(new ExternalsHandler(repository, session, refName));
		}
		if (attributes.hasProperties()) {
			dirWalker.addHandler(new GitAttributesHandler(repository, dirWalker.getSvnAttributesTree(), refName, writeType));
		}
		if (attributes.hasSymlinks()) {
			dirWalker.addHandler(new InheritedAttributesHandler(repository, dirWalker.getSvnAttributesTree(), dirWalker.getHandlers(), refName, writeType));
		}

		dirWalker.addHandler(new TreeDispatchHandler(repository, session, refName, revision, writeType, attributes));

		return dirWalker;
	}

	/**
	 * Reads every entry below the commit's tree. .gitsvnattributes is always dropped. The other
	 * three metadata files are dropped only when checkContents is false, so in that mode they
	 * never cause a mismatch.
	 */
	private TreeDirectory readTree(final GitContext repository, final CommitId head) {
		final TreeDirectory dir = new TreeDirectory();

		// collect all files recursively
		dir.readTreeRecursive(repository, repository.resolveTree(head), false);

		if (!checkContents) {
			dir.removeByName(".gitignore");
			dir.removeByName(".gitattributes");
			dir.removeByName(".gitsvnextmodules");
		}

		dir.removeByName(".gitsvnattributes");
		return dir;
	}

	/**
	 * Returns null when the trees match and a one-line message for the first mismatch otherwise.
	 * Sizes are compared first, then entries by position, so both trees must iterate in the same
	 * order. With equal sizes, "a.txt" in one tree against "b.txt" at the same position yields
	 * "a.txt (<id>) is not equal to b.txt (<id>)".
	 */
	private String findFirstDifference(final GitContext repository, final TreeDirectory backgroundHeadEntries, final TreeDirectory backgroundEntries) {
		if (backgroundHeadEntries.size() != backgroundEntries.size()) {
			return "Tree sizes are different.";
		}

		final Iterator<SvnNode> headIterator = backgroundHeadEntries.iterator();
		final Iterator<SvnNode> iterator = backgroundEntries.iterator();
		while (true) {
			final boolean headHasNext = headIterator.hasNext();
			final boolean hasNext = iterator.hasNext();

			// Checked on every step as well as up front, so iterators that end at different points
			// give the size message rather than a NoSuchElementException.
			if (headHasNext != hasNext) {
				return "Tree sizes are different.";
			}

			if (!headHasNext || !hasNext) {
				return null;
			}

			final SvnNode headEntry = headIterator.next();
			final SvnNode entry = iterator.next();

			if (!entriesEqual(headEntry, entry)) {
				// File contents are logged only for metadata files, and both versions are read
				// from the same repository.
				if (isGitMetaFile(headEntry) || isGitMetaFile(entry)) {
					dumpEntryPair(repository, headEntry, entry);
				}

				return describeEntry(headEntry) + " (" + headEntry.getCommitId() + ") is not equal to " + describeEntry(entry) + " (" + entry.getCommitId() + ")";
			}
		}
	}

	/**
	 * Replaced entries show as "<missing>" instead of their path, both here and in the mismatch
	 * message.
	 */
	private static String describeEntry(final SvnNode entry) {
		return entry.isReplaced() ? "<missing>" : entry.getPath();
	}

	private void dumpEntryPair(final GitContext repository, final SvnNode backgroundHeadEntry, final SvnNode backgroundEntry) {
		final StringBuilder placeholder = new StringBuilder();

		placeholder.append("====").append(describeEntry(backgroundHeadEntry)).append("(main repository version) ====").append('\n');
		placeholder.append(readEntryContent(repository, backgroundHeadEntry)).append('\n');
		placeholder.append("====").append(describeEntry(backgroundEntry)).append("(detached repository version) ====").append('\n');
		placeholder.append(readEntryContent(repository, backgroundEntry)).append('\n');
		placeholder.append("====").append('\n');

		Log.get().info(placeholder.toString());
	}

	private boolean isGitMetaFile(final SvnNode entry) {
		final String path = entry.getPath();
		return ".gitignore".equals(path) || ".gitattributes".equals(path) || ".gitsvnextmodules".equals(path);
	}

	/**
	 * Blob bytes are decoded with the platform default charset. Replaced entries print "<MISSING>"
	 * without reading anything.
	 */
	private String readEntryContent(final GitContext repository, final SvnNode backgroundHeadEntry) {
		return backgroundHeadEntry.isReplaced() ? "<MISSING>" : new String(repository.readBlob(backgroundHeadEntry.getCommitId()));
	}

	/**
	 * Kind, path and object id must all match; two null ids count as equal.
	 */
	private boolean entriesEqual(final SvnNode a, final SvnNode b) {
		if (a.getKind() != b.getKind())
			return false;

		if (!a.getPath().equals(b.getPath())) {
			return false;
		}

		if (!NullSafeEquals.equalsNullSafe(a.getCommitId(), b.getCommitId())) {
			return false;
		}

		return true;
	}

	/**
	 * Uses lookupConfig, which can yield null for an unknown remote. It fails with a re-clone hint
	 * in that case and also when no commit is mapped to lastRevision on the branch's ref, so
	 * callers never receive null.
	 */
	private CommitId findRemoteRevision(final GitContext repository, final NamePrefix branchRemote, final Branch branchName, final long lastRevision) throws GitKitException2 {
		final RepositoryConfig branchRemoteConfig = repository.getRemotes().lookupConfig(branchRemote);
		if (branchRemoteConfig == null) {
			throw new GitKitException2("Cannot find remote " + branchRemote + " in the repostiory at " + repository.getRepoLocation().getRoot() + ".\n" +
					"Re-clone the repository from scratch.");
		}
		final CommitId backgroundCloneId = repository.createRemoteSession(branchRemoteConfig).forRef(branchName.getRefSpec()).findCommit(lastRevision);
		if (backgroundCloneId == null) {
			throw new GitKitException2("Cannot find revision " + lastRevision + ", branch " + branchName.getSvnPath() + " in repository at " + repository.getRepoLocation().getRoot() + ".\n" +
					"Re-clone the repository from scratch.");
		}
		return backgroundCloneId;
	}

	/**
	 * Writes tempRemote under both keys of the session's repository config and saves it at once.
	 */
	private void saveRemoteSettings(final SvnSession session, final NamePrefix tempRemote) {
		final RepoConfig repoConfig = session.getRepoConfig();
		repoConfig.setValue("svn-remote", tempRemote.toString());
		repoConfig.setValue("svn-git-remote", tempRemote.toString());
		repoConfig.save();
	}

	/**
	 * Runs the rebase over the collected mappings with dry-run and keep-head set. A TagRetargeter
	 * built with objectCopier and a null third argument is attached as the listener.
	 * RebaseOperation decides what these flags do.
	 */
	private void updateMappings(final SyncListener listener, final MemoryStateTracker mappings) {
		final RebaseOperation operation = new RebaseOperation(repository, mappings, objectCopier);
		operation.setListener(new TagRetargeter(repository, objectCopier, null));
		operation.setDryRun(true);
		operation.setKeepHead(true);

		operation.run(listener);
	}

	@Override
	protected void beforePerform() {
	}

	/**
	 * Registers the commit of every main-repository ref as pending, then adds the revision pairs
	 * found by collectRemoteMappings.
	 */
	private MemoryStateTracker collectMappings(final long lastRevision, final NamePrefix remote, final NamePrefix tempRemote, final Branch branchName) {
		final MemoryStateTracker mappings = new MemoryStateTracker();

		for (final RefSpec2 ref : repository.listRefs()) {
			final CommitId commitId = repository.getRefCommit(ref);
			mappings.addPending(commitId);
		}

		collectRemoteMappings(mappings, remote, tempRemote, branchName, lastRevision);
		return mappings;
	}

	/**
	 * Both sides use the same ref spec, but each listing goes through its own repository's object
	 * resolver and its own session URL. Both ranges run from 0 to Long.MAX_VALUE, inclusive at
	 * both ends.
	 */
	private void collectRemoteMappings(final MemoryStateTracker mappings, final NamePrefix remote1, final NamePrefix remote2, final Branch branchName, final long lastRevision) {
		final RepositoryConfig remoteConfig1 = repository.getRemotes().findConfig(remote1);
		final RepositoryConfig remoteConfig2 = getTempRepository().getRemotes().findConfig(remote2);

		final SvnSession session1 = repository.createRemoteSession(remoteConfig1);
		final SvnSession session2 = getTempRepository().createRemoteSession(remoteConfig2);

		final RefSpec2 refName1 = branchName.getRefSpec();
		final RefSpec2 refName2 = refName1;

		final CommitStore objectResolver1 = repository.getObjectResolver();
		final CommitStore objectResolver2 = getTempRepository().getObjectResolver();

		final RevisionRange range1 = new RevisionRange(0, RangeInclusion.INCLUDING, Long.MAX_VALUE, RangeInclusion.INCLUDING, Long.MAX_VALUE);
		final List<RemoteRef> remoteRefs1 = objectResolver1.listMappings(session1.getUrl(), refName2.getName(), range1);

		final RevisionRange range2 = new RevisionRange(0, RangeInclusion.INCLUDING, Long.MAX_VALUE, RangeInclusion.INCLUDING, Long.MAX_VALUE);
		final List<RemoteRef> remoteRefs2 = objectResolver2.listMappings(session2.getUrl(), refName1.getName(), range2);

		pairMappings(mappings, remoteRefs1, remoteRefs2);
	}

	/**
	 * Pairs entries that share an SVN revision by scanning both lists in nested loops. Each pair
	 * maps the main commit to the temporary commit. For example, main r5 to A and temporary r5 to
	 * B give the mapping A to B and mark A as skipped. Skipped commits are added only after all
	 * pairs. A revision listed twice on either side adds a mapping and a skipped entry once per
	 * match.
	 */
	private void pairMappings(final MemoryStateTracker mappings, final List<RemoteRef> remoteRefs1, final List<RemoteRef> remoteRefs2) {
		final List<CommitId> skipped = new ArrayList<CommitId>();

		for (final RemoteRef remoteRef1 : remoteRefs1) {
			final long r1 = remoteRef1.getRevision();

			for (final RemoteRef remoteRef2 : remoteRefs2) {
				final long r2 = remoteRef2.getRevision();
				if (r2 == r1) {
					final CommitId commit1 = remoteRef1.getCommit();
					final CommitId commit2 = remoteRef2.getCommit();
					mappings.addMapping(commit1, commit2);

					skipped.add(commit1);
				}
			}
		}
		for (final CommitId id : skipped) {
			mappings.addSkipped(id);
		}
	}

	/**
	 * Handles each tracked entry of the temporary repository that its branch spec maps, under the
	 * same ref name. Both resolvers are queried with the main session's URL. The probe results
	 * pick the case: if temporary mappings exist, both sets are merged into the main repository;
	 * if only main mappings exist, those are cleared.
	 */
	private void syncRefs(final NamePrefix remote, final NamePrefix tempRemote, final MemoryStateTracker mappings) {
		final RepositoryConfig remoteConfig1 = repository.getRemotes().findConfig(remote);

		final RemoteRegistry remotes2 = getTempRepository().getRemotes();
		final RepositoryConfig remoteConfig2 = remotes2.findConfig(tempRemote);
		final BranchSpec branchSpec = remoteConfig2.getBranchSpec();

		final SvnSession session1 = repository.createRemoteSession(remoteConfig1);
		
		for (final RefSpec2 refName2 : getTempRepository().listTrackedFiles()) {
			if (branchSpec.findRefMapping(refName2) == null) {
				continue;
			}

			final RefSpec2 refName1 = refName2;

			final String url = session1.getUrl();
			final RevisionRange range1 = new RevisionRange(0, RangeInclusion.INCLUDING, Long.MAX_VALUE, RangeInclusion.EXCLUDING, 1);
			final CommitStore objectResolver1 = repository.getObjectResolver();
			final CommitStore objectResolver2 = getTempRepository().getObjectResolver();

			final boolean hasMappings1 = objectResolver1.listMappings(url, refName1.getName(), range1).size() > 0;
			final boolean hasMappings2 = objectResolver2.listMappings(url, refName2.getName(), range1).size() > 0;

			// Both lists are read before clearRef wipes the main ref's mappings; reading
			// afterwards would lose the main entries. Temporary entries are written first, then
			// each main entry, with its commit replaced by the mapped commit when one exists.
			// Example: main r3 to A, temporary r3 to B and r7 to C, mapping A to B. The ref
			// receives r3 as B, r7 as C, then r3 as B again.
			if (hasMappings2) {
				final RevisionRange range = new RevisionRange(0, RangeInclusion.INCLUDING, Long.MAX_VALUE, RangeInclusion.EXCLUDING, -1);
				final List<RemoteRef> remoteRefs1 = objectResolver1.listMappings(url, refName1.getName(), range);
				final List<RemoteRef> refs2 = objectResolver2.listMappings(url, refName2.getName(), range);

				objectResolver1.clearRef(url, refName1.getName());

				for (final RemoteRef remoteRef2 : refs2) {
					objectResolver1.putMapping(url, refName1.getName(), remoteRef2.getRevision(), remoteRef2.getCommit());
				}

				for (final RemoteRef remoteRef1 : remoteRefs1) {
					final CommitId mappedRef2 = mappings.getMappedCommit(remoteRef1.getCommit());
					final CommitId commit = (mappedRef2 != null ? mappedRef2 : remoteRef1.getCommit());
					objectResolver1.putMapping(url, refName1.getName(), remoteRef1.getRevision(), commit);
				}
				// Cleared after copying, so these mappings remain only in the main repository.
				objectResolver2.clearRef(url, refName2.getName());
			} else if (hasMappings1) {
				objectResolver1.clearRef(url, refName1.getName());
			}
		}
	}

	/**
	 * Touches only refs that the temporary branch spec maps. The joined branch's own ref is only
	 * deleted from the temporary repository, because copyRefMappings has already written every
	 * source ref into the main repository. Every other mapped ref is written into the main
	 * repository with its temporary target and then deleted. Both contexts are reloaded
	 * afterwards.
	 */
	private void removeStaleRefs(final NamePrefix mainRemote, final Branch refName, final NamePrefix remote) {
		final RemoteRegistry remotes2 = getTempRepository().getRemotes();
		final RepositoryConfig remoteConfig2 = remotes2.findConfig(remote);
		final BranchSpec branchSpec = remoteConfig2.getBranchSpec();

		for (final RefSpec2 ref : getTempRepository().listRefs()) {
			if (branchSpec.findRefMapping(ref) == null) {
				// ignore
			} else if (ref.equals(refName.getRefSpec())) {
				RefUpdater.deleteRef(getTempRepository(), ref);
			} else {
				final RefTarget target = getTempRepository().findRefTarget(ref);
				RefUpdater.applyChange(repository, ref, target);
				RefUpdater.deleteRef(getTempRepository(), ref);
			}
		}

		repository.reloadRepository();
		getTempRepository().reloadRepository();
	}

	/**
	 * For each mapped tracked entry, moves the file for that ref name from the temporary
	 * repository's location into the main one, creating parent directories first. If the temporary
	 * file is absent or either location has no path for the ref, the main file is deleted instead
	 * when it exists.
	 */
	private void moveFiles(final NamePrefix branchRemote, final NamePrefix backgroundRemote, final Branch refName) {
		final RemoteRegistry remotes2 = getTempRepository().getRemotes();

		final RepositoryConfig remoteConfig2 = remotes2.findConfig(backgroundRemote);
		final BranchSpec branchSpec = remoteConfig2.getBranchSpec();

		for (final RefSpec2 ref2 : getTempRepository().listTrackedFiles()) {
			if (branchSpec.findRefMapping(ref2) == null) {
				continue;
			}

			final RefSpec2 refName1 = ref2;

			final RepositoryDetector remotePaths1 = repository.getRepoLocation();
			final RepositoryDetector remotePaths2 = getTempRepository().getRepoLocation();

			final File backgroundFile = remotePaths2.getFile(ref2);
			final File file = remotePaths1.getFile(refName1);
			if (backgroundFile == null || !backgroundFile.exists() || file == null) {
				// delete log file for ref
				if (file != null && file.exists()) {
					file.delete();
				}
			} else {
				FileUtil.mkdirs(file.getParentFile());
				FileUtil.move(backgroundFile, file);

				// The temporary path is deleted after the move as well.
				backgroundFile.delete();
			}
		}
	}

	/**
	 * Opened from the main repository's detached-repository directory and cached, so all steps of
	 * one perform share a single context. The field is not cleared when deleteRepository closes
	 * that context.
	 */
	private GitContext getTempRepository() {
		if (tempRepository == null) {
			final File tempLocation = repository.getRepoLocation().getDetachedRepositoryDir();
			tempRepository = repository.openSubRepository(tempLocation);
		}
		return tempRepository;
	}

	/**
	 * The root is read before close, and close runs before the recursive delete.
	 */
	private void deleteRepository(final GitContext repository) {
		final File root = repository.getRepoLocation().getRoot();
		repository.close();
		FileUtil.deleteRecursive(root);
	}

	/**
	 * Logs the label, then the whole tree starting with no indent.
	 */
	private void logAndDump(final String type, final TreeDirectory dir, final GitContext repository) {
		Log.get().info(type);
		dumpTree(dir, "", repository);
	}

	/**
	 * Logs the directory line, then each entry indented two spaces deeper than its parent. Tree
	 * entries are loaded from their own id and printed recursively.
	 */
	private void dumpTree(final TreeDirectory parent, final String indent, final GitContext repository) {
		Log.get().info(indent + parent.getPath() + "  " + parent.getCommitId());

		final Iterator<SvnNode> iterator = (Iterator<SvnNode>) parent.iterator();
		while (iterator.hasNext()) {
			final SvnNode entry = iterator.next();

			if (entry.getKind() == EntryType.TREE) {
				final TreeDirectory child = (TreeDirectory) entry;
				// Subtrees are loaded only when they are printed. Load or log failures become a
				// UncheckedKitException without the original cause.
				try {
					child.readTreeRecursive(repository, child.getCommitId(), false);
				} catch (final GitKitException2 ex) {
					throw new UncheckedKitException();
				}

				dumpTree(child, indent + "  ", repository);
			} else {
				try {
					Log.get().info(indent + "  " + entry.getPath() + " " + entry.getCommitId() + " " + entry.getKind() + " ");
				} catch (final GitKitException2 ex) {
					throw new UncheckedKitException();
				}
			}


		}
	}
}
