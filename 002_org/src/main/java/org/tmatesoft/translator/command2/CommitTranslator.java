/*
 * Turns one batch of Git ref updates into Subversion revisions and then records how each Git
 * commit maps to the revision it produced. findRevision groups the batch's commands by their
 * resolved branch binding and merges neighbouring commands that can be combined. It then folds
 * every deletion into the first non-deletion command and passes each resulting context to
 * commitRevision. commitRevision cleans the author, reconfigures authentication, clamps the date,
 * picks a base revision and runs an SvnCommitter. After that it writes revision metadata, marks,
 * notes entries and Git refs. revisionMap and lastRevision carry state from one commit to the
 * next, so the same instance has to see commits in order.
 */
package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.TextUtil;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.ExecutionTiming;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitMode;
import com.miratra.svngitkit.core.fetch.RefChangeListener;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.SvnCommitter;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.TransactionTiming;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RetryPolicy;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.config.NoteConfig;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.commitsync.ChangeKind;
import org.tmatesoft.translator.commitsync.PathChange;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.repository.RevisionMetadataMode;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.auth.SvnAuthProvider;

/**
 * One instance accumulates revisionMap and lastRevision across every commitRevision call, so later
 * commits depend on what earlier ones recorded.
 */
public class CommitTranslator {

	/**
	 * Used by loadCommitNotes when a note placeholder gives no notes ref of its own.
	 */
	public static final String NOTES_REF_NAME = "refs/notes/commits";

	private final GitSvnRepository gitRepo;
	private final FetchState svnSession;
	private final RepositoryLayout urlMapper;
	private final AtticRefFactory treeBuilder;
	private final IdentityResolver mapping;
	private final boolean forceRefUpdate;
	private final boolean keepDates;
	private final boolean allowEmpty;
	private final boolean keepEmptyCommits;
	private final RevisionPropertyMapping propertyProvider;
	private final CommitMessageTemplate templateEngine;
	/**
	 * May be null, in which case no authentication manager is attached to sessions or to the ref
	 * mapper's pool.
	 */
	private SvnAuthProvider authProvider;
	/**
	 * May be null; every should* switch below then returns true and the other getters fall back to
	 * fixed defaults.
	 */
	private TranslationOptions options;
	private final CommitOption commitSettings;
	/**
	 * Maps a branch path to the last revision committed there; it is handed by reference to each
	 * SvnCommitter, so the committer sees entries added by earlier commits.
	 */
	private Map revisionMap;
	/**
	 * Stays -1 until the first successful commit; resolveRevision uses it only once it is
	 * positive.
	 */
	private long lastRevision;
	/**
	 * May be null, in which case recordMark silently drops every mapping record.
	 */
	private List pendingMarks;

	/**
	 * "\r\n" is tried first, so a Windows line ending collapses to one newline instead of two.
	 */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");

	public CommitTranslator(GitSvnRepository gitRepo, FetchState svnSession, IdentityResolver mapping, RepositoryLayout urlMapper, AtticRefFactory treeBuilder, boolean forceRefUpdate, boolean keepDates, boolean allowEmpty, boolean keepEmptyCommits, RevisionPropertyMapping propertyProvider, CommitMessageTemplate templateEngine, SvnAuthProvider authProvider, TranslationOptions options, List pendingMarks, CommitOption commitSettings) {
		this.gitRepo = gitRepo;
		this.svnSession = svnSession;
		this.mapping = mapping;
		this.urlMapper = urlMapper;
		this.treeBuilder = treeBuilder;
		this.forceRefUpdate = forceRefUpdate;
		this.keepDates = keepDates;
		this.allowEmpty = allowEmpty;
		this.keepEmptyCommits = keepEmptyCommits;
		this.propertyProvider = propertyProvider;
		this.templateEngine = templateEngine;
		this.authProvider = authProvider;
		this.options = options;
		this.pendingMarks = pendingMarks;
		this.commitSettings = commitSettings;
		this.revisionMap = new HashMap();
		this.lastRevision = -1;
	}

	/**
	 * Returns the task's commit results in plan order; an entry is null when a context produced no
	 * new revision but could still be mapped to its base revision.
	 */
	public TranslationResult findRevision(CommitTask request) {
		// A task with a skip rule produces no commits and an empty result.
		if (request.getSkipRule() != null) {
			return new TranslationResult(request, Collections.emptyList());
		}

		// Message and author are computed once and shared by every revision this task produces.
		final String message = request.describeCommit(urlMapper);
		final String author = request.describeEntry(mapping);
		final Date date = request.getDate();
		final CommitInfo info = request.getOptions();

		final List changes = getChanges(request);
		final List nodes = planCommits(changes);
		final List result = new ArrayList();

		// Runs before the first commit so that revision 0 of an empty repository gets a date no
		// later than the first translated revision.
		if (shouldCheckRoot()) {
			prepareRepositoryDate(date);
		}

		for (Object node : nodes) {
			ReferenceCommandContext context = (ReferenceCommandContext) node;

			SVNCommitInfo commitInfo = commitRevision(message, author, date, info, context);
			result.add(commitInfo);
		}

		return new TranslationResult(request, result);
	}

