/*
 * Pushes queued local branches and tags to Subversion remotes, and separately walks a ref's
 * history to report changes in attribute and ignore files. perform runs a fixed sequence: it
 * checks HEAD restrictions, resolves HEAD's branch and remote, rejects duplicate tracking targets,
 * then maps each branch to its remote layout branch, pushes branches directly, hands the rest to
 * PushPlanner and pushes tags last. Every RefUpdate is built in resolveBranch from the shared
 * option fields and refMappings, and each push folds its results into updatedRefs and
 * updatedObjects. Failures either propagate at once under failFast or are collected per ref and
 * thrown together.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.exceptions.PushException;
import com.miratra.svngitkit.core.exceptions.StopException;
import com.miratra.svngitkit.core.internal.BranchResolver;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefHistory;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteResolver;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.diff.CommitNode;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;
import com.miratra.svngitkit.core.internal.diff.TreeDiffer;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributeEntry;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributeGroup;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributeInfo;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributeType;
import com.miratra.svngitkit.core.internal.history.CommitIterator;
import com.miratra.svngitkit.core.internal.layout.LayoutMode;
import com.miratra.svngitkit.core.internal.properties.PropertyProvider;
import com.miratra.svngitkit.core.internal.push.CommitList;
import com.miratra.svngitkit.core.internal.push.PushPlanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

public class PushJob extends AbstractSvnOperation implements BranchResolver {

	/**
	 * Static, so one value is shared by every PushJob in the process rather than held per
	 * instance.
	 */
	static private String configuredName = null;

	public static void setConfiguredName(String configuredName) {
		PushJob.configuredName = configuredName;
	}

	protected static String getConfiguredName() {
		return configuredName;
	}

	/**
	 * Returns true only when the ref has fetched history on a branch other than workBranch, has a
	 * tracking remote, and the branch path currently exists there at the latest revision (-1).
	 * Subversion failures are rethrown wrapped in GitKitException2.
	 */
	public static boolean remoteHasRef(GitContext context, RefSpec2 refSpec2, RefSpec2 workBranch) {
		final RefHistory history = context.history(refSpec2);
		history.refresh();

		if (history.isMissing()) {
			return false;
		}

		final Branch branch = history.getBranch();

		if (branch == null) {
			return false;
		}

		if (branch.getRef().equals(workBranch)) {
			return false;
		}

		final RemoteConfig remoteConfig = history.trackingRemote();
		if (remoteConfig == null) {
			return false;
		}

		// info below resolves branch.getPath() relative to the repository location, so the
		// location is first pointed at the tracking remote's URL.
		final SVNRepository remote = context.session(remoteConfig).getRepository();
		try {
			remote.setLocation(remoteConfig.getLocation().toUrl(), false);
			return remote.info(branch.getPath(), -1) != null;
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Runs pushCommitTrees with a TreeIdCapture writing into a one-element array and swallows a
	 * StopException that ends the walk. The result is whatever was stored in treeId[0], and stays
	 * null when nothing was stored, including when no attribute file is needed and the walk
	 * returns at once.
	 */
	public static CommitId findTreeId(GitContext context, RefSpec2 refSpec2) {
		final CommitId[] treeId = new CommitId[1];
		treeId[0] = null;
		try {
			pushCommitTrees(context, refSpec2, new TreeIdCapture(treeId));
		} catch (StopException e) {
			// nop
		}
		return treeId[0];
	}

	/**
	 * Diffs each consecutive pair of history commits and reports changes to visitor, tagged with
	 * the current commit's id. Example: commits c3, c2, c1 become [c3, c2, c1, null] and give, in
	 * order, c2 against c3, c1 against c2, then the empty tree against c1. An empty history leaves
	 * just [null], so no pair is diffed.
	 */
	public static void pushCommitTrees(GitContext context, RefSpec2 refSpec2, PatternChangeListener visitor) {
		if (!PropertiesManager.needsAttributeFile(context.attributes())) {
			return;
		}

		final List<RevCommit> commits = new ArrayList<RevCommit>();
		final RefHistory history = context.history(refSpec2);
		final CommitIterator commitIterator = history.commits();
		while (commitIterator.hasNext()) {
			commits.add(commitIterator.next());
		}
		// A null is added last so the oldest history commit is diffed against the empty tree.
		// The loop stops one short of the end because every step reads index commitOrdinal + 1.
		commits.add(null);
		for (int commitOrdinal = 0; commitOrdinal < commits.size() - 1; commitOrdinal++) {
			final RevCommit currentCommit = commits.get(commitOrdinal);
			final RevCommit previousCommit = commits.get(commitOrdinal + 1);
			final CommitId currentCommitId = CommitId.ofTree(currentCommit.getTree().getId());
			pushDiffBetween(
				context,
				previousCommit == null ? null : CommitId.ofTree(previousCommit.getTree().getId()),
				currentCommitId,
				visitor,
				CommitId.ofCommit(currentCommit.getId()));
		}
	}

	/**
	 * Branches queued by addBranch; pushBranches removes the ones it handles, and whatever remains
	 * goes to PushPlanner.
	 */
	private final List pendingBranches;
	private final List pendingTags;
	/**
	 * Maps each ref being pushed to its layout branch and remote name; resolveBranchTargets and
	 * pushTag fill it, and resolveBranch reads it.
	 */
	private final Map<RefSpec2, RefUpdatePair> refMappings;
	/**
	 * Per-ref limits recorded by setRefLimit and passed unchanged to PushPlanner.
	 */
	private final Map<RefSpec2, Integer> refLimits;
	private FetchListener sessionSettings;
	private boolean alwaysPush;
	private boolean force;
	private boolean replaceCommit;
	private boolean createBranch;
	private boolean tagsSelected;
	private boolean pushTags;
	private boolean failFast;
	private PropertyProvider updatePolicy;
	private boolean trackAll;
	private LayoutMode layoutMode;
	private Collection refFilter;
	private boolean dryRun;
	private boolean updateTrackingRefs;
	/**
	 * Null unless setPathCache(true) was called; the same CommitList is then handed to every
	 * RefUpdate built in resolveBranch.
	 */
	private CommitList pathCache;
	private final Merger merger;
	/**
	 * Results accumulated across all pushes: updatedRefs maps keys to their current CommitId, and
	 * updatedObjects holds ref keys or bare ids; mergeTargets and addUpdatedObjects fill them.
	 */
	private final Map updatedRefs;
	private final Set updatedObjects;
	private boolean allowLocalCommits;
	private Branch headSpec;
	private NamePrefix headRemote;

	public PushJob(GitContext context, Merger merger) {
		super(context);
		this.merger = merger;
		pendingBranches = new ArrayList();
		pendingTags = new ArrayList();
		refMappings = new HashMap<RefSpec2, RefUpdatePair>();
		refLimits = new HashMap<RefSpec2, Integer>();
		pathCache = null;
		updatedRefs = new HashMap();
		updatedObjects = new HashSet();
	}

	public Map getUpdatedRefs() {
		return updatedRefs;
	}

	public Set getUpdatedObjects() {
		return updatedObjects;
	}

	@Override
	protected void perform(final SyncListener syncListener) {
		// resolveHead has to run before checkDuplicateTargets, which calls headSpec.getRef() for a
		// queued HEAD and would throw NullPointerException on an unset headSpec.
		checkNoHeadReplace();
		resolveHead();
		checkDuplicateTargets();
		pushAll(syncListener);
	}

	/**
	 * Branches are pushed before tags. With failFast the first failure propagates; otherwise the
	 * failures are collected per ref and thrown together at the end.
	 */
	private void pushAll(final SyncListener syncListener) {
		final Map failures = new HashMap();
		pushAllRefs(syncListener, failures);
		pushTags(syncListener, failures);
		if (!failFast && failures.size() > 0) {
			throwPushErrors(failures);
		}
	}

	private void throwPushErrors(Map failures) {
		// A single failure is rethrown unchanged. Two or more become one GitKitException2 with a
		// heading line followed by one "ref : message" line per failed ref.
		if (failures.size() == 1) {
			throw (GitKitException2) firstValue(failures);
		}

		final StringBuilder builder = new StringBuilder();
		builder.append("Unable to push the following references:\n");
		final Set<Map.Entry<RefSpec2, GitKitException2>> entries = failures.entrySet();
		for (final Map.Entry<RefSpec2, GitKitException2> entry : entries) {
			final RefSpec2 ref = entry.getKey();
			final GitKitException2 error = entry.getValue();
			builder.append(ref);
			builder.append(" : ");
			builder.append(error.getMessage());
			builder.append('\n');
		}
		throw new GitKitException2(builder.toString());
	}

	private Object firstValue(Map failures) {
		Iterator iterator = failures.values().iterator();
		Log.check(iterator.hasNext());
		return iterator.next();
	}

	/**
	 * Order matters: refMappings must hold every pending branch before pushBranches and the
	 * planner build updates from it, and pushBranches shrinks pendingBranches before the planner
	 * receives it.
	 */
	private void pushAllRefs(final SyncListener syncListener, Map failures) {
		resolveBranchTargets();
		pushBranches(syncListener);
		runPushPlan(syncListener, failures);
	}

	private void pushTags(final SyncListener syncListener, Map failures) {
		final Iterator iterator = pendingTags.iterator();
		while (iterator.hasNext()) {
			final RefSpec2 tagSpec2 = (RefSpec2) iterator.next();
			try {
				pushTag(tagSpec2, syncListener);
			} catch (PushException e) {
				// With failFast one failed tag aborts every remaining tag; otherwise the failure
				// is recorded under the tag and the loop goes on.
				if (failFast) {
					throw e;
				}

				if (failures != null) {
					failures.put(tagSpec2, e);
				}
				Log.logger().warn("Unable to push tag " + tagSpec2 + ": " + e.getMessage() + "; continuing with other tags (if any)", e);
			}
		}
	}

	/**
	 * The remote layout must have a wildcard tag spec, and the tag name is resolved as a child of
	 * it. This throws GitKitException2 when there is no tag spec, the spec is not a wildcard, the
	 * name gives no child, the ref does not resolve, or the tag history has no branch.
	 */
	private void pushTag(final RefSpec2 tagSpec2, final SyncListener syncListener) {
		final RefHistory tagHistory = context.history(tagSpec2);
		tagHistory.refresh();
		final RemoteConfig remoteConfig = tagHistory.remote();
		final BranchSpec branchSpec = remoteConfig.getBranchSpec();
		final Branch tagLayout = branchSpec.getTagSpec();
		if (tagLayout == null) {
			throw new GitKitException2("Tags are not supported by repository layout of remote " + remoteConfig.getName());
		}
		if (!tagLayout.isWildcard()) {
			throw new GitKitException2("Tags spec " + tagLayout + " is not a wildcard, check layout of remote " + remoteConfig.getName());
		}
		final Branch tagRef = findLayoutRef(tagSpec2, tagLayout);
		if (tagRef == null) {
			throw new GitKitException2("Unable to push tag " + tagSpec2 + ": it points to a commit that contradicts the repository layout");
		}
		final CommitId tagId = context.resolveRef(tagSpec2, false);
		if (tagId == null) {
			throw new GitKitException2("Unable to resolve tag " + tagSpec2);
		}
		final Branch trunkInfo = tagHistory.getBranch();
		if (trunkInfo == null) {
			throw new GitKitException2("Unable to push tag " + tagSpec2 + ": it points to no fetched commit");
		}
		final String message = buildTagMessage(
			tagSpec2,
			tagId,
			trunkInfo.getPath(),
			tagHistory.revision());
		// The mapping is stored before createRefPush is called. Tag updates always get allowNew
		// false and replaceCommit true, whatever the job-level replaceCommit is.
		refMappings.put(tagSpec2, new RefUpdatePair(tagRef, remoteConfig.getName()));
		final RefUpdate tagUpdate = createRefPush(tagSpec2);
		tagUpdate.setMessage(message);
		tagUpdate.setAllowNew(false);
		tagUpdate.setReplaceCommit(true);
		tagUpdate.pushTag(syncListener);
		// addUpdatedObjects consults updatedRefs as it stands before this update's refs are merged
		// in on the next line.
		addUpdatedObjects(updatedObjects, tagUpdate.getUpdatedObjects());
		mergeTargets(updatedRefs, tagUpdate.getUpdatedRefs());
	}

	/**
	 * Uses the full message of an annotated tag and the default otherwise. Example: rev
	 * "branches/x" and branchRevision 42 give "Added a tag for /branches/x:42" plus a newline. The
	 * RevWalk is disposed in finally on every path.
	 */
	private String buildTagMessage(final RefSpec2 tagSpec2, final CommitId tagId, final String rev, final long branchRevision) {
		final String defaultMessage = "Added a tag for /" + rev + ":" + branchRevision + "\n";
		final RevWalk walk = new RevWalk(context.repository());
		try {
			final String message = readTagMessage(tagSpec2, tagId, walk);
			return message != null
				? message
				: defaultMessage;
		} catch (MissingObjectException e) {
			throw GitKitException2.wrap(e);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			walk.dispose();
		}
	}

	/**
	 * Returns the full message for an annotated tag, and null for a ref pointing straight at a
	 * commit so the caller uses its default. Any other object type throws.
	 */
	private String readTagMessage(final RefSpec2 tagSpec2, final CommitId tagId, final RevWalk walk) throws IOException {
		final RevObject tagObject = walk.parseAny(tagId.toObjectId());
		if (tagObject.getType() == Constants.OBJ_TAG) {
			walk.parseBody(tagObject);
			Log.check(tagObject instanceof RevTag);
			return ((RevTag) tagObject).getFullMessage();
		} else if (tagObject.getType() == Constants.OBJ_COMMIT) {
			return null;
		} else {
			throw new GitKitException2(tagSpec2 + " is neither tag or commit");
		}
	}

	/**
	 * HEAD takes the branch and remote captured by resolveHead. Any other branch goes through its
	 * tracked branch, its remote name and that remote's layout, and fails when the remote name or
	 * the layout branch cannot be found.
	 */
	private void resolveBranchTargets() {
		final Iterator<RefSpec2> iterator = pendingBranches.iterator();
		while (iterator.hasNext()) {
			final RefSpec2 localSpec2 = iterator.next();
			NamePrefix remoteName;
			Branch pushRef;

			final RemoteResolver resolver = context.remotes();
			if (localSpec2.equals(RefSpec2.HEAD)) {
				pushRef = this.headSpec;
				remoteName = this.headRemote;
			} else {
				final RefSpec2 workSpec2 = context.trackedBranch(localSpec2);
				remoteName = context.remoteName(localSpec2);
				if (remoteName == null) {
					throw new GitKitException2("Can't resolve remote for branch " + localSpec2);
				}
				final RemoteConfig remote = resolver.remoteFor(remoteName);
				final BranchSpec branchSpec = remote.getBranchSpec();
				pushRef = branchSpec.findBranch(workSpec2);
				if (pushRef == null) {
					throw new GitKitException2("Bad layout");
				}
			}
			refMappings.put(localSpec2, new RefUpdatePair(pushRef, remoteName));
		}
	}

	@Override
	protected void beforePerform() {
		Log.check(merger);
		if (pushTags) {
			Log.check(tagsSelected);
		}
	}

	@Override
	public RefUpdate resolveBranch(RefSpec2 refSpec2) {
		final RefUpdatePair mapping = refMappings.get(refSpec2);
		final RefUpdate update = new RefUpdate(context, merger);
		update.setRef(refSpec2);
		update.setAlwaysPush(this.getAlwaysPush());
		update.setBranch(mapping.from);
		update.setReplaceCommit(replaceCommit);
		update.setCreateBranch(createBranch);
		update.setRemote(mapping.to);
		update.setRefFilter(refFilter);
		update.setSessionSettings(sessionSettings);
		update.setForce(force);
		update.setPushTags(pushTags);
		update.setTagsSelected(tagsSelected);
		update.setPropertyProvider(updatePolicy);
		update.setTrackAll(trackAll);
		update.setLayoutMode(layoutMode);
		update.setDryRun(getDryRun());
		update.setUpdateTrackingRefs(updateTrackingRefs);
		update.setPathCache(pathCache);
		this.setForce(true);
		return update;
	}

	@Override
	public void execute(SyncListener syncListener) {
		super.execute(syncListener);
	}

	@Override
	protected void init() {
		this.setDryRun(false);
		this.setAlwaysPush(true);
		this.setReplaceCommit(false);
		this.setForce(false);
		this.setPushTags(false);
		this.setUpdatePolicy(PropertyProvider.DEFAULT);
		this.setFailFast(true);
		this.setTrackAll(true);
		this.setLayoutMode(LayoutMode.DEFAULT);
		this.setRefFilter((Collection) null);
		this.setAllowLocalCommits(false);
		this.setUpdateTrackingRefs(true);
	}

	public void setSessionSettings(FetchListener sessionSettings) {
		this.sessionSettings = sessionSettings;
	}

	public void setAlwaysPush(boolean alwaysPush) {
		this.alwaysPush = alwaysPush;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setReplaceCommit(boolean allowRewrite) {
		this.replaceCommit = allowRewrite;
	}

	public void setCreateBranch(boolean createBranch) {
		this.createBranch = createBranch;
	}

	public void setTagsSelected(boolean tagsSelected) {
		this.tagsSelected = tagsSelected;
	}

	public void setPushTags(boolean pushTags) {
		// Turning pushTags on also selects tags; turning it off leaves tagsSelected as it was.
		this.pushTags = pushTags;
		if (pushTags) {
			setTagsSelected(pushTags);
		}
	}

	public void setFailFast(boolean failFast) {
		this.failFast = failFast;
	}

	public void setUpdatePolicy(PropertyProvider updateProperties) {
		this.updatePolicy = updateProperties;
	}

	public void setTrackAll(boolean trackAll) {
		this.trackAll = trackAll;
	}

	public void setLayoutMode(LayoutMode layoutMode) {
		this.layoutMode = layoutMode;
	}

	public void setRefFilter(Collection refFilter) {
		this.refFilter = refFilter;
	}

	public void setAllowLocalCommits(boolean allowLocalCommits) {
		this.allowLocalCommits = allowLocalCommits;
	}

	public void setPathCache(boolean enabled) {
		this.pathCache = enabled ? new CommitList() : null;
	}

	/**
	 * Unless allowLocalCommits is set, the tag is rejected when the commit index's findLocal
	 * returns null for the commit the ref points at.
	 */
	public void addTag(RefSpec2 refSpec2) throws GitKitException2 {
		if (!allowLocalCommits) {
			final CommitId commitId = context.refCommit(refSpec2);
			if (context.commitIndex().findLocal(commitId) == null) {
				throw new GitKitException2("Cannot push tag " + refSpec2 + ": it points to a local commit");
			}
		}
		pendingTags.add(refSpec2);
	}

	public void addBranch(RefSpec2 branchSpec2) throws GitKitException2 {
		// HEAD skips the configured-branch check; its tracking is resolved later by resolveHead.
		if (!branchSpec2.equals(RefSpec2.HEAD)) {
			if (!context.isConfigured(branchSpec2)) {
				throw new GitKitException2("Branch '" + branchSpec2 + "' has not been configured yet.");
			}
		}
		pendingBranches.add(branchSpec2);
	}

	public void setRefLimit(RefSpec2 refSpec2, int limit) {
		refLimits.put(refSpec2, limit);
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public boolean getAlwaysPush() {
		return alwaysPush;
	}

	public boolean getDryRun() {
		return dryRun;
	}

	public void setUpdateTrackingRefs(boolean updateTrackingRefs) {
		this.updateTrackingRefs = updateTrackingRefs;
	}

	private Branch findLayoutRef(RefSpec2 refSpec2, Branch layoutSpec) {
		return layoutSpec.resolveChild(refSpec2.getTagName());
	}

	private void pushBranches(SyncListener syncListener) {
		// A branch whose history refresh returns a positive count stays in pendingBranches for the
		// push plan. Every other branch is pushed here only when alwaysPush is set or its remote
		// path is absent, and is removed from the list either way.
		final Iterator iterator = pendingBranches.iterator();
		while (iterator.hasNext()) {
			final RefSpec2 refSpec2 = (RefSpec2) iterator.next();
			final RefHistory history = context.history(refSpec2);
			if (history.refresh() > 0) {
				continue;
			}
			if (getAlwaysPush() || !remoteRefExists(refSpec2)) {
				final RefUpdate update = createRefPush(refSpec2);
				update.setReplaceCommit(replaceCommit);
				update.pushBranch(syncListener);
				addUpdatedObjects(updatedObjects, update.getUpdatedObjects());
				mergeTargets(updatedRefs, update.getUpdatedRefs());
			}
			iterator.remove();
		}
	}

	private boolean remoteRefExists(RefSpec2 refSpec2) {
		final NamePrefix remoteName = context.remoteName(refSpec2);
		if (remoteName == null) {
			throw new GitKitException2("Unable to push " + refSpec2 + ": unable to resolve its remote section");
		}
		final RemoteConfig remoteConfig = context.remotes().remoteFor(remoteName);
		final SvnSession remoteSession = context.session(remoteConfig);
		final String workBranchName = remoteBranchName(refSpec2, remoteConfig);
		final SVNRepository remote = remoteSession.getRepository();
		try {
			// Revision -1 asks about the latest revision; a null or NONE kind counts as absent.
			final SVNNodeKind nodeKind = remote.checkPath(workBranchName, -1);
			return nodeKind != null && nodeKind != SVNNodeKind.NONE;
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Maps the ref's tracked branch to a branch of the remote layout and returns that branch's
	 * path, failing when the layout has no such branch.
	 */
	private String remoteBranchName(RefSpec2 refSpec2, RemoteConfig remoteConfig) throws GitKitException2 {
		final BranchSpec layout = remoteConfig.getBranchSpec();
		final RefSpec2 trackingRef = context.trackedBranch(refSpec2);
		final Branch workingBranch = layout.findBranch(trackingRef);
		if (workingBranch == null) {
			throw new GitKitException2("Unable to push " + refSpec2 + ": its tracked branch " + trackingRef + " contradicts the layout");
		}
		return workingBranch.getPath();
	}

	private void runPushPlan(final SyncListener syncListener, Map failures) {
		final PushPlanner pushPlanner = new PushPlanner(context, pendingBranches, refLimits);
		// Dependency-aware planning is on exactly when local commits are allowed.
		pushPlanner.setDependencyAware(this.allowLocalCommits);
		pushPlanner.push(this, failFast, pushTags, syncListener, failures);
		addUpdatedObjects(updatedObjects, pushPlanner.getPushedIds());
		mergeTargets(updatedRefs, pushPlanner.getRewritten());
	}

	private void checkNoHeadReplace() {
		// Commit replacement and branch creation both refuse a queued HEAD.
		if (replaceCommit || createBranch) {
			if (pendingBranches.contains(RefSpec2.HEAD)) {
				throw new GitKitException2("Replacing existing commit with HEAD or creating branch from HEAD is not allowed");
			}
		}
	}

	private void resolveHead() {
		if (!pendingBranches.contains(RefSpec2.HEAD)) {
			return;
		}
		// HEAD needs fetched history with a tracking remote; its branch and remote name are kept
		// for resolveBranchTargets and checkDuplicateTargets.
		final RefHistory history = context.history(RefSpec2.HEAD);
		history.refresh();
		final RemoteConfig remoteConfig = history.trackingRemote();
		if (history.isMissing() || remoteConfig == null) {
			throw new GitKitException2("Cannot derive tracking branch for HEAD from the history");
		}
		headRemote = remoteConfig.getName();
		headSpec = history.getBranch();
	}

	/**
	 * Rejects a branch that tracks no remote branch, and any push in which two queued branches
	 * track the same one. Example: if local a and b both track trunk, the second one seen fails
	 * with a message naming both.
	 */
	private void checkDuplicateTargets() {
		final Map usedTrackers = new HashMap();
		final Iterator iterator = pendingBranches.iterator();
		while (iterator.hasNext()) {
			final RefSpec2 sourceRefSpec2 = (RefSpec2) iterator.next();
			final RefSpec2 trackerSpec2;
			if (sourceRefSpec2 != RefSpec2.HEAD) {
				trackerSpec2 = context.trackedBranch(sourceRefSpec2);
			} else {
				trackerSpec2 = headSpec.getRef();
			}
			if (trackerSpec2 == null) {
				throw new GitKitException2("Cannot push branch " + sourceRefSpec2 + " that doesn't track any remote branch");
			}
			final RefSpec2 oldUsage = (RefSpec2) usedTrackers.get(trackerSpec2);
			if (oldUsage != null) {
				throw new GitKitException2("Pushing of two local branches " + sourceRefSpec2 + " and " + oldUsage + " that track the same remote branch " + trackerSpec2
						+ " is not allowed in a single push operation");
			}
			usedTrackers.put(trackerSpec2, sourceRefSpec2);
		}
	}

	private RemoteConfig findRemote(RefSpec2 refSpec2) {
		final RefHistory history = context.history(refSpec2);
		history.refresh();
		if (history.isMissing()) {
			return null;
		}
		return history.trackingRemote();
	}

	/**
	 * Adds each pushed id to updatedObjects, except that an id equal to the value of some
	 * updatedRefs entry is replaced by that entry's key. Example: with updatedRefs {A→X} and
	 * pushedIds {X, Y}, updatedObjects gains A and Y. The lookup reads the field updatedRefs, not
	 * a parameter.
	 */
	private void addUpdatedObjects(Set updatedObjects, Set pushedIds) {
		final Iterator<CommitId> iterator = pushedIds.iterator();
		while (iterator.hasNext()) {
			final CommitId oldCommit = (CommitId) iterator.next();
			boolean found = false;
			final Set<Map.Entry> refs = updatedRefs.entrySet();
			for (Map.Entry entry : refs) {
				final CommitId newCommit = (CommitId) entry.getValue();
				if (newCommit.equals(oldCommit)) {
					updatedObjects.add(entry.getKey());
					found = true;
					break;
				}
			}
			if (!found) {
				updatedObjects.add(oldCommit);
			}
		}
	}

	/**
	 * Folds rewritten (old id → new id) into targets. Example: targets {r→c1} and rewritten
	 * {c1→c2, c3→c4} give {r→c2, c3→c4}.
	 */
	private void mergeTargets(final Map targets, final Map rewritten) {
		// The keys to add are computed before any value is updated; computed afterwards, c1 would
		// no longer be among the values and would be added as a new entry too.
		final Set addedEntries = new HashSet();
		addedEntries.addAll(rewritten.keySet());
		addedEntries.removeAll(targets.values());
		for (final Iterator iterator = targets.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final CommitId oldId = (CommitId) entry.getValue();
			final CommitId newId = (CommitId) rewritten.get(oldId);
			if (newId != null) {
				entry.setValue(newId);
			}
		}
		for (final Iterator iterator = addedEntries.iterator(); iterator.hasNext();) {
			final CommitId id = (CommitId) iterator.next();
			targets.put(id, rewritten.get(id));
		}
	}

	/**
	 * Node 0 is the left (previous) tree and node 1 the right, matching AttributesDiffHandler's
	 * getNode(0) and getNode(1). A null id becomes NodeEntry.EMPTY, so the first commit is
	 * compared with nothing. IOException and SVNException are wrapped in GitKitException2.
	 */
	private static void pushDiffBetween(GitContext context, CommitId leftTreeId, CommitId rightTreeId, PatternChangeListener visitor, CommitId commitId) {
		final TreeDiffer differ = new TreeDiffer();
		differ.addNode(leftTreeId == null ? NodeEntry.EMPTY : new CommitNode(context, leftTreeId));
		differ.addNode(rightTreeId == null ? NodeEntry.EMPTY : new CommitNode(context, rightTreeId));
		differ.setFilter(ChangeFilter.COPY_PAIR);
		differ.setListener(new AttributesDiffHandler(context, visitor, commitId));
		try {
			differ.run();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * A null group counts as an empty list. The listener receives both the raw groups and the
	 * filtered lists, and only when the filtered lists differ.
	 */
	static void notifyDiff(AttributeType type, AttributeGroup left, AttributeGroup right, PatternChangeListener visitor, CommitId commitId) {
		Log.check(visitor);
		final List leftEntries = left == null ? Collections.emptyList() : left.getEntries();
		final List rightEntries = right == null ? Collections.emptyList() : right.getEntries();

		// Drop entries without info and entries flagged for this file type
		final List leftFilteredEntries = filterIgnoredEntries(type, leftEntries);
		final List rightFilteredEntries = filterIgnoredEntries(type, rightEntries);

		// Report only when the filtered entry lists differ
		if (!entriesEqual(leftFilteredEntries, rightFilteredEntries)) {
			visitor.onChange(commitId, type, left, right, leftFilteredEntries, rightFilteredEntries);
		}
	}

	/**
	 * Comparison is positional, so the same entries in a different order count as a change.
	 */
	private static boolean entriesEqual(List leftEntries, List rightEntries) {
		if (leftEntries.size() != rightEntries.size()) {
			return false;
		}
		final int size = leftEntries.size();
		for (int ordinal = 0; ordinal < size; ordinal++) {
			final AttributeEntry leftEntry = (AttributeEntry) leftEntries.get(ordinal);
			final AttributeEntry rightEntry = (AttributeEntry) rightEntries.get(ordinal);
			if (!leftEntry.sameAs(rightEntry)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a new list and leaves the input unchanged. Example: for GIT_IGNORE an entry whose
	 * info reports isGitIgnoreRule is dropped even if isGitAttributesRule is false. For any other
	 * type, every entry with info is kept.
	 */
	private static List filterIgnoredEntries(AttributeType type, List entries) {
		final List filteredEntries = new ArrayList();
		for (final Iterator<AttributeEntry> entryIterator = entries.iterator(); entryIterator.hasNext();) {
			final AttributeEntry entry = entryIterator.next();
			final AttributeInfo info = entry.getInfo();
			if (info == null) {
				continue;
			}
			final boolean ignoreRule;
			switch (type) {
				case GIT_ATTRIBUTES:
					ignoreRule = info.isGitAttributesRule();
					break;
				case GIT_IGNORE:
					ignoreRule = info.isGitIgnoreRule();
					break;
				default:
					ignoreRule = false;
					break;
			}
			if (ignoreRule) {
				continue;
			}
			filteredEntries.add(entry);
		}
		return filteredEntries;
	}

}