	/**
	 * Splits deletions from the other changes, because deletions are not committed on their own
	 * while any other change exists.
	 */
	private List planCommits(List changes) {
		if (changes.size() == 0) {
			return Collections.emptyList();
		} else {
			final List deletions = new ArrayList();
			final List others = new ArrayList();
			splitDeletions(changes, deletions, others);

			return buildCommitNodes(deletions, others);
		}
	}

	/**
	 * Example: others [M1, C1] and deletions [D1, D2] give context(M1 carrying {D1, D2}) and
	 * context(C1). With no others, each deletion gets its own context; the carried set is a
	 * HashSet, so the deletions' order is not kept.
	 */
	private List buildCommitNodes(List deletions, List others) {
		final List nodes = new ArrayList(others.size());

		if (others.size() == 0) {
			for (Object deletion : deletions) {
				ReferenceCommand change = (ReferenceCommand) deletion;
				nodes.add(new ReferenceCommandContext(this, change));
			}
		} else {
			// the first non-deletion change also carries all deletions
			ReferenceCommandContext root = new ReferenceCommandContext(this, (ReferenceCommand) others.get(0));
			root.setRefs(new HashSet(deletions));
			nodes.add(root);

			for (int i = 1; i < others.size(); i++) {
				nodes.add(new ReferenceCommandContext(this, (ReferenceCommand) others.get(i)));
			}
		}
		return nodes;
	}

	/**
	 * Both output lists keep the relative order of the input.
	 */
	private void splitDeletions(List changes, List deletions, List others) {
		for (Object change1 : changes) {
			ReferenceCommand change = (ReferenceCommand) change1;
			if (change.getPathChange().getKind() == ChangeKind.DELETION) {
				deletions.add(change);
			} else {
				others.add(change);
			}
		}
	}

	/**
	 * Sets svn:date on revision 0, and only when the repository has no revisions yet.
	 */
	private void prepareRepositoryDate(Date date) {
		if (!isEmptyRepository()) {
			return;
		}

		SVNRepository repository = openRepository();
		// Hooks are switched off on a local FS repository so that changing a revision property is
		// not blocked or handled by repository hooks.
		if (repository instanceof FSRepository) {
			FSRepository fs = (FSRepository) repository;
			fs.setHooksEnabled(false);
		}

		try {
			updateCreationDate(repository, date);
		} finally {
			repository.closeSession();
		}
	}

	/**
	 * A positive fetched revision answers the question without opening a session; otherwise the
	 * repository counts as empty when its latest revision is 0. Any SVNException is rethrown
	 * wrapped.
	 */
	private boolean isEmptyRepository() {
		try {
			if (svnSession.getFetchedRevision() > 0) {
				return false;
			}
			SVNRepository repository = openRepository();
			try {
				return repository.getLatestRevision() == 0;
			} finally {
				repository.closeSession();
			}
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Opens a session through the fetch state and attaches the current authentication manager when
	 * a provider exists.
	 */
	private SVNRepository openRepository() {
		SVNRepository repository = svnSession.openRepository();
		SvnAuthProvider auth = authProvider;
		if (auth != null) {
			auth.isReadOnly();
			repository.setAuthenticationManager(auth.getAuthManager());
		}
		return repository;
	}

	/**
	 * The date is formatted in SVN's own date format; a failure is only logged, so translation
	 * goes on with the old creation date.
	 */
	private void updateCreationDate(SVNRepository repository, Date date) {
		SVNPropertyValue dateProp = SVNPropertyValue.create(SVNDate.formatDate(date, true));
		try {
			repository.setRevisionPropertyValue(0, SVNRevisionProperty.DATE, dateProp);
		} catch (SVNException e) {
			Log.getLog().error(e, "Unable to update repository creation date.");
		}
	}

	/**
	 * Order matters: the author is cleaned before it drives authentication, and the base branch
	 * and revision are chosen before the commit so they can serve as a fallback mapping when no
	 * revision is created.
	 */
	public SVNCommitInfo commitRevision(String message, String author, Date date, CommitInfo commitInfo, ReferenceCommandContext context) {
		author = stripControlChars(author);
		configureAuth(gitRepo, author);
		date = adjustDate(date);
		final BranchBinding baseBranch = getSourceBranch(context.getCommand());
		long commitAgainst = chooseRevisionBase(context);
		SVNCommitInfo info = performCommit(message, author, date, commitInfo, context, baseBranch, commitAgainst);

		if (info != null) {
			final long revision = info.getNewRevision();
			lastRevision = revision;
			// The mapping key comes from the command's own ref, which can differ from baseBranch
			// when a creation copies from another branch.
			BranchBinding sourceBranch = resolveBinding(context.getCommand().getRefKey());

			if (context.getCommand().getPathChange().getKind() != ChangeKind.DELETION) {
				if (sourceBranch != null) {
					addRevisionMapping(sourceBranch.getPath(), revision);
				}
			} else {
				// A deleted branch is recorded under its parent path; for example, deleting
				// "branches/x" in r42 stores revisionMap["branches"] = 42. The root path "" has no
				// parent and is skipped.
				if (sourceBranch != null && sourceBranch.getPath().length() > 0) {
					addRevisionMapping(PathUtils.getParent(sourceBranch.getPath()), revision);
				}
			}

			mapCommitRevision(context, revision);
			if (shouldPersistMarks()) {
				markCommit(context);
			}
			if (shouldMapRevisions()) {
				setRevision(revision);
			}
		} else {
			// No revision was produced, so the Git commit is mapped to the revision it was based
			// on; without a base branch and revision there is nothing to map it to, and the whole
			// translation fails.
			if (baseBranch != null && commitAgainst >= 0) {
				cacheChange(context.getCommand(), baseBranch, commitAgainst);
				if (shouldPersistMarks()) {
					applyChange(context.getCommand());
				}
			} else {
				throw new GitKitException2("Commit " + context.getCommand().getRefUpdate().getNewCommit() + " wasn't translated to any of SVN revisions, so we can't set commit to revision mapping on it");
			}
		}

		return info;
	}

	/**
	 * Builds the committer, finishes it with the shared commit settings and returns its commit
	 * info, which may be null.
	 */
	private SVNCommitInfo performCommit(String message, String author, Date date, CommitInfo commit, ReferenceCommandContext context, BranchBinding baseBranch, long commitAgainst) {
		SvnCommitter commitContext = createCommitContext(message, author, date, commit, context, baseBranch, commitAgainst);

		try {
			commitContext.finish(commitSettings);
		} catch (FlaggedException e) {
			// The ref mapper is reset before the exception propagates, so no half-built state from
			// the failed commit is kept.
			gitRepo.getRefMapper().reset();
			throw e;
		}

		return commitContext.getCommitInfo();
	}

	/**
	 * Switches the SVN user to the commit's author before each commit.
	 */
	private void configureAuth(GitSvnRepository gitRepo, String username) {
		SvnAuthProvider auth = authProvider;
		if (auth == null) {
			return;
		}

		boolean usernameChanged = auth.changeUsername(username);
		ISVNAuthenticationManager authManager = auth.getAuthManager();
		ISVNRepositoryPool pool = gitRepo.getRefMapper().getPool();
		// Pooled sessions opened under the previous user are dropped so that none are reused with
		// the wrong credentials; the manager is set again either way.
		if (usernameChanged) {
			pool.dispose();
		}
		pool.setAuthenticationManager(authManager);
	}

	/**
	 * The main command and every deletion it carries are all mapped to the same revision.
	 */
	private void mapCommitRevision(ReferenceCommandContext context, long revision) {
		mapChangeRevision(context.getCommand(), revision);
		Set refs = context.getRefs();
		if (refs != null) {
			for (Object ref1 : refs) {
				ReferenceCommand ref = (ReferenceCommand) ref1;
				mapChangeRevision(ref, revision);
			}
		}
	}

	/**
	 * A command with a new commit gets a notes entry (when enabled), metadata and a mark. A
	 * command without one, such as a branch deletion, still gets a mark, but with the zero commit
	 * id.
	 */
	private void mapChangeRevision(ReferenceCommand change, long revision) {
		CommitId gitCommit = change.getRefUpdate().getNewCommit();

		if (gitCommit != null) {
			final String uuid = svnSession.getUuid();
			BranchBinding source = resolveBinding(change.getRefKey());

			if (source != null) {
				String refName = source.getRef().getName();
				RevisionStore layout = gitRepo.getCommitHandler();

				if (shouldPushNotes()) {
					layout.storeRevision(uuid, source.getRef(), revision, gitCommit);
				}

				cacheChange(change, source, revision);
				recordMark(refName, revision, gitCommit);
			}
		} else {
			BranchBinding source = resolveBinding(change.getRefKey());
			if (source != null) {
				recordMark(source.getRef().getName(), revision, CommitId.zero());
			}
		}
	}

	/**
	 * Metadata is written only when the commit has none yet, so the first revision recorded for a
	 * Git commit is kept even if it is committed again later. The URL is the session URL resolved
	 * with the branch path.
	 */
	private void cacheChange(ReferenceCommand change, BranchBinding source, long revision) {
		CommitId gitCommit = change.getRefUpdate().getNewCommit();

		if (gitCommit != null) {
			RevisionStore layout = gitRepo.getCommitHandler();

			if (shouldUpdateRefs() && layout.getMetadata(gitCommit) == null) {
				final String uuid = svnSession.getUuid();
				RepositoryLocation url = svnSession.getSvnUrl().resolve(source.getPath(), false);

				layout.put(gitCommit, new Metadata(url, revision, uuid));
			}
		}
	}

	/**
	 * Appends a record to the shared pending list, which the caller owns and reads later.
	 */
	private void recordMark(String svnPath, long revision, CommitId gitCommit) {
		List marks = getPendingMarks();
		if (marks != null) {
			marks.add(new MappingRecord(svnPath, revision, gitCommit));
		}
	}

	/**
	 * Updates Git refs for the main command first, then for each deletion it carries.
	 */
	private void markCommit(ReferenceCommandContext context) {
		applyChange(context.getCommand());

		Set refs = context.getRefs();

		if (refs != null) {
			for (Object ref1 : refs) {
				applyChange((ReferenceCommand) ref1);
			}
		}
	}

	/**
	 * For replacement and deletion of a ref update that is a creation, removeCreatedBranch first
	 * saves the old commit under an attic ref, so it stays reachable after the branch ref moves or
	 * is deleted.
	 */
	private void applyChange(ReferenceCommand change) {
		PathChange pathChange = change.getPathChange();

		switch (pathChange.getKind()) {
			// Falls through into the creation/modification case, so updateBranch runs a second
			// time with the same commit.
			case REPLACEMENT:
				removeCreatedBranch(change);
				updateBranch(change);
				// no break here

			case CREATION:
			case MODIFICATION:
				updateBranch(change);
				break;

			case DELETION:
				removeCreatedBranch(change);
				removeBranch(change);
				break;

			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Does nothing unless the ref update's creation type is CREATE, and does nothing when the
	 * command's ref has no binding.
	 */
	private void removeCreatedBranch(ReferenceCommand change) {
		if (!isCreation(change)) {
			return;
		}

		CommitId gitCommit = getOldCommit(change);
		Ref2 ref = buildTreeRef(change);

		if (ref != null) {
			writeRef(ref, gitCommit);
		}
	}

	private boolean isCreation(ReferenceCommand change) {
		return change.getRefUpdate().getCreationType() == CreationType.CREATE;
	}

	/**
	 * Points the branch's Git ref at the command's new commit and keeps the ref log.
	 */
	private void updateBranch(ReferenceCommand change) {
		BranchBinding source = resolveBinding(change.getRefKey());

		if (source != null) {
			Ref2 ref = source.getRef();
			CommitId gitCommit = getNewCommit(change);

			writeRef(ref, gitCommit);
		}
	}

	/**
	 * Deletes the Git ref bound to the command; commands without a binding are ignored.
	 */
	private void removeBranch(ReferenceCommand change) {
		BranchBinding source = resolveBinding(change.getRefKey());

		if (source != null) {
			deleteRef(source.getRef());
		}
	}

	private CommitId getNewCommit(ReferenceCommand change) {
		return (CommitId) com.miratra.svngitkit.core.internal.Log.notNull(change.getRefUpdate().getNewCommit());
	}

	private CommitId getOldCommit(ReferenceCommand change) {
		return (CommitId) com.miratra.svngitkit.core.internal.Log.notNull(change.getRefUpdate().getOldCommit());
	}

	/**
	 * The attic ref name is built from the branch info, the binding and a revision, so a branch
	 * removed or replaced at r15 gets a name tied to r15.
	 */
	private Ref2 buildTreeRef(ReferenceCommand change) {
		long rev = resolveRevision(change);
		BranchBinding source = resolveBinding(change.getRefKey());
		if (source == null) {
			return null;
		} else {
			return treeBuilder.atticRefName(getContext(), source, rev);
		}
	}

	private BranchInfo getContext() {
		return svnSession.getRemoteInfo().getBranchInfo();
	}

	/**
	 * Uses the last committed revision once one exists. Before that it uses the last revision of
	 * the branch's ref state, or 0 when the command has no binding.
	 */
	private long resolveRevision(ReferenceCommand change) {
		if (lastRevision > 0) {
			return lastRevision;
		} else {
			BranchBinding source = resolveBinding(change.getRefKey());
			if (source == null) {
				return 0;
			} else {
				return revisionOf(source);
			}
		}
	}

	private long revisionOf(BranchBinding branch) {
		return svnSession.getRefState(branch.getRef()).getLastRevision();
	}

	private void writeRef(Ref2 refName, CommitId commit) {
		RefUpdate2.setRefKeepLog(gitRepo, refName, commit, true);
	}

	private void deleteRef(Ref2 refName) {
		RefUpdate2.setRef(gitRepo, refName);
	}

	private void setRevision(long revision) {
		svnSession.setRevision(revision);
	}

	/**
	 * Returns the task's commands grouped per branch, with mergeable neighbours combined.
	 */
	private List getChanges(CommitTask request) {
		List changes = request.getCommands();
		return groupChanges(changes);
	}

	/**
	 * Groups are visited in the order their branch first appears. Commands whose ref has no
	 * binding all share the null key and form one group.
	 */
	private List groupChanges(List changes) {
		List results = new ArrayList();
		Map byBranches = groupByBranch(changes);

		for (Object o : byBranches.keySet()) {
			BranchBinding branch = (BranchBinding) o;
			List current = (List) byBranches.get(branch);
			results.addAll(mergeChanges(current));
		}

		return results;
	}

	/**
	 * Only neighbouring commands in a group are combined, and each check uses the already merged
	 * result. Example: [A, B, C], where A merges with B but A+B does not merge with C, gives [A+B,
	 * C].
	 */
	private List mergeChanges(List changes) {
		List result = new ArrayList();
		ReferenceCommand current = null;
		for (Object change1 : changes) {
			ReferenceCommand change = (ReferenceCommand) change1;
			if (current == null) {
				current = change;
			} else {
				if (current.canMergeWith(change)) {
					current = current.mergeWith(change);
				} else {
					result.add(current);
					current = change;
				}
			}
		}
		if (current != null) {
			result.add(current);
		}
		return result;
	}

	/**
	 * Maps one command plus the translator's settings onto a committer. The source and target
	 * trees are Git tree ids looked up from the command's commits.
	 */
	private SvnCommitter createCommitContext(String message, String author, Date date, CommitInfo commit, ReferenceCommandContext context, BranchBinding baseBranch, long basisRevision) {
		ReferenceCommand change = context.getCommand();

		final TreeModification tree = change.getTreeModification();
		final PathChange pathChange = change.getPathChange();

		final SvnCommitter commitContext = new SvnCommitter(gitRepo, svnSession, getSourceCommit(tree), getTargetCommit(tree), baseBranch, basisRevision);
		final BranchBinding targetBranch = getTargetBranch(change);

		final boolean replacement = pathChange.getKind() == ChangeKind.REPLACEMENT;
		// Replacing the project root is rejected here because the root mapping has path "".
		if (replacement && targetBranch != null && "".equals(targetBranch.getPath())) {
			throw new GitKitException2("Internal error: unable to replace project root URL mapped to " + change.getRefKey().describe());
		}

		commitContext.setFullReplace(isRootCreation(tree, pathChange));
		commitContext.setDeletion(isDeletion(pathChange));
		commitContext.setReplacedPath(targetBranch);
		commitContext.setAllowOverwrite(replacement);
		commitContext.setPinnedRevision(pathChange.getCopyRev());
		commitContext.setDetectRenames(forceRefUpdate);
		// The message is normalized before the template sees it, and the template also gets the
		// branch path of the command's own binding.
		commitContext.setCommitMessage(resolveMessage(normalizeMessage(message), commit, author, resolveBinding(change.getRefKey())));
		if (shouldSetAuthor()) {
			commitContext.setAuthor(author);
			commitContext.setAuthType(authorInfo());
		}
		if (shouldSetDate()) {
			commitContext.setDate(date);
			commitContext.setRevPropMode(dateInfo());
		}
		commitContext.setPostCommitHandler(change.getAttributes() == null ? null : change.getAttributes().getMergeInfo());
		// Paths of the carried deletions are passed as excluded paths; this is null when the
		// command carries none.
		commitContext.setExcludedPaths(getSourceUrls(context));
		commitContext.setCommitMode(createCallback());
		commitContext.setRevisionProperties(buildRevisionProperties(commit, author));
		commitContext.setDetectCopies(true);
		commitContext.setForceFresh(true);
		// Empty commits are skipped unless keepEmptyCommits is set; when they are skipped,
		// commitRevision falls back to the base-revision mapping.
		commitContext.setSkipEmptyCommit(!keepEmptyCommits);
		commitContext.setRetryOnConflict(allowEmpty);
		commitContext.setUseCopyFrom(false);
		commitContext.setEditHooks(commitFilter());
		commitContext.setRetryPolicy(RetryPolicy.withAttempts(historyDepth()));
		commitContext.setRevisionsByPath(revisionMap);

		return commitContext;
	}

	/**
	 * Any mode other than METADATA_OF_PARENTS falls through to the latest revision.
	 */
	private long chooseRevisionBase(ReferenceCommandContext context) {
		RevisionMetadataMode mode = parentMode();
		switch (mode) {
			default:
			case LATEST_REVISION:
				return getDefaultRevision();

			case METADATA_OF_PARENTS:
				return maxParentRevision(context);
		}
	}

	/**
	 * Takes the highest revision found for the old commits of the main command and its carried
	 * deletions. For example, parents mapped to r10 and r12 give 12. When none map, it returns the
	 * latest revision.
	 */
	private long maxParentRevision(ReferenceCommandContext context) {
		long result = -1;
		ReferenceCommand change = context.getCommand();
		CommitId parent = change.getRefUpdate().getOldCommit();
		if (parent != null) {
			result = findRevisionByCommit(change, parent);
		}

		Set refs = context.getRefs();
		if (refs != null) {
			for (Object ref1 : refs) {
				ReferenceCommand ref = (ReferenceCommand) ref1;
				parent = ref.getRefUpdate().getOldCommit();
				if (parent != null) {
					result = Math.max(result, findRevisionByCommit(ref, parent));
				}
			}
		}

		return result == -1 ? getDefaultRevision() : result;
	}

	/**
	 * Scans every recorded entry of the source branch and keeps the highest revision whose object
	 * id equals the parent. Only when none match does it use the parent's exported metadata. It
	 * returns -1 when nothing is found or when the command has no source branch.
	 */
	private long findRevisionByCommit(ReferenceCommand change, CommitId parent) {
		BranchBinding sourceBranch = getSourceBranch(change);
		if (sourceBranch != null) {
			RevisionStore layout = gitRepo.getCommitHandler();
			final List<RefTarget> marks = layout.findEntries(svnSession.getUuid(), sourceBranch.getRef(), new RevisionRange(0, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.INCLUDING, Long.MAX_VALUE));
			long result = -1;
			for (RefTarget mark : marks) {
				if (mark.getObjectId().equals(parent)) {
					if (result < mark.getRevision()) {
						result = mark.getRevision();
					}
				}
			}
			if (result == -1) {
				Metadata exported = gitRepo.getCommitHandler().getMetadata(parent);
				if (exported != null) {
					result = exported.getRevision();
				}
			}
			return result;
		}
		return -1;
	}

	/**
	 * Example: "fix\r\nbug\n\n" becomes "fix\nbug"; every trailing newline is removed.
	 */
	private static String normalizeMessage(String message) {
		String res = TextUtil.normalize(message);
		res = LINE_BREAK_PATTERN.matcher(res).replaceAll("\n");
		while (res.endsWith("\n")) {
			res = res.substring(0, res.length() - "\n".length());
		}
		return res;
	}

	/**
	 * Removes ASCII control characters one by one, so "bob\tx" becomes "bobx"; null passes
	 * through.
	 */
	private String stripControlChars(String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (!SVNEncodingUtil.isASCIIControlChar(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Unless keepDates is set, the date is raised to the latest revision's date so revision dates
	 * never go backwards. For example, a commit dated 10:00 against a repository last dated 11:00
	 * gets 11:00; a null date stays null.
	 */
	private Date adjustDate(Date date) {
		if (keepDates) {
			return date;
		}

		if (date == null) {
			return null;
		}

		final Date repoDate = getRepositoryDate();
		if (repoDate == null) {
			return date;
		}

		return date.compareTo(repoDate) > 0
			? date
			: repoDate;
	}

	/**
	 * Without a template engine, the normalized message is used as it is. Otherwise note texts,
	 * commit fields, branch path, message and SVN user are offered to the template as properties.
	 */
	private String resolveMessage(String message, CommitInfo commitInfo, String svnUser, BranchBinding source) {
		if (templateEngine == null) {
			return message;
		}

		final Map properties = new HashMap();
		if (commitInfo != null) {
			properties.putAll(loadCommitNotes(commitInfo.getCommitId()));
			properties.put(CommitMessageTemplate.COMMIT_KEY, commitInfo.getCommitId());
			properties.put(CommitMessageTemplate.AUTHOR_KEY, commitInfo.getAuthorString());
			properties.put(CommitMessageTemplate.COMMITTER_KEY, commitInfo.getCommitterString());
			properties.put(CommitMessageTemplate.DATE_KEY, commitInfo.getAuthorDate());
		}
		if (source != null) {
			properties.put(CommitMessageTemplate.BRANCH_KEY, source.getPath());
		}
		properties.put(CommitMessageTemplate.MESSAGE_KEY, message);
		properties.put(CommitMessageTemplate.SVN_USER_KEY, svnUser);
		return templateEngine.format(properties);
	}

	/**
	 * Only placeholders named "note" (in any case) are read, each from the notes ref given as its
	 * argument, or refs/notes/commits when that is blank. Results are keyed by placeholder, and a
	 * value is null when no note is found.
	 */
	private Map loadCommitNotes(CommitId commitId) {
		if (commitId == null || templateEngine == null) {
			return Collections.emptyMap();
		}

		final Map templates = new HashMap();
		for (NoteConfig config : (Set<NoteConfig>) templateEngine.getPlaceholders()) {
			if (!"note".equalsIgnoreCase(config.getName())) {
				continue;
			}

			String ref = config.getArgument();
			if (ref == null || ref.trim().isEmpty()) {
				ref = NOTES_REF_NAME;
			}
			templates.put(config, ref);
		}

		if (templates.isEmpty()) {
			return Collections.emptyMap();
		}

		final Map results = new HashMap(templates.size());

		// One RevWalk is shared by all note reads and is always closed.
		final RevWalk rw = new RevWalk(gitRepo.getRepository());
		try {
			for (Map.Entry entry : (Set<Map.Entry>) templates.entrySet()) {
				results.put((NoteConfig) entry.getKey(), readNote(rw, (String) entry.getValue(), commitId));
			}
		} finally {
			rw.close();
		}
		return results;
	}

	/**
	 * A matching ref change in the options wins over the ref's stored value, so notes pushed
	 * together with the commit are visible. Returns null and logs a warning when the ref can't be
	 * resolved.
	 */
	private ObjectId resolveNotesCommit(String notesRefName, CommitId commitId) {
		Ref2 notesRef = Ref2.fromName(notesRefName);

		if (options != null && options.getRefChanges() != null) {
			for (GitLayoutChange change : (List<GitLayoutChange>) options.getRefChanges()) {
				if (change.getRef().equals(notesRef)) {
					return change.getNewId().toObjectId();
				}
			}
		}

		CommitId notesCommit = gitRepo.findCommitIdOrNull(notesRef);
		if (notesCommit == null) {
			Log.getLog().warn("Failed to resolve ref '%s' while fetching commit notes for commit %s", notesRefName, commitId);
			return null;
		}

		return notesCommit.toObjectId();
	}

	/**
	 * Any failure, including an unresolved notes ref, is logged and turns into a null note instead
	 * of failing the commit. Note bytes are decoded as UTF-8.
	 */
	private String readNote(RevWalk rw, String notesRefName, CommitId commitId) {
		try {
			ObjectId notesCommitId = resolveNotesCommit(notesRefName, commitId);
			final RevCommit parsed = rw.parseCommit(notesCommitId);
			final NoteMap noteMap = NoteMap.read(rw.getObjectReader(), parsed);
			if (!noteMap.contains(commitId.toObjectId())) {
				return null;
			}
			byte[] bytes = noteMap.getCachedBytes(commitId.toObjectId(), Integer.MAX_VALUE);
			if (bytes == null) {
				return null;
			}
			try {
				return new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(bytes);
			}
		} catch (Throwable th) {
			Log.getLog().error(th, "Failed to fetch a note for commit %s", commitId);
			return null;
		}
	}
	
	/**
	 * Returns an empty property set when there is no property provider.
	 */
	private SVNProperties buildRevisionProperties(CommitInfo commit, String svnUser) {
		final SVNProperties result = new SVNProperties();
		if (propertyProvider != null) {
			result.putAll(SVNProperties.wrap(propertyProvider.collectProperties(commit, svnUser)));
		}
		return result;
	}

	/**
	 * A null base id stays null and the zero id stays the zero id; any other id is replaced by its
	 * commit's tree id.
	 */
	private CommitId getSourceCommit(TreeModification tree) {
		CommitId objectId = tree.getBaseId();
		if (objectId == null) {
			return null;
		}
		if (objectId.equals(CommitId.zero())) {
			return CommitId.zero();
		}

		return gitRepo.getTreeId(objectId);
	}

	/**
	 * Unlike the base id, the target id is not checked for null.
	 */
	private CommitId getTargetCommit(TreeModification tree) {
		CommitId objectId = tree.getTargetId();
		if (objectId.equals(CommitId.zero())) {
			return CommitId.zero();
		}

		return gitRepo.getTreeId(objectId);
	}

	/**
	 * Compares by identity with the ROOT constant.
	 */
	private boolean isRootCreation(TreeModification tree, PathChange change) {
		return (change.getKind() == ChangeKind.CREATION || change.getKind() == ChangeKind.REPLACEMENT) && tree == TreeModification.ROOT;
	}

	private boolean isDeletion(PathChange change) {
		return change.getKind() == ChangeKind.DELETION;
	}

	/**
	 * The latest revision known to the fetch session, used as the default base.
	 */
	private long getDefaultRevision() {
		return svnSession.getLatestRevision();
	}

	/**
	 * For a creation or replacement, the source is the branch being copied from; for any other
	 * kind, it is the command's own binding.
	 */
	private BranchBinding getSourceBranch(ReferenceCommand refCommand) {
		PathChange change = refCommand.getPathChange();

		switch (change.getKind()) {
			case REPLACEMENT:
				// no break here

			case CREATION:
				return change.getCopyFrom();
					default:
					return resolveBinding(refCommand.getRefKey());
		}
	}

	/**
	 * Inverse of getSourceBranch: a creation or replacement targets its own binding, while other
	 * kinds return the copy source.
	 */
	private BranchBinding getTargetBranch(ReferenceCommand refCommand) {
		PathChange change = refCommand.getPathChange();

		switch (change.getKind()) {
			case REPLACEMENT:
				// no break here

			case CREATION:
				return resolveBinding(refCommand.getRefKey());
					default:
					return change.getCopyFrom();
		}
	}

	/**
	 * Collects the branch paths of the carried deletions that have a binding.
	 */
	private Set getSourceUrls(ReferenceCommandContext context) {
		final Set refs = context.getRefs();
		if (refs == null || refs.size() == 0) {
			return null;
		}

		final Set urls = new HashSet(refs.size());
		for (Object ref : refs) {
			ReferenceCommand refCommand = (ReferenceCommand) ref;
			BranchBinding binding = resolveBinding(refCommand.getRefKey());
			if (binding != null) {
				urls.add(binding.getPath());
			}
		}
		return urls;
	}

	/**
	 * Commands with equal bindings land in the same list, in input order.
	 */
	private Map groupByBranch(List changes) {
		Map result = new LinkedHashMap();

		for (Object o : changes) {
			ReferenceCommand change = (ReferenceCommand) o;
			BranchBinding branch = resolveBinding(change.getRefKey());

			List currentChanges = (List) result.get(branch);
			if (currentChanges == null) {
				currentChanges = new ArrayList();
				result.put(branch, currentChanges);
			}

			currentChanges.add(change);
		}

		return result;
	}

	/**
	 * Looks up the binding by ref name, then looks up that binding's path again in the full
	 * mapping, so the result always comes from the full mapping; null at either step gives null.
	 */
	private BranchBinding resolveBinding(RefKey ref) {
		if (ref == null) {
			return null;
		}

		final BranchBinding binding = urlMapper.findBinding(ref.getName());
		if (binding == null) {
			return null;
		}

		return urlMapper.getFullMapping().findBinding(binding.getPath());
	}

	private CommitMode createCallback() {
		return new HooksEnabler(this);
	}

	/**
	 * Opens its session straight from the fetch state, so no authentication manager from
	 * authProvider is attached. The session is always closed.
	 */
	private Date getRepositoryDate() {
		final SVNRepository repo = svnSession.openRepository();
		try {
			return readRepositoryDate(repo);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		} finally {
			repo.closeSession();
		}
	}

	/**
	 * Reads svn:date of the latest revision; returns null when that revision has no date.
	 */
	public static Date readRepositoryDate(SVNRepository repo) throws SVNException {
		final long revision = repo.getLatestRevision();
		final SVNProperties properties = repo.getRevisionProperties(revision, null);
		final String dateString = properties.getStringValue(SVNRevisionProperty.DATE);
		if (dateString == null) {
			return null;
		}

		return SVNDate.parseDate(dateString);
	}

	/**
	 * A later revision for the same path replaces the earlier one.
	 */
	public void addRevisionMapping(String branch, long revision) {
		revisionMap.put(branch, revision);
	}

	/**
	 * Each should* switch returns true when options is null, so a translator without options runs
	 * every optional step.
	 */
	private boolean shouldUpdateRefs() {
		return options == null || options.isUpdateRefs();
	}

	private boolean shouldPushNotes() {
		return options == null || options.isPushNotes();
	}

	private boolean shouldPersistMarks() {
		return options == null || options.isPersistMarks();
	}

	private boolean shouldMapRevisions() {
		return options == null || options.isMapRevisions();
	}

	private boolean shouldCheckRoot() {
		return options == null || options.isCheckRoot();
	}

	private boolean shouldSetAuthor() {
		return options == null || options.isSetAuthor();
	}

	private boolean shouldSetDate() {
		return options == null || options.isSetDate();
	}

	/**
	 * Fallback timing used for the date when there are no options.
	 */
	private TransactionTiming dateInfo() {
		return options == null ? TransactionTiming.FSFS_WITHIN_TRANSACTION : options.getDateMode();
	}

	private ExecutionTiming authorInfo() {
		return options == null ? ExecutionTiming.FSFS_BASIC_AUTH_MANAGER : options.getAuthorMode();
	}

	private RefChangeListener commitFilter() {
		return options == null ? RefChangeListener.NOOP : options.getCommitFilter();
	}

	private RevisionMetadataMode parentMode() {
		return options == null ? RevisionMetadataMode.LATEST_REVISION : options.getMetadataMode();
	}

	/**
	 * Becomes the attempt count of the committer's retry policy; it is 1 without options.
	 */
	private int historyDepth() {
		return options == null ? 1 : options.getHistoryDepth();
	}

	/**
	 * Unlike the should* switches, this and ignoreMerges default to false when options is null.
	 */
	final boolean skipBinary() {
		return options != null && options.isSkipBinary();
	}

	final boolean ignoreMerges() {
		return options != null && options.isIgnoreMerges();
	}

	/**
	 * Returns the caller-owned list, which may be null.
	 */
	private List getPendingMarks() {
		return pendingMarks;
	}
}
