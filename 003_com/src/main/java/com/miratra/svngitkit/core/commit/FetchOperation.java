/*
 * Pulls Subversion history into the Git repository by reading the Subversion log and replaying
 * each accepted revision, or group of glued revisions, through an editor chain driven by
 * Subversion update and switch reports. perform loads settings from the Git config, opens a
 * session and calls fetchLayout, then fetchRange, then fetchWithRetry, which restarts runFetch
 * after network failures from the latest fetched revision. runFetch builds the PathFilteringEditor
 * chain and loops over results from collectFirstEntry or collectLogEntries. It applies each result
 * with applyResult and records the session's latest fetched revision and the persisted minimal
 * revision as it goes. Branches met inside a change are either removed from the report, so the
 * server sends them in full, or switched from the branch they were copied from. Most setters write
 * into the request held by fetchContext, so they need a FetchSpec in place and are lost if
 * setContext replaces it later.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitInfo2;
import com.miratra.svngitkit.core.internal.FileChange;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathChangeSet;
import com.miratra.svngitkit.core.internal.RemoteRegistry;
import com.miratra.svngitkit.core.internal.RepositoryConfig;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.AtticRefNamer;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefTarget;
import com.miratra.svngitkit.core.internal.RevisionResolver;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.ProgressCallback;
import com.miratra.svngitkit.core.internal.UpdateReporter;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;
import com.miratra.svngitkit.core.internal.editor.BranchTreeEditor;
import com.miratra.svngitkit.core.internal.editor.CommitEditor2;
import com.miratra.svngitkit.core.internal.editor.DirectoryEditor;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.editor.EditorBase;
import com.miratra.svngitkit.core.internal.editor.EditorWrapper;
import com.miratra.svngitkit.core.internal.editor.FileContentEditor;
import com.miratra.svngitkit.core.internal.editor.FilterCollector;
import com.miratra.svngitkit.core.internal.editor.NodeEditor;
import com.miratra.svngitkit.core.internal.editor.NodeListener;
import com.miratra.svngitkit.core.internal.editor.PathEditor;
import com.miratra.svngitkit.core.internal.editor.PathEditor2;
import com.miratra.svngitkit.core.internal.editor.PathFilter;
import com.miratra.svngitkit.core.internal.editor.PathFilteringEditor;
import com.miratra.svngitkit.core.internal.editor.PathMapper;
import com.miratra.svngitkit.core.internal.editor.PathResolver;
import com.miratra.svngitkit.core.internal.editor.PrefixedEditor;
import com.miratra.svngitkit.core.internal.editor.SvnEditor;
import com.miratra.svngitkit.core.internal.log.LogIterator;
import com.miratra.svngitkit.core.internal.log.LogReader;
import com.miratra.svngitkit.core.internal.author.AuthorResolver;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

public class FetchOperation extends AbstractSvnOperation {

	/**
	 * Sentinel for "no revision". As a target it means HEAD, as the latest fetched revision it
	 * means nothing fetched yet (treated as 0), and as a previous revision it means the result
	 * starts from an empty tree.
	 */
	public static final long NO_REVISION = -1;

	private final NamePrefix source;
	private final Merger finisher;
	private final RepositoryConfig copySource;
	/**
	 * Counter shared with the editors built in runFetch; its count is compared with maxBytes after
	 * each applied result to decide whether the fetch loop goes on.
	 */
	private final Counter progress;
	private CommitVisitor filterRule;
	private boolean preferFullLog;
	private boolean fetchTags;
	private boolean fetchBranches;
	private boolean fetchMergeInfo;
	private boolean fetchExtra;
	private FetchSpec fetchContext;
	/**
	 * Lowest revision this remote is fetched from. loadSettings reads it from the Git config,
	 * initMinimal fills it from the session while it is still NO_REVISION, and runFetch raises and
	 * saves it during full fetches.
	 */
	private long minimalRevision;
	private PropertyRuleSet branchRules;
	private ProgressListener revisionListener;
	private AtticRefNamer pathResolver;
	private PathMapper mapper;
	private NodeListener resultSink;
	private RevisionResolver treeMode;
	private RetryCounter retryPolicy;
	private MergeInfoListener layoutRemapper;
	private GarbageCollector copyFilter;
	private CommitMessageRewriter mergeFilter;
	/**
	 * HEAD revision read once per operation by resolveHead, so the range check in fetchLayout and
	 * the log reader in runFetch see the same HEAD, even across retries.
	 */
	private long cachedHeadRevision;
	/**
	 * Upper bound on progress.getCount(); runFetch keeps applying log results only while the count
	 * does not exceed it, so the default Long.MAX_VALUE never stops the loop.
	 */
	private long maxBytes;

	public FetchOperation(GitContext gitContext, RepositoryConfig repositoryConfig, Merger finisher) {
		this(gitContext, repositoryConfig.getNamePrefix(), finisher);
	}

	/**
	 * Starts with no size limit, no cached HEAD, zero retries and the default message rewriter;
	 * the other collaborators are installed by init.
	 */
	public FetchOperation(GitContext gitContext, NamePrefix source, Merger finisher) {
		super(gitContext);
		this.maxBytes = Long.MAX_VALUE;

		this.finisher = finisher;
		this.source = source;
		this.copySource = null;
		this.progress = new Counter();
		this.cachedHeadRevision = NO_REVISION;
		this.retryPolicy = RetryCounter.ZERO;
		this.mergeFilter = CommitMessageRewriter.DEFAULT;
	}

	@Override
	protected void beforePerform() {
		// The target must be NO_REVISION, or positive and not below the start revision; start 10
		// with target 5 fails here. resultSink and layoutRemapper are not checked because init
		// sets both to null.
		final FetchRequest request = fetchContext.getRequest();
		Log.check(request.getTargetRevision() == NO_REVISION || request.getTargetRevision() > 0);
		Log.check(request.getTargetRevision() == NO_REVISION || request.getTargetRevision() >= request.getStartRevision());
		Log.check(filterRule);
		Log.check(finisher);
		Log.check(branchRules);
		Log.check(copyFilter);
		Log.check(mergeFilter);
	}

	@Override
	public void perform(SyncListener listener) {
		// Settings are reloaded from the Git config on every call, so the flags and
		// minimalRevision used below reflect the config at the start of this fetch.
		loadSettings();
		final RemoteRegistry remotes = repository.getRemotes();
		if (copySource != null) {
			fetchLayout(repository.openSession(copySource), listener);
		} else {
			// The remote is looked up by source among the repository's remotes, and the session is
			// opened on its config.
			final RepositoryConfig repositoryConfig = remotes.get(source);
			fetchLayout(repository.openSession(repositoryConfig), listener);
		}
	}

	@Override
	protected void init() {
		// setContext has to come first, because setContextMode wraps the current request in a new
		// FetchSpec and every request-forwarding setter writes into fetchContext.
		setContext(FetchSpec.defaults());
		setFilterRule(CommitVisitor.NONE);
		setPropertyRules(PropertyRuleSet.DEFAULT_RULES);
		setContextMode(AuthorResolver.DEFAULT);
		setPathResolver(AtticRefNamer.DEFAULT_NAMER);
		setMapper(PathMapper.DEFAULT);
		setResultSink(null);
		setTreeMode(RevisionResolver.DEFAULT);
		setRetryPolicy(RetryCounter.ZERO);
		setLayoutRemapper(null);
		setCopyFilter(GarbageCollector.NONE);
		setMergeFilter(CommitMessageRewriter.DEFAULT);
	}

	public void setContext(FetchSpec request) {
		this.fetchContext = request;
	}

	public void setPropertyRules(PropertyRuleSet policy) {
		this.branchRules = policy;
	}

	public void setFilterRule(CommitVisitor filterRule) {
		this.filterRule = filterRule;
	}

	public void setPathFilter(RefSpec2 filter) {
		// Like the setters below, this writes into the current FetchSpec's request, so a later
		// setContext discards the value.
		fetchContext.getRequest().setPathFilter(filter);
	}

	public void setBranchRules(Branch rules) {
		fetchContext.getRequest().setBranchRules(rules);
	}

	public void setPreserveTags(boolean preserveTags) {
		fetchContext.getRequest().setPreserveTags(preserveTags);
	}

	public void setFollowCopies(boolean followCopies) {
		fetchContext.getRequest().setFollowCopies(followCopies);
	}

	public void setFromRevision(long fromRevision) {
		fetchContext.getRequest().setFromRevision(fromRevision);
	}

	public void setToRevision(long toRevision) {
		fetchContext.getRequest().setToRevision(toRevision);
	}

	public void setIncludeMerges(boolean pullRequests) {
		fetchContext.getRequest().setIncludeMerges(pullRequests);
	}

	public void setFetchTags(boolean fetchTags) {
		fetchContext.getRequest().setFetchTags(fetchTags);
	}

	public void setFetchBranches(boolean fetchBranches) {
		fetchContext.getRequest().setFetchBranches(fetchBranches);
	}

	public void setFetchTrunk(boolean fetchTrunk) {
		fetchContext.getRequest().setFetchTrunk(fetchTrunk);
	}

	public void setRefs(Collection refs) {
		fetchContext.getRequest().setRefs(refs);
	}

	public void setLimit(long limit) {
		fetchContext.getRequest().setLimit(limit);
	}

	public void setListener(ProgressListener listener) {
		this.revisionListener = listener;
	}

	public void setContextMode(AuthorResolver contextMode) {
		// Rebuilds the FetchSpec around the existing request, so request settings survive while
		// the author resolver changes.
		this.fetchContext = new FetchSpec(fetchContext.getRequest(), contextMode);
	}

	public void setPathResolver(AtticRefNamer pathResolver) {
		this.pathResolver = pathResolver;
	}

	public void setMapper(PathMapper mapper) {
		this.mapper = mapper;
	}

	public void setResultSink(NodeListener resultSink) {
		this.resultSink = resultSink;
	}

	public void setTreeMode(RevisionResolver treeMode) {
		this.treeMode = treeMode;
	}

	public void setRetryPolicy(RetryCounter retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	public void setLayoutRemapper(MergeInfoListener layoutRemapper) {
		this.layoutRemapper = layoutRemapper;
	}

	public void setCopyFilter(GarbageCollector copyFilter) {
		this.copyFilter = copyFilter;
	}

	public void setMergeFilter(CommitMessageRewriter mergeFilter) {
		this.mergeFilter = mergeFilter;
	}

	public void setMaxBytes(long maxBytes) {
		this.maxBytes = maxBytes;
	}

	public void setIncludeProps(boolean replaceDevStyleSvnProps) {
		fetchContext.getRequest().setIncludeProps(replaceDevStyleSvnProps);
	}

	private void loadSettings() {
		// The config is loaded before it is read. minimalRevision is read per source, so each
		// remote keeps its own lower bound.
		final GitConfigFile gitConfig = repository.getConfig();
		gitConfig.load();
		preferFullLog = gitConfig.isPreferFullLog();
		fetchTags = gitConfig.isFetchTags();
		fetchBranches = gitConfig.isFetchBranches();
		fetchMergeInfo = gitConfig.isFetchMergeInfo();
		fetchExtra = gitConfig.isFetchExtra();
		minimalRevision = gitConfig.getMinimalRevision(source);
	}

	@SneakyThrows
	private void fetchLayout(SvnSession session, SyncListener listener) {
		final FetchRequest request = fetchContext.getRequest();
		// Used only for the log line: an unset target is shown as HEAD.
		final String targetRevisionDisplay = request.getTargetRevision() == NO_REVISION ? "HEAD" : String.valueOf(request.getTargetRevision());
		Log.get().info("Fetching " + session.getConfig().getName() + " up to revision=" + targetRevisionDisplay);

		// The target is clamped to the server HEAD. NO_REVISION fetches up to HEAD and a target at
		// or below HEAD is used as is. A target above HEAD, for example r120 when HEAD is r100,
		// aborts before anything is fetched.
		final long currentRevision = resolveHead(session);
		if (request.getTargetRevision() == NO_REVISION) {
			fetchRange(currentRevision, listener, session);
		} else if (request.getTargetRevision() <= currentRevision) {
			fetchRange(request.getTargetRevision(), listener, session);
		} else {
			throw new GitKitException2("Revision r" + request.getTargetRevision() + " is not present at " + session.getLocation());
		}
	}

	private long resolveHead(SvnSession session) {
		// The server is asked only on the first call; later calls return the cached value even if
		// the repository has grown since.
		if (cachedHeadRevision == NO_REVISION) {
			cachedHeadRevision = session.getHeadRevision();
		}
		return cachedHeadRevision;
	}

	private void fetchRange(long targetRevision, SyncListener listener, SvnSession session) {
		final FetchRequest request = fetchContext.getRequest();

		// A session that has never fetched reports NO_REVISION, which counts as revision 0, so the
		// range below starts at the beginning.
		long latestFetched = session.getLatestFetched();
		if (latestFetched == NO_REVISION) {
			latestFetched = 0;
		}
		// Local sources write the target into the request. Other sources first make sure a minimal
		// revision is known and persisted.
		if (isLocal()) {
			request.setToRevision(targetRevision);
		} else {
			initMinimal(session);
		}
		long startRevision;
		// A requested start revision S means everything below S counts as already present: S = 500
		// gives startRevision 499, so the first revision fetched is 500. S is also stored as the
		// session's minimal revision when the config holds a different value.
		if (request.getStartRevision() <= 0) {
			startRevision = 0;
		} else {
			startRevision = request.getStartRevision() - 1;

			final GitConfigFile config = new GitConfigFile(repository.getRefStore().getRoot(), repository);
			config.load();
			final long sessionLastRevision = config.getMinimalRevision(session.getKey());
			if (sessionLastRevision != request.getStartRevision()) {
				config.setMinimalRevision(session.getKey(), request.getStartRevision());
				config.save();
			}
		}

		// Fetching resumes from the later of what was already fetched and the requested start. For
		// a non-local source nothing happens when that point already reaches the target, for
		// example latest fetched 200 with target 200.
		final long baseRevision = Math.max(latestFetched, startRevision);
		if (baseRevision >= targetRevision && !isLocal()) {
			return;
		}

		// The last argument is true only when the requested start lies above the latest fetched
		// revision; runFetch then treats the fetch as full.
		fetchWithRetry(baseRevision, targetRevision, listener, session, baseRevision > latestFetched);
	}

	private void initMinimal(SvnSession session) {
		final FetchRequest request = fetchContext.getRequest();
		// A minimal revision from the config wins. Otherwise the session's value is used, falling
		// back to the requested start revision, and the result is persisted.
		if (minimalRevision != NO_REVISION) {
			return;
		}
		minimalRevision = session.getMinimalRevision();

		if (minimalRevision == NO_REVISION) {
			minimalRevision = request.getStartRevision();
		}
		saveMinimal(session);
	}

	private void saveMinimal(SvnSession session) {
		// Reads a fresh config from the ref store root and writes only when the stored value
		// differs, so repeated calls with the same value leave the file alone.
		final GitConfigFile config = new GitConfigFile(repository.getRefStore().getRoot(), repository);
		config.load();
		final long sessionLastRevision = config.getMinimalRevision(session.getKey());
		if (sessionLastRevision != minimalRevision) {
			config.setMinimalRevision(session.getKey(), minimalRevision);
			config.save();
		}
	}

	@SneakyThrows
	private void fetchWithRetry(long baseRevision, long targetRevision, SyncListener listener, SvnSession session, boolean first) {
		// A null policy falls back to RetryCounter.ZERO.
		final RetryCounter retryCounter = retryPolicy != null
				? retryPolicy
				: RetryCounter.ZERO;
		// Single-element arrays let RetryAwareListener update these counters. progressBase adds up
		// the lengths of failed attempts and currentFetchLength holds the length of the current
		// one, so progress reported across retries keeps growing.
		final long[] progressBase = new long[]{0};
		final long[] currentFetchLength = new long[]{0};

		NetworkException thrown = null;
		// Inside this method this local array hides the Counter field of the same name. It is
		// cleared before each attempt and read after a network failure to choose which failure
		// count to record.
		final boolean[] progress = new boolean[1];
		while (retryCounter.canRetry()) {
			try {
				progress[0] = false;
				runFetch(baseRevision, targetRevision, new RetryAwareListener(this, progress, listener, progressBase, currentFetchLength), session, first);
				thrown = null;
			} catch (NetworkException e) {
				thrown = e;

				if (progress[0]) {
					retryCounter.countFailureWithProgress();
				} else {
					retryCounter.countFailure();
				}
				if (retryCounter.canRetry()) {
					Log.get().warn("Temporary network problems, retrying", e);
				}

				// Before the next attempt, the finished length moves into the progress base and
				// the start moves up to what the session reports as fetched. If r150 was marked
				// before a failure in a 100..200 fetch, the retry starts from 150 instead of 100.
				progressBase[0] += currentFetchLength[0];
				currentFetchLength[0] = 0;
				baseRevision = Math.max(session.getLatestFetched(), baseRevision);
				continue;
			} catch (GitKitException2 e) {
				// always rethrows, possibly as a corruption report
				handleFetchError(targetRevision, session, e, e);
				continue;
			}
			break;
		}

		// Reached with a pending exception only when the counter refuses further retries; the last
		// network failure is then rethrown.
		if (thrown != null) {
			throw thrown;
		}
	}

	@SneakyThrows
	private void handleFetchError(long targetRevision, SvnSession session, Throwable throwable, GitKitException2 original) {
		// Walks the cause chain of the failure. Only a GitKitException with reason MAYBE_ISSUE4129
		// triggers the corruption check. If LayoutChecker reports a valid revision, the error
		// becomes an ISSUE4129 report; otherwise the walk continues with the next cause.
		if (throwable instanceof GitKitException && ((GitKitException) throwable).getReason() == ErrorCode.MAYBE_ISSUE4129) {
			long corruptedRevision;
			try {
				corruptedRevision = LayoutChecker.findCorruptedRevision(session, targetRevision);
			} catch (GitKitException2 e) {
				throw new GitKitException2("An error occurred while checking, if Subversion repository is corrupted: " + e.getMessage(), original);
			}
			if (SVNRevision.isValidRevisionNumber(corruptedRevision)) {
				throw new GitKitException(ErrorCode.ISSUE4129,
						"The Subversion repository is corrupted at revision r" + corruptedRevision + " because of Subversion issue http://subversion.apache.org/docs/issue4129 .\n" +
								"To prevent this error in the future " +
								"update your Subversion server version to 1.7.5 or to 1.6.18.\n" +
								"To recover your repository perform svnadmin dump/load procedure:\n" +
								"$ svnadmin dump path/to/svn/repository > repo.dump\n" +
								"$ svnadmin create path/for/recovered/svn/repository\n" +
								"$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" +
								"After that please re-clone the repository.",
						original
				);
			}
		}

		// Once no cause is left, the original exception is rethrown unchanged, so this method
		// never returns normally.
		final Throwable cause = throwable.getCause();
		if (cause != null) {
			handleFetchError(targetRevision, session, cause, original);
		} else
			throw original;
	}

	@SneakyThrows
	private void runFetch(long baseRevision, long targetRevision, SyncListener listener, SvnSession session, boolean firstFetch) throws GitKitException2 {
		Log.check(targetRevision >= 0);
		Log.check(baseRevision >= 0);
		final long latestRevision = session.getLatestFetched();
		// first holds while the session has not reached the minimal revision, with 1 as the lowest
		// bound. Latest 0 with minimal NO_REVISION gives max(1, -1) = 1, so first is true; latest
		// 300 with minimal 250 gives false.
		final boolean first = latestRevision < Math.max(1, minimalRevision);
		Log.get().debug("Running fetch: baseRevision=" + baseRevision + ", targetRevision=" + targetRevision +
				", latestFetchedRevision=" + latestRevision +
				", minimalRevision=" + minimalRevision +
				", firstFetch=" + first
		);

		final FetchRequest request = fetchContext.getRequest();
		PathResolver resolver = null;
		// The request may skip preparation, but the repository UUID check runs in both cases.
		if (!request.isSkipPrepare()) {
			session.prepare();
		}
		ExecutableSupport.checkRepositoryUuid(session);

		final RepositoryConfig config = session.getConfig();
		final BranchSpec branchSpec = config.getBranchSpec();
		// Collects the handlers added below. The editor that produces results is added after the
		// state handlers, the filters and the directory editor.
		PathFilteringEditor pathEditor = new PathFilteringEditor(session, config.getBranchSpec(), listener, progress);
		fetch:
		{
			try {
				final SvnEditor editor;
				final BranchTreeEditor branchTreeEditor;
				final String context = session.getRootPath();

				// Glued mode groups consecutive log entries into one step through
				// BranchTreeEditor, which also serves as the path resolver. Otherwise NodeEditor
				// resolves paths and CommitEditor2 takes one entry at a time.
				if (request.isGlueRevisions()) {
					editor = null;
					branchTreeEditor = new BranchTreeEditor(repository, session, pathEditor.getState(), request.getTargetPath(), preferFullLog, fetchTags, fetchBranches, fetchExtra, fetchMergeInfo, context, progress);
					resolver = branchTreeEditor;
				} else {
					resolver = new NodeEditor(repository, session, pathEditor.getState(), preferFullLog, fetchTags, fetchBranches, fetchExtra);
					branchTreeEditor = null;
					editor = new CommitEditor2(resolver, repository, session, request.getTargetPath(), context, fetchMergeInfo, progress);
				}
				resolver.setPropertyRules(branchRules);
				// Revision limit and ref filter apply only to CommitEditor2; in glued mode editor
				// is null.
				if (!request.isGlueRevisions()) {
					editor.setRevisionLimit(request.getRevisionLimit());
					editor.setRefFilter(request.getRefFilter());
				}
				if (preferFullLog) {
					pathEditor.addHandler(DispatchState.PREFER_FULL_LOG);
				}
				if (fetchTags) {
					pathEditor.addHandler(DispatchState.TAGS);
				}
				if (fetchBranches || fetchExtra) {
					pathEditor.addHandler(DispatchState.BRANCHES);
				}
				pathEditor.addHandler(DispatchState.TRUNK);
				pathEditor.addHandler(DispatchState.ROOT);
				pathEditor.addHandler(DispatchState.COMMON);
				if (fetchExtra) {
					pathEditor.addHandler(DispatchState.EXTRA);
				}
				pathEditor.addHandler(new FilterCollector(repository.getConfig().getFilter(source)));
				pathEditor.addHandler(PathFilter.create(repository.getConfig().getIncludes(source), repository.getConfig().getExcludes(source)));
				pathEditor.addHandler(new DirectoryEditor(resolver, repository, session, pathEditor.getState(), preferFullLog, fetchTags, fetchBranches, fetchExtra));
				pathEditor.setFileHandler(new FileContentEditor(resolver, repository, session, pathEditor.getState(), listener, progress, preferFullLog, fetchTags, fetchBranches, fetchExtra));
				if (request.isGlueRevisions()) {
					pathEditor.addHandler(branchTreeEditor);
				} else {
					pathEditor.addHandler(editor);
				}

				// For non-local sources the root is tracked only when the layout has a branch at
				// the root path and that branch's ref already exists in the Git repository.
				if (isLocal()) {
					pathEditor.setRootTracked(false);
				} else {
					final Branch rootLayout = branchSpec.findBranch("");
					if (rootLayout != null && repository.findRef(rootLayout.getRefName()) != null) {
						pathEditor.setRootTracked(true);
					}
				}

				final long realStart = baseRevision;

				long latestFetchedRevision = baseRevision;
				final SVNRepository repo = session.getRepository();

				// The first revision to read is base + 1, capped at the target. Base 100 with
				// target 100, which only a local source reaches, reads r100 again.
				final long fetchFrom = Math.min(baseRevision + 1, targetRevision);
				// The session root must be a directory. If it does not exist yet at fetchFrom, it
				// must exist at the target; otherwise there is nothing to fetch and the method
				// returns without marking any revision.
				final SVNDirEntry infoFrom = repo.info("", fetchFrom);
				if (infoFrom != null && infoFrom.getKind() == SVNNodeKind.FILE) {
					throw new GitKitException2("Cannot fetch " + session.getLocation() + " : it points to a file");
				}
				boolean addedRoot = infoFrom != null;

				if (!addedRoot) {
					final SVNDirEntry infoTo = repo.info("", targetRevision);
					if (infoTo == null) {
						return;
					}

					if (infoTo.getKind() == SVNNodeKind.FILE) {
						throw new GitKitException2("Cannot fetch " + session.getLocation() + " : it points to a file");
					}
				}

				// A full fetch reports the whole tree instead of a delta. It happens on a first
				// fetch, when fetchRange skipped history, and for local sources. With
				// isStartFromLastChange the log starts at the root's last changed revision at or
				// before fetchFrom.
				boolean full = first || firstFetch || isLocal();
				final boolean fullFrom = addedRoot && request.isStartFromLastChange() && full;
				final LogReader logReader = session.openLogReader(fullFrom ? infoFrom.getRevision() : fetchFrom, targetRevision, minimalRevision, resolveHead(session), fetchContext.getAuthorResolver(), full);
				// from here on: the tree has to be reported from scratch
				addedRoot = !addedRoot || full;

				RevisionRange postponed = null;

				final LogIterator entries = logReader.getEntries();
				// Each pass turns the next log entry or glued group into a FetchResult and applies
				// it. A null result means the log is exhausted and jumps past the block to the
				// checkout step.
				do {
					listener.onFinish();
					final FetchResult result;
					if (request.isGlueRevisions()) {
						result = collectLogEntries(entries, branchTreeEditor, branchSpec, full, postponed, pathEditor.getState());
					} else {
						result = collectFirstEntry(entries, editor, branchSpec, full, postponed, pathEditor.getState());
					}
					if (result == null) {
						break fetch;
					}
					// During a full non-local fetch the minimal revision is raised to just after
					// the revision the result builds on. A previousRevision of 499 lifts it to 500
					// and saves it; NO_REVISION gives 0, which is not saved.
					if (minimalRevision < result.previousRevision + 1 && full && !isLocal()) {
						minimalRevision = result.previousRevision + 1;
						if (minimalRevision > 0) {
							saveMinimal(session);
						}
					}

					postponed = result.postponed;

					// pullTo is the revision the update is reported against. It is the result's
					// own revision when the tree is sent from scratch, and otherwise the revision
					// before the change, falling back to the last applied revision when the result
					// has none.
					final long pullTo = addedRoot
							? result.revision
							: result.previousRevision != NO_REVISION
							? result.previousRevision
							: latestFetchedRevision;

					// Copy-from arguments are dropped when postponed revisions fall in (pullTo,
					// target]: postponed r150 with pullTo 140 and target 200 overlaps. They are
					// also dropped for scratch or full reports and when the request disallows
					// them.
					final boolean csOverlaps = postponed != null && new RevisionRange(pullTo, RangeInclusion.EXCLUDING, targetRevision, RangeInclusion.INCLUDING, Long.MAX_VALUE).overlaps(postponed);
					if (csOverlaps) {
						result.sendCopyFromArgs = false;
					}
					result.sendCopyFromArgs = result.sendCopyFromArgs && request.isCopyFromAllowed() && !addedRoot && !full;

					if (revisionListener != null) {
						final long prevRev = repository.getConfig().getMinimalRevision(source);
						// The reported range starts at the persisted minimal revision of the
						// source, or at 0 when none is stored.
						revisionListener.reportRange(prevRev == NO_REVISION
								? 0
								: prevRev, pullTo, targetRevision);
					}

					// pathEditor gets the last applied revision as its base before the result is
					// replayed, and previousRevision keeps it for the copy filter below.
					final long previousRevision = latestFetchedRevision;
					pathEditor.setBaseRevision(latestFetchedRevision);
					applyResult(result, session, branchSpec, pathEditor, pullTo, addedRoot, context, listener);

					// After the first result every later one is an incremental delta, so full and
					// addedRoot are cleared. The session is marked after each revision so a retry
					// resumes from here.
					finishPending(branchTreeEditor);
					full = addedRoot = false;
					latestFetchedRevision = result.revision;
					markRevision(session, result.revision);
					// The postponed range is trimmed to revisions not yet applied: [10, 20] after
					// applying r12 becomes [13, 20], and after r20 it is dropped.
					if (postponed != null && postponed.getEnd() <= result.revision) {
						postponed = null;
					} else if (postponed != null) {
						postponed = new RevisionRange(Math.max(postponed.getStart(), result.revision + 1), RangeInclusion.INCLUDING, postponed.getEnd(), RangeInclusion.INCLUDING, Long.MAX_VALUE);
					}

					// Progress counts revisions from the start of this attempt, clamped at 0.
					// Start 100, result r150 and target 200 report 50 of 100.
					listener.onProgress(Math.max(0, result.revision - realStart), Math.max(0, targetRevision - realStart));
					// The copy filter collects only for a plain fetch: no compatibility mode, no
					// ref filter, no revision limit and the default tree mode.
					if (!repository.isCompatibilityMode() && request.getRefFilter() == null && request.getRevisionLimit() == NO_REVISION
							&& (treeMode == null || treeMode == RevisionResolver.DEFAULT)) {
						copyFilter.collect(repository.getRepoLocation(), repository.getRefStore().getHeadRef(), previousRevision, result.revision, progress);
					}
				} while (progress.getCount() <= maxBytes);
			} catch (SVNException e) {
				throw GitKitException2.wrap(e);
			} finally {
				// Runs on every exit from the block, including exceptions and the early return
				// when the root is missing.
				if (pathEditor != null) {
					pathEditor.close();
				}
			}
			// stopped because of the size limit: no checkout yet
			return;
		}

		// Reached when the log is exhausted. On a first fetch into a non-bare repository with a
		// head ref requested, the request's branch, or else the layout's default branch, is
		// checked out.
		final Branch rootLayout = request.getBranch() == null ? branchSpec.getDefaultBranch() : request.getBranch();

		final RefSpec2 head = request.getHeadRef();
		if (first && rootLayout != null) {
			if (head != null && !repository.isBare()) {
				checkoutBranch(repository, source, targetRevision, head, rootLayout, finisher);
			}
		}

		// The target is marked even if the log ended before it, so the next fetch starts from the
		// target.
		markRevision(session, targetRevision);
	}

	protected void markRevision(SvnSession session, long targetRevision) {
		// Local sources keep their latest fetched revision apart from remote ones.
		if (isLocal()) {
			session.setLatestFetchedLocal(targetRevision);
		} else {
			session.setLatestFetched(targetRevision);
		}
	}

	private boolean isLocal() {
		return repository.isLocal(source);
	}

	private void finishPending(BranchTreeEditor branchTreeEditor) {
		// Only glued mode has pending state; in the other mode branchTreeEditor is null and is not
		// touched.
		if (fetchContext.getRequest().isGlueRevisions()) {
			branchTreeEditor.finishRevision();
		}
	}

	private void applyResult(FetchResult resultRevision, SvnSession session, BranchSpec branchSpec, EditorBase editor, final long targetRevision, boolean newBranch, String prefix, SyncListener listener) throws GitKitException2, SVNException {
		try {
			final FetchRequest request = fetchContext.getRequest();
			// Branch detection needs all of these: the request asks for it, the minimal revision
			// is above 1, the tree is reported from scratch, the source is not local and the
			// layout is not simple. If detection finds no branches, the normal update runs
			// instead.
			if (request.isDetectBranches() && minimalRevision > 1 && newBranch && !isLocal() && !branchSpec.isSimpleLayout()) {
				if (collectTransient(session, branchSpec, editor, resultRevision.sendCopyFromArgs, resultRevision.changes, resultRevision.revision, targetRevision, newBranch, prefix, listener)) {
					return;
				}
			}
			updateWorkingCopy(session, branchSpec, editor, resultRevision.sendCopyFromArgs, resultRevision.changes, resultRevision.revision, targetRevision, newBranch, prefix, listener);
		} catch (GitKitException2 e) {
			// The result is reset before either exception type propagates.
			resultRevision.reset();
			throw e;
		} catch (SVNException e) {
			resultRevision.reset();
			throw e;
		}
	}

	// Fetches the first branch completely, then switches every other branch from the branch it was copied from
	private boolean collectTransient(SvnSession session, BranchSpec branchSpec, EditorBase editor, boolean sendCopyFromArgs, PathChangeSet pathChangeSet, long revision, long baseRevision, boolean addedRoot, String prefix, SyncListener listener) throws SVNException {
		// Branch paths are listed at the revision being applied. An empty listing returns false so
		// applyResult falls back to a normal update.
		final List branches = listAllDirs(session, branchSpec, revision);
		if (branches != null && branches.size() != 0) {
			final String firstBranch = (String) branches.get(0);
			fetchBranchRoot(session, editor, sendCopyFromArgs, revision, listener, firstBranch);
			final HashMap copyPaths = new HashMap();
			final HashMap copyRevisions = new HashMap();
			// The copy source lookup may drop branches that cannot be read, which shortens
			// branches before the loop bound is read.
			collectCopySources(session, branches, revision, copyPaths, copyRevisions);
			final Set fetched = new HashSet();
			fetched.add(firstBranch);
			final UpdateReporter reporter = new UpdateReporter();
			// Strict mode is off only while the switches run.
			session.setStrictMode(false);
			for (int i = 1; i < branches.size(); i++) {
				final BranchCopy copy = nextBranch(firstBranch, branches, fetched, copyPaths, copyRevisions);
				if (copy == null) {
					break;
				}
				switchBranch(session, editor, reporter, revision, copy.path, copy.copyFromPath, revision, listener);
				fetched.add(copy.path);
			}
			session.setStrictMode(true);
			// Each switch adds one branch, and nextBranch returns a branch while any is unfetched,
			// so after the loop every listed branch has been fetched.
			Log.checkEquals(fetched.size(), branches.size());
			return true;
		}
		return false;
	}

	/**
	 * Picks an unfetched branch with a known copy source and a fetched branch to switch it from.
	 * With sameSource only fetched branches copied from the same path qualify. With closest the
	 * nearest copy revision wins: a candidate copied at r50 picks the fetched branch copied at r48
	 * over the one at r40. Without closest the last qualifying pair is kept, and a branch whose
	 * own copy path is already fetched is returned at once.
	 */
	private BranchCopy findCopySource(List branches, Set fetched, Map copyPaths, Map copyRevisions, boolean sameSource, boolean closest) {
		String bestBranch = null;
		String bestSource = null;
		long bestDistance = Long.MAX_VALUE;
		for (Iterator it = branches.iterator(); it.hasNext(); ) {
			final String branch = (String) it.next();
			if (fetched.contains(branch)) {
				continue;
			}
			final String copyPath = (String) copyPaths.get(branch);
			final Long copyRevision = (Long) copyRevisions.get(branch);
			if (copyPath != null && copyRevision != null) {
				for (Iterator it2 = copyRevisions.entrySet().iterator(); it2.hasNext(); ) {
					final Map.Entry entry = (Map.Entry) it2.next();
					final String key = (String) entry.getKey();
					final Long value = (Long) entry.getValue();
					if (sameSource) {
						final String otherCopyPath = (String) copyPaths.get(key);
						if (otherCopyPath == null || !otherCopyPath.equals(copyPath)) {
							continue;
						}
					}
					if (!fetched.contains(key)) {
						continue;
					}
					// A fetched branch with no recorded copy revision gets the largest distance.
					final long distance = value == null ? Long.MAX_VALUE : Math.abs(copyRevision.intValue() - value.intValue());
					if (closest && distance >= bestDistance) {
						continue;
					}
					bestBranch = branch;
					bestSource = key;
					bestDistance = distance;
				}
				if (!closest && fetched.contains(copyPath)) {
					return new BranchCopy(branch, copyPath);
				}
			}
		}
		if (bestBranch != null) {
			return new BranchCopy(bestBranch, bestSource);
		}
		return null;
	}

	/**
	 * Falls back in four steps. First the closest branch with the same source, then any branch
	 * with the same source or an already fetched direct source, then the closest branch from any
	 * source, and last any unfetched branch switched from the first branch. Returns null only when
	 * every branch is fetched.
	 */
	private BranchCopy nextBranch(String firstBranch, List branches, Set fetched, Map copyPaths, Map copyRevisions) {
		final BranchCopy closestSameSource = findCopySource(branches, fetched, copyPaths, copyRevisions, true, true);
		if (closestSameSource != null) {
			return closestSameSource;
		}
		final BranchCopy sameSource = findCopySource(branches, fetched, copyPaths, copyRevisions, true, false);
		if (sameSource != null) {
			return sameSource;
		}
		final BranchCopy closest = findCopySource(branches, fetched, copyPaths, copyRevisions, false, true);
		if (closest != null) {
			return closest;
		}
		for (Iterator it = branches.iterator(); it.hasNext(); ) {
			final String branch = (String) it.next();
			if (fetched.contains(branch)) {
				continue;
			}
			return new BranchCopy(branch, firstBranch);
		}
		return null;
	}

	/**
	 * For each branch, a log from r1 to the revision with changed paths, without crossing copies
	 * and limited to one entry yields the branch's oldest revision, the one that created it. If
	 * that entry copies the branch from a path under the session root, the source path relative to
	 * the root and its revision are recorded.
	 */
	private void collectCopySources(SvnSession session, List branches, long revision, Map copyPaths, Map copyRevisions) throws SVNException {
		final String root = session.getRootPath();
		final Set unavailable = new HashSet();
		final SVNRepository svnRepository = session.getRepository();
		for (Iterator it = branches.iterator(); it.hasNext(); ) {
			final String branch = (String) it.next();
			final List logEntries = new ArrayList();
			try {
				svnRepository.log(new String[]{branch}, 1, revision, true, true, 1, new LogEntryCollector(this, logEntries));
			} catch (SVNAuthenticationException e) {
				Log.get().info("Branch \"" + branch + "\" is not available, skip it");
				unavailable.add(branch);
			}
			if (logEntries.size() != 0) {
				final SVNLogEntryPath path = (SVNLogEntryPath) ((SVNLogEntry) logEntries.get(0)).getChangedPaths()
						.get("/" + PathUtils.join(root, branch));
				if (path != null) {
					final String copyPath = path.getCopyPath();
					if (copyPath != null) {
						// Changed paths in the log are absolute with a leading slash, which is
						// stripped before the path is compared with the root.
						final String relativeCopyPath = copyPath.substring("/".length());
						if (PathUtils.isAncestorPath(relativeCopyPath, root, true)) {
							final String copySourceBranch = PathUtils.relativize(root, relativeCopyPath);
							copyRevisions.put(branch, path.getCopyRevision());
							copyPaths.put(branch, copySourceBranch);
						}
					}
				}
			}
		}
		if (unavailable.size() > 0) {
			for (Iterator it = unavailable.iterator(); it.hasNext(); ) {
				final String branch = (String) it.next();
				branches.remove(branch);
				copyPaths.remove(branch);
				copyRevisions.remove(branch);
			}
			// Copy sources that point at a removed branch are redirected to a replacement path,
			// taken from the layout's default branch or from the first remaining branch.
			final Branch defaultBranch = session.getConfig().getBranchSpec().getDefaultBranch();
			String replacement = defaultBranch == null ? null : defaultBranch.getPath();
			if (replacement != null && branches.contains(replacement)) {
				replacement = null;
			}
			if (replacement == null) {
				replacement = (String) branches.get(0);
			}
			for (Iterator it = copyPaths.entrySet().iterator(); it.hasNext(); ) {
				final Map.Entry entry = (Map.Entry) it.next();
				if (unavailable.contains(entry.getValue())) {
					entry.setValue(replacement);
				}
			}
		}
	}

	// Collects consecutive log entries into one step as long as their changes stay distinguishable
	private FetchResult collectLogEntries(LogIterator entries, BranchTreeEditor branchTreeEditor, BranchSpec branchSpec, boolean firstFetch, RevisionRange postponed, DispatchState stateDispatch) {
		// csNonOldAttic stays true while no entry has changes within the layout, and then the
		// method returns null to end the fetch. noFetch turns false once any taken entry needs a
		// refetch.
		boolean csNonOldAttic = true;
		boolean noFetch = true;

		final PathChangeSet csType = new PathChangeSet();
		final List tmpEntries = new ArrayList();

		// Entries are taken until one is rejected. A first fetch takes only one entry. Later
		// entries must not touch a branch root, must not copy a directory from a revision already
		// in the group, and must not conflict with changes already in csType.
		while (entries.hasNext()) {
			final CommitInfo2 entry = (CommitInfo2) entries.next();
			Log.get().debug("Processing log entry for r" + entry.getRevision());
			if (entry.hasUnresolvableCopySource()) {
				Log.get().debug("The log entry has unresolvable copy source");
				// Entries with unresolvable copy sources widen the postponed range: [5, 5] and an
				// entry at r9 give [5, 9].
				if (postponed == null) {
					postponed = new RevisionRange(entry.getRevision(), RangeInclusion.INCLUDING, entry.getRevision(), RangeInclusion.INCLUDING, Long.MAX_VALUE);
				} else if (!postponed.contains(entry.getRevision())) {
					postponed = new RevisionRange(Math.min(postponed.getStart(), entry.getRevision()), RangeInclusion.INCLUDING, Math.max(postponed.getEnd(), entry.getRevision()), RangeInclusion.INCLUDING, Long.MAX_VALUE);
				}
			}

			// On a first fetch every entry is handled as if it had changes within the layout.
			if (!LayoutChecker.matches(entry, branchSpec) && !firstFetch) {
				Log.get().debug("The log entry doesn't for have changes within layout \"" + branchSpec + "\"");
			} else {
				Log.get().debug("The log entry has changes within layout \"" + branchSpec + "\"");
				csNonOldAttic = false;

				boolean accepted;
				if (firstFetch) {
					Log.get().debug("\"First\" fetch");
					accepted = branchTreeEditor.getRevisions().length == 0;
				} else {
					Log.get().debug("\"Normal\" fetch");
					accepted = true;
				}
				if (accepted) {
					Log.get().debug("Checking that the log entry doesn't change any branch");
					accepted = hasNoBranchChanges(csType, entry, branchSpec);
				}
				if (accepted) {
					Log.get().debug("Checking that the log entry is not copied from another glued revision");
					accepted = !isCopiedFromGlued(tmpEntries, entry);
				}
				if (accepted) {
					Log.get().debug("Checking that the log entry change is distinguishable");
					accepted = csType.addIfNoConflict(entry);
				}

				if (!accepted) {
					Log.get().debug("The log entry is not good, postpone it");
					// The rejected entry goes back to the iterator, so the next call starts with
					// it. It is remapped then, because the break skips the remap below.
					entries.pushBack(entry);
					break;
				} else {
					Log.get().debug("The log entry is good, take it");
				}
				branchTreeEditor.addEntry(entry);
				tmpEntries.add(entry);

				noFetch = noFetch && !needsRefetch(entry, branchSpec, stateDispatch);

				// These setters run again for each taken entry with the same values.
				branchTreeEditor.setFirstFetch(firstFetch);
				branchTreeEditor.setNodeListener(resultSink);
				branchTreeEditor.setAtticRefNamer(pathResolver);
				branchTreeEditor.setPathMapper(mapper);
				branchTreeEditor.setRevisionResolver(treeMode);
				branchTreeEditor.setMessageRewriter(mergeFilter);
			}

			LayoutChecker.remap(branchSpec, entry, layoutRemapper);
		}

		if (csNonOldAttic) {
			return null;
		}

		final long[] transactions = branchTreeEditor.getRevisions();
		final StringBuilder msg = new StringBuilder("Glued " + transactions.length + " revisions: ");
		for (int i = 0; i < transactions.length; ++i) {
			msg.append(transactions[i]);
			if (i != transactions.length - 1) {
				msg.append(',').append(' ');
			}
		}
		Log.get().trace(msg.toString());

		branchTreeEditor.setCommitVisitor(filterRule);
		final boolean addRoot = hasRootPath(tmpEntries);
		// previousRevision is one before the first glued revision, or NO_REVISION when any entry
		// changes the root path or the group starts at r0. Glued r10..r12 without root changes
		// gives 9.
		return new FetchResult(this, noFetch, csType.getRevision(), csType, tmpEntries, !addRoot && transactions[0] > 0
				? transactions[0] - 1
				: NO_REVISION, postponed);
	}

	/**
	 * An entry that copies a directory from a revision at or after the first glued entry cannot
	 * join the group. With r10 and r11 glued, r12 copying a directory from r11 is rejected, while
	 * a copy from r9 is allowed.
	 */
	private boolean isCopiedFromGlued(List tmpEntries, CommitInfo2 entry) {
		if (tmpEntries.size() == 0) {
			return false;
		}
		final long lo = ((CommitInfo2) tmpEntries.get(0)).getRevision();
		final PathChangeSet changes = entry.getChanges();
		for (final String key : (Set<String>) changes.getPaths()) {
			final FileChange c = changes.get(key);
			if (c.isDirectory() && c.getCopyPath() != null && c.getCopyRevision() != NO_REVISION && c.getCopyRevision() >= lo) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first entry with changes in the layout, or on a first fetch just the next entry,
	 * as a single-entry result. Entries skipped on the way still count toward noFetch and are
	 * remapped, so a refetch need from a skipped entry carries into the returned result.
	 */
	private FetchResult collectFirstEntry(LogIterator entries, SvnEditor editor, BranchSpec branchSpec, boolean firstFetch, RevisionRange postponed, DispatchState state) {
		boolean noFetch = true;

		while (entries.hasNext()) {
			final CommitInfo2 entry = (CommitInfo2) entries.next();
			Log.get().debug("Processing log entry for r" + entry.getRevision());

			final boolean csOutside = !LayoutChecker.matches(entry, branchSpec) && !firstFetch;
			noFetch = noFetch && !needsRefetch(entry, branchSpec, state);

			if (csOutside) {
				Log.get().debug("The log entry doesn't for have changes within layout \"" + branchSpec + "\"");
			} else {
				editor.addEntry(entry);
				editor.setFirstFetch(firstFetch);
				editor.setAtticRefNamer(pathResolver);
				editor.setPathMapper(mapper);
				editor.setCommitVisitor(filterRule);
				editor.setNodeListener(resultSink);
				editor.setRevisionResolver(treeMode);
				editor.setMessageRewriter(mergeFilter);
			}
			LayoutChecker.remap(branchSpec, entry, layoutRemapper);
			if (csOutside) {
				continue;
			}

			final boolean addRoot = hasRootPath(entry);
			// An entry at r42 without a root change builds on r41; a root change or r0 gives
			// NO_REVISION.
			return new FetchResult(this, noFetch, entry.getRevision(),
					entry.getChanges(),
					Collections.singletonList(entry),
					!addRoot && entry.getRevision() > 0
							? entry.getRevision() - 1
							: NO_REVISION,
					postponed
			);
		}
		return null;
	}

	/**
	 * The first entry of a group is always accepted. A later one is rejected as soon as any of its
	 * changed paths is itself a branch root, so that change starts a new group.
	 */
	private boolean hasNoBranchChanges(PathChangeSet csType, CommitInfo2 entry, BranchSpec branchSpec) {
		if (csType.isEmpty()) {
			return true;
		}
		for (final String s : (Set<String>) entry.getChanges().getPaths()) {
			if (branchSpec.findBranch(s) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The session root is the empty path.
	 */
	private boolean hasRootPath(CommitInfo2 entry) {
		for (final String s : (Set<String>) entry.getChanges().getPaths()) {
			if (s.length() == 0) {
				return true;
			}
		}
		return false;
	}

	private boolean hasRootPath(Collection tmpEntries) {
		for (final Iterator i = tmpEntries.iterator(); i.hasNext(); ) {
			final CommitInfo2 e = (CommitInfo2) i.next();
			if (hasRootPath(e)) {
				return true;
			}
		}
		return false;
	}

	@SneakyThrows
	static void checkoutBranch(GitContext context, NamePrefix source, long revision, RefSpec2 ref, Branch rootLayout, Merger finisher) {
		Log.get().info("Checking out " + rootLayout.getRefName() + " as " + ref + " to the working tree");
		RefUpdater.updateRefForced(context, ref, context.getRefCommit(rootLayout.getRefName()), true);
		RefUpdater.setHead(context, ref);
		Log.get().info("Setting  " + ref + " to track " + rootLayout.getRefName());
		context.putMappingWithRef(ref, source, rootLayout);
		try {
			finisher.checkout(context, RefTarget.DEFAULT, true);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void updateWorkingCopy(SvnSession session, BranchSpec branchSpec, EditorBase editor, boolean sendCopyFromArgs, PathChangeSet pathChangeSet, long revision, long baseRevision, boolean addedRoot, String prefix, SyncListener listener) throws GitKitException2, SVNException {
		// Builds the report the server diffs against. When the tree is sent from scratch, the root
		// is reported at the new revision as empty. Otherwise it is reported at the base revision
		// and refined by collectChanges. After the main update, the collected switches fill
		// branches from their copy sources one by one.
		UpdateReporter reporter = new UpdateReporter();

		reporter.setPath("", addedRoot
				? revision
				: baseRevision, addedRoot, SVNDepth.INFINITY);

		final Set switches = new HashSet();
		final Set deletions = new HashSet();
		if (!addedRoot) {
			reporter = collectChanges(session, branchSpec, reporter, switches, deletions, revision, baseRevision, pathChangeSet, true);
		}

		// Only the main update goes through the prefix editor; the switches below use the bare
		// editor.
		final EditorBase prefixedEditor = prefix.length() == 0
				? editor
				: new PrefixedEditor(editor, prefix);

		runUpdate(session, prefixedEditor, sendCopyFromArgs, deletions, revision, reporter, listener);
		for (Iterator it = switches.iterator(); it.hasNext(); ) {
			final FileChange change = (FileChange) it.next();
			switchBranch(session, editor, reporter, revision, change.getPath(), change.getCopyPath(), change.getCopyRevision(), listener);
		}
	}

	/**
	 * Deletions are queued on the PathEditor before the server drive, and ProgressCallback is
	 * wired in as the canceller of the wrapped editor.
	 */
	private void runUpdate(SvnSession session, EditorBase editor, boolean sendCopyFromArgs, Set changes, long targetRevision, UpdateReporter checkoutReporter, SyncListener listener) throws SVNException {
		checkoutReporter.setLogger(Log.get());
		final PathEditor resultPathEditor = new PathEditor(editor);
		for (final Iterator it2 = changes.iterator(); it2.hasNext(); ) {
			final FileChange c = (FileChange) it2.next();
			resultPathEditor.addChange(c);
		}

		final ISVNEditor cancellableEditor = SVNCancellableEditor.newInstance(new EditorWrapper(resultPathEditor), new ProgressCallback(listener), SVNDebugLog.getDefaultLog());
		// Updates the whole depth to targetRevision; sendCopyFromArgs decides whether the server
		// may send additions with their copy sources.
		session.getRepository().update(targetRevision, null, SVNDepth.INFINITY, sendCopyFromArgs, checkoutReporter, cancellableEditor);
	}

	private void fetchBranchRoot(SvnSession session, EditorBase editor, boolean sendCopyFromArgs, long targetRevision, SyncListener listener, String path) throws SVNException {
		// Each segment of path is reported at targetRevision and the path itself is removed from
		// the report, so the update sends that branch in full as newly added.
		final UpdateReporter reporter = new UpdateReporter();
		for (Iterator it = PathUtils.segmentsFrom(path, 0, false).iterator(); it.hasNext(); ) {
			final String s = (String) it.next();
			reporter.setPath(s, targetRevision);
		}
		reporter.deletePath(path);

		runUpdate(session, editor, sendCopyFromArgs, Collections.emptySet(), targetRevision, reporter, listener);
	}

	private UpdateReporter collectChanges(SvnSession session, BranchSpec branchSpec, UpdateReporter reporter, Set switches, Set deletions,
										  long revision, long baseRevision, PathChangeSet changeSet, boolean first) throws GitKitException2 {
		// Makes four passes over the collapsed branch-level changes. The first reports ancestor
		// segments of direct changes and branch roots at the new revision, and the later ones
		// handle deletions, non-branch directories and branch roots. A path removed from the
		// report is sent in full and a path at baseRevision gets a delta. Switches are filled
		// later from a copy source. Listing every branch walks the server tree, so it runs at most
		// once, on first need.
		List branchPaths = null;

		final Set branchChanges = collapseDirs(filterBranches(changeSet, branchSpec));
		for (Iterator it = branchChanges.iterator(); it.hasNext(); ) {
			final FileChange c = (FileChange) it.next();
			if (isDirectChange(c) || branchSpec.findBranch(c.getPath()) != null) {
				for (final Iterator it2 = PathUtils.segmentsFrom(c.getPath(), 0, false).iterator(); it2.hasNext(); ) {
					final String s = (String) it2.next();
					reporter.setPath(s, revision);
				}
			}
		}

		// A deleted branch root is queued as is. A deleted directory above branches queues each
		// branch it held at the base revision.
		for (Iterator it = branchChanges.iterator(); it.hasNext(); ) {
			final FileChange de = (FileChange) it.next();
			if (!de.isDeleted()) {
				continue;
			}
			if (branchSpec.findBranch(de.getPath()) != null) {
				deletions.add(de);
			} else {
				try {
					final List branches = listBranchTree(session, branchSpec, de.getPath(), baseRevision);
					if (branches != null) {
						for (final Iterator it2 = branches.iterator(); it2.hasNext(); ) {
							final String s = (String) it2.next();
							deletions.add(new FileChange(s, baseRevision, 'D', false));
						}
					}
				} catch (SVNException e) {
					throw GitKitException2.wrap(e);
				}
			}
		}

		for (Iterator it = branchChanges.iterator(); it.hasNext(); ) {
			final FileChange ce = (FileChange) it.next();
			if (!isDirectChange(ce) || ce.isDeleted() || branchSpec.findBranch(ce.getPath()) != null) {
				continue;
			}
			// Each branch inside an added or replaced directory is switched from its counterpart
			// under the copy source: a directory copied from X at r90 maps dir/b to X/b at r90. If
			// that counterpart is not a branch directory, the first pass uses the last branch
			// listed at baseRevision. With no source the branch is removed from the report and
			// arrives in full.
			if (ce.isAdded() || ce.isReplaced()) {
				Log.check(Boolean.valueOf(ce.isDirectory()));
				try {
					final List branches = listBranchTree(session, branchSpec, ce.getPath(), revision);
					if (branches != null) {
						for (final Iterator it2 = branches.iterator(); it2.hasNext(); ) {
							final String s = (String) it2.next();
							Branch rule = null;
							if (ce.isCopied()) {
								final String rel = PathUtils.relativize(ce.getPath(), s);
								rule = branchSpec.findBranch(PathUtils.join(ce.getResolvedCopyPath(), rel));
							}
							long fromRev = ce.getCopyRevision();
							// A mapped copy source that is not a directory at the copy revision is
							// discarded.
							if (rule != null && !isDirPath(session, rule.getPath(), fromRev)) {
								rule = null;
							}
							if (rule == null && first) {
								if (branchPaths == null) {
									branchPaths = listAllDirs(session, branchSpec, baseRevision);
								}
								if (branchPaths.size() > 0) {
									final String path = (String) branchPaths.get(branchPaths.size() - 1);
									rule = branchSpec.findBranch(path);
									fromRev = baseRevision;
								}
							}
							if (rule != null) {
								switches.add(new FileChange(s, rule != null ? revision : NO_REVISION, rule != null ? rule.getPath() : null, fromRev, 'A', false));
							} else {
								for (final Iterator it3 = PathUtils.segmentsFrom(s, PathUtils.countSegments(ce.getPath()), false).iterator(); it3.hasNext(); ) {
									final String s2 = (String) it3.next();
									reporter.setPath(s2, revision);
								}
								reporter.deletePath(s);
							}
						}
					}
				} catch (SVNException e) {
					throw GitKitException2.wrap(e);
				}
			} else if (ce.isModified()) {
				try {
					final Set subbranchesOld = new HashSet(listBranchTree(session, branchSpec, ce.getPath(), baseRevision));
					final Set subbranchesNew = new HashSet(listBranchTree(session, branchSpec, ce.getPath(), revision));

					final Set removed = new HashSet(subbranchesOld.size());
					final Set added = new HashSet(subbranchesNew.size());
					final Set kept = new HashSet(subbranchesOld.size());

					removed.addAll(subbranchesOld);
					removed.removeAll(subbranchesNew);

					added.addAll(subbranchesNew);
					added.removeAll(subbranchesOld);

					kept.addAll(subbranchesOld);
					kept.removeAll(removed);

					for (final Iterator it2 = removed.iterator(); it2.hasNext(); ) {
						final String s = (String) it2.next();
						deletions.add(new FileChange(s, baseRevision, 'D', false));
					}

					String firstBranchCopyPath = null;
					// On the first pass, new branches take their source from any branch that was
					// under this directory before, or else from the last branch listed in the
					// whole layout.
					if (first) {
						if (subbranchesOld.size() > 0) {
							firstBranchCopyPath = (String) subbranchesOld.iterator().next();
						}
						if (firstBranchCopyPath == null) {
							if (branchPaths == null) {
								branchPaths = listAllDirs(session, branchSpec, baseRevision);
							}
							if (branchPaths.size() > 0) {
								firstBranchCopyPath = (String) branchPaths.get(branchPaths.size() - 1);
							}
						}
					}

					if (firstBranchCopyPath == null) {
						for (Iterator it2 = added.iterator(); it2.hasNext(); ) {
							final String s = (String) it2.next();
							for (final Iterator it3 = PathUtils.segmentsFrom(s, PathUtils.countSegments(ce.getPath()), false).iterator(); it3.hasNext(); ) {
								final String s2 = (String) it3.next();
								reporter.setPath(s2, revision);
							}
							reporter.deletePath(s);
						}
					} else {
						final Branch copyFromRule = branchSpec.findBranch(firstBranchCopyPath);
						Log.check(copyFromRule);
						for (Iterator it2 = added.iterator(); it2.hasNext(); ) {
							final String s = (String) it2.next();
							switches.add(new FileChange(s, copyFromRule != null ? revision : NO_REVISION, copyFromRule != null ? copyFromRule.getPath() : null, baseRevision, 'A', false
							));
						}
					}

					for (Iterator it2 = kept.iterator(); it2.hasNext(); ) {
						final String p = (String) it2.next();
						for (final Iterator it3 = PathUtils.segmentsFrom(p, PathUtils.countSegments(ce.getPath()), false).iterator(); it3.hasNext(); ) {
							final String s2 = (String) it3.next();
							reporter.setPath(s2, revision);
						}
						// The kept branch root is reported at baseRevision after its ancestors at
						// the new revision, so the server sends only that branch's changes.
						reporter.setPath(p, baseRevision);
					}
				} catch (SVNException e) {
					throw GitKitException2.wrap(e);
				}
			}
		}

		// Handles changes on branch roots. A direct deletion is queued. An add or replace copied
		// from another branch is switched from it. Other adds are switched from the last listed
		// branch on the first pass if the path is a directory, else sent in full. A modification
		// is reported at baseRevision.
		for (Iterator it = branchChanges.iterator(); it.hasNext(); ) {
			final FileChange ce = (FileChange) it.next();
			if (branchSpec.findBranch(ce.getPath()) == null) {
				continue;
			}
			if (isDirectChange(ce)) {
				if (ce.isDeleted()) {
					deletions.add(ce);
				} else if (ce.isAdded() || ce.isReplaced()) {
					boolean rnb = ce.isCopied() && branchSpec.findBranch(ce.getCopyPath()) != null;
					if (rnb) {
						switches.add(ce);
					} else {
						try {
							String firstBranchCopyPath = null;
							if (first && isDirPath(session, ce.getPath(), revision)) {
								if (branchPaths == null) {
									branchPaths = listAllDirs(session, branchSpec, baseRevision);
								}
								if (branchPaths.size() > 0) {
									firstBranchCopyPath = (String) branchPaths.get(branchPaths.size() - 1);
								}
							}

							if (firstBranchCopyPath != null) {
								final Branch copyFromRule = branchSpec.findBranch(firstBranchCopyPath);
								Log.check(copyFromRule);
								switches.add(new FileChange(ce.getPath(), copyFromRule != null ? revision : NO_REVISION, copyFromRule != null ? copyFromRule.getPath() : null, baseRevision, 'A', false));
							} else {
								reporter.deletePath(ce.getPath());
							}
						} catch (SVNException e) {
							throw GitKitException2.wrap(e);
						}
					}
				} else if (ce.isModified()) {
					reporter.setPath(ce.getPath(), baseRevision);
				}
			} else {
				// Changes that are neither modification, deletion nor directory change: an add
				// follows the same rule as a branch add above, and a replace is reported at
				// baseRevision.
				if (ce.isAdded()) {
					try {
						String firstBranchCopyPath = null;
						if (first && isDirPath(session, ce.getPath(), revision)) {
							if (branchPaths == null) {
								branchPaths = listAllDirs(session, branchSpec, baseRevision);
							}
							if (branchPaths.size() > 0) {
								firstBranchCopyPath = (String) branchPaths.get(branchPaths.size() - 1);
							}
						}

						if (firstBranchCopyPath != null) {
							final Branch copyFromRule = branchSpec.findBranch(firstBranchCopyPath);
							Log.check(copyFromRule);
							switches.add(new FileChange(ce.getPath(), copyFromRule != null ? revision : NO_REVISION, copyFromRule != null ? copyFromRule.getPath() : null, baseRevision, 'A', false
							));
						} else {
							reporter.deletePath(ce.getPath());
						}
					} catch (SVNException e) {
						throw GitKitException2.wrap(e);
					}

				} else if (ce.isReplaced()) {
					reporter.setPath(ce.getPath(), baseRevision);
				}
			}
		}

		return reporter;
	}

	private static PathChangeSet filterBranches(PathChangeSet pathChangeSet, BranchSpec branchSpec) {
		// Reduces a revision's changes to branch level. Paths matching layout directories are kept
		// as they are. A change inside a branch becomes a modification of that branch's root
		// unless the change set already holds an entry for the root, so an edit deep inside branch
		// B yields an 'M' change at B's path.
		final PathChangeSet result = new PathChangeSet();
		for (Iterator it = pathChangeSet.getPaths().iterator(); it.hasNext(); ) {
			final String key = (String) it.next();
			final FileChange c = pathChangeSet.get(key);
			if (branchSpec.matchesDirectory(key, false)) {
				result.add(c);
			} else {
				final Branch layout = branchSpec.findBranchByPath(key);
				if (layout != null) {
					final FileChange existingChange = pathChangeSet.get(layout.getPath());
					if (existingChange == null) {
						result.add(new FileChange(layout.getPath(), c.getRevision(), 'M', false));
					}
				}
			}
		}
		return result;
	}

	// Keeps only the topmost changes: changes below a directly changed path are dropped
	private static Set collapseDirs(PathChangeSet pathChangeSet) {
		// The segment check drops a change when a direct change was already seen on one of its
		// segments. The removal loop handles a direct change that arrives after entries it covers.
		final Map result = new HashMap();
		for (Iterator it = pathChangeSet.getPaths().iterator(); it.hasNext(); ) {
			final String key = (String) it.next();
			final FileChange c = pathChangeSet.get(key);
			boolean br = false;
			for (Iterator it2 = PathUtils.segmentsFrom(key, 0, false).iterator(); it2.hasNext(); ) {
				final String part = (String) it2.next();
				final FileChange add1 = (FileChange) result.get(part);
				if (add1 != null && isDirectChange(add1)) {
					br = true;
					break;
				}
			}
			if (br) {
				continue;
			}
			result.put(key, c);
			if (isDirectChange(c)) {
				for (final Iterator i = result.entrySet().iterator(); i.hasNext(); ) {
					final Map.Entry e = (Map.Entry) i.next();
					final String key2 = (String) e.getKey();
					if (PathUtils.isAncestorPath(key2, key, true)) {
						i.remove();
					}
				}
			}
		}
		return new HashSet(result.values());
	}

	private static boolean isDirectChange(final FileChange add) {
		// collapseDirs uses this to decide which changes cover the paths beneath them, and
		// collectChanges uses it to decide which paths get their ancestors reported at the new
		// revision.
		return add.isModified() || add.isDeleted() || add.isDirectory();
	}

	private UpdateReporter collectDeletions(SvnSession session, BranchSpec branchSpec, UpdateReporter reporter, Set switches, Set deletions,
											long revision, long baseRevision, PathChangeSet csType) throws GitKitException2 {
		for (Iterator it = csType.getPaths().iterator(); it.hasNext(); ) {
			final String key = (String) it.next();
			final Branch layout = branchSpec.findBranchByPath(key);
			if (layout == null) {
				if (branchSpec.matchesDirectory(key, false) && !markPath(reporter, revision, csType, key)) {
					final FileChange c = csType.get(key);
					if (isDeletedBranch(key, c, branchSpec)) {
						try {
							final List branches = listBranchTree(session, branchSpec, key, baseRevision);
							for (final Iterator it2 = branches.iterator(); it2.hasNext(); ) {
								final String s = (String) it2.next();
								deletions.add(new FileChange(s, baseRevision, 'D', false));
							}
							continue;
						} catch (SVNException e) {
							throw GitKitException2.wrap(e);
						}
					}
					if (c.isDirectory()) {
						if (!c.isAdded() && !c.isReplaced()) {
							if (c.isModified()) {
								reporter.setPath(key, baseRevision);
							}
						} else if (key.length() > 0) {
							reporter.deletePath(key);
						}
					}
				}
				continue;
			}
			final String branchPath = layout.getPath();
			if (branchPath.length() == 0) {
				break;
			}
			final FileChange c = csType.get(branchPath);
			if (markPath(reporter, revision, csType, branchPath)) {
				continue;
			}
			if (c != null && c.isDeleted()) {
				deletions.add(c);
			} else if (c != null && c.isAdded()) {
				if (c.isCopied() && branchSpec.findBranch(c.getCopyPath()) != null) {
					reporter.setPath(branchPath, revision, false, SVNDepth.EXCLUDE);
					switches.add(c);
				} else {
					reporter.deletePath(branchPath);
				}
			} else {
				reporter.setPath(branchPath, baseRevision);
			}
		}
		return reporter;
	}

	private boolean isDeletedBranch(String key, FileChange c, BranchSpec branchSpec) {
		return c.isDeleted() && branchSpec.matchesDirectory(key, true);
	}

	private boolean markPath(UpdateReporter reporter, long currentRevision, PathChangeSet csType, String branchPath) {
		boolean skipBranch = false;
		for (final Iterator it = PathUtils.segmentsFrom(branchPath, 0, false).iterator(); it.hasNext(); ) {
			final String part = (String) it.next();
			final FileChange bc = csType.get(part);
			if (bc != null && bc.isDirectory() && (bc.isAdded() || bc.isReplaced())) {
				skipBranch = true;
				break;
			}
			reporter.setPath(part, currentRevision);
		}
		return skipBranch;
	}

	private boolean isDirectory(SvnSession session, String path, long revision) {
		// Unlike isDirPath, failures are logged and count as "not a directory", so the error test
		// in switchBranch cannot itself throw.
		boolean isDirectory;
		try {
			isDirectory = session.getRepository().checkPath(path, revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			Log.get().warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
			isDirectory = false;
		} catch (GitKitException2 e) {
			Log.get().warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
			isDirectory = false;
		}
		return isDirectory;
	}

	private void switchBranch(SvnSession session, EditorBase editor, final UpdateReporter checkoutReporter2, long currentRevision, String branchPath, String copyFromPath, long targetRevision,
							  SyncListener listener) throws SVNException {
		Log.check((Object) copyFromPath);

		// Reuses the caller's reporter after a reset and reports the branch root at
		// targetRevision. The branch directory is first added with copyFromPath as its source.
		// Then a session opened at the copy source is switched to the branch URL at
		// currentRevision, so only the differences between source and branch are sent.
		// collectTransient passes the same revision twice, while updateWorkingCopy passes each
		// switch's copy revision as targetRevision.
		checkoutReporter2.reset();
		checkoutReporter2.setPath("", targetRevision, false, SVNDepth.INFINITY);

		final PathEditor resultPathEditor = new PathEditor(editor);
		final PathEditor2 pathEditor2 = new PathEditor2(resultPathEditor, branchPath);
		final ISVNEditor cancellableEditor = SVNCancellableEditor.newInstance(new EditorWrapper(pathEditor2), new ProgressCallback(listener), SVNDebugLog.getDefaultLog());
		resultPathEditor.addDirectory(branchPath, false, true, copyFromPath, targetRevision);

		final SvnLocation branchLocation = session.getLocation().append(branchPath, false);

		final SVNRepository nestedRepo = session.getRepository(copyFromPath, true);

		checkoutReporter2.setLogger(Log.get());
		Log.get().trace("Switch from " + nestedRepo.getLocation() + " to " + branchLocation);
		try {
			nestedRepo.update(branchLocation.toSvnUrl(), currentRevision, null, SVNDepth.INFINITY, checkoutReporter2, cancellableEditor);
		} catch (SVNException e) {
			// a copy source that is not a directory is skipped
			if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_PATH_SYNTAX || isDirectory(session, copyFromPath, targetRevision)) {
				throw e;
			}
		}
	}

	private boolean needsRefetch(CommitInfo2 li, BranchSpec branchSpec, DispatchState stateDispatch) {
		// Returns true when a copy in the entry cannot be replayed from the local state. That
		// covers a source that is unresolvable or outside every branch, a branch root copied to a
		// non-root, a destination outside every branch, and a dispatch state that already has a
		// change at the source path or at one of its parent segments within the source branch.
		if (li.hasUnresolvableCopySource()) {
			return true;
		}
		final PathChangeSet changes = li.getChanges();
		for (Iterator i = changes.getPaths().iterator(); i.hasNext(); ) {
			final String key = (String) i.next();
			final FileChange c = changes.get(key);
			final String fromPath = c.getCopyPath();
			if (fromPath != null) {
				final Branch copyFromRule = branchSpec.findBranchByPath(fromPath);
				if (copyFromRule == null) {
					return true;
				}
				final Branch copyToRule = branchSpec.findBranch(fromPath);
				final Branch newPathRule = branchSpec.findBranch(key);
				if (copyToRule != null && newPathRule == null) {
					return true;
				}

				if (branchSpec.findBranchByPath(key) == null) {
					return true;
				}

				final String oldBranchPath = copyFromRule.getRelativePath(fromPath);
				if (stateDispatch.hasPathChange(copyFromRule, oldBranchPath, true)) {
					return true;
				}

				for (Iterator j = PathUtils.segmentsFrom(oldBranchPath, 1, false).iterator(); j.hasNext(); ) {
					final String part = (String) j.next();
					if (stateDispatch.hasParentChange(copyFromRule, part, false)) {
						return true;
					}
				}

			}
		}
		return false;
	}

	private static List listAllDirs(SvnSession session, BranchSpec branchSpec, long targetRevision) throws SVNException {
		// Lists every branch of the layout, starting at the session root.
		return listBranchTree(session, branchSpec, "", targetRevision);
	}

	private static List listBranchTree(SvnSession session, BranchSpec branchSpec, String remoteSepRoot, long targetRevision) throws SVNException {
		// Walks breadth-first, listing each visited directory with one getDir call. Subdirectories
		// that are branch roots are collected, and those matchesDirectory accepts are descended
		// into. Results come in walk order, so callers that take the last element as a fallback
		// copy source get the branch found last. A start path that is not a directory yields an
		// empty list.
		final Queue dirsToTraverse = new LinkedList();
		final List resultBranchPaths = new ArrayList();

		if (isDirPath(session, remoteSepRoot, targetRevision)) {
			dirsToTraverse.add(remoteSepRoot);
		}

		while (dirsToTraverse.size() > 0) {
			final String dir = (String) dirsToTraverse.remove();
			final List dirs = listSubdirs(session, dir, targetRevision);
			for (Iterator i = dirs.iterator(); i.hasNext(); ) {
				final String subDir = (String) i.next();
				if (branchSpec.findBranch(subDir) != null) {
					resultBranchPaths.add(subDir);
				}
				if (branchSpec.matchesDirectory(subDir, true)) {
					dirsToTraverse.add(subDir);
				}
			}
		}
		return resultBranchPaths;
	}

	private static boolean isDirPath(SvnSession session, String path, long targetRevision) throws SVNException {
		return session.getRepository().checkPath(path, targetRevision) == SVNNodeKind.DIR;
	}

	@SneakyThrows
	private static List listSubdirs(SvnSession session, String remotePath, long revision) {
		// A missing directory gives an empty list rather than an error, and other Subversion
		// errors are wrapped. Only directory entries are kept, each joined to remotePath.
		final List paths = new ArrayList();
		final SVNRepository repository = session.getRepository();
		try {
			Log.get().info("Getting content of \"" + remotePath + "\" directory at revision " + revision);
			final Collection subdirs = repository.getDir(remotePath, revision, null, (Collection) null);
			if (subdirs != null) {
				for (final Iterator it = subdirs.iterator(); it.hasNext(); ) {
					final SVNDirEntry dirEntry = (SVNDirEntry) it.next();
					if (dirEntry.getKind() == SVNNodeKind.DIR) {
						paths.add(PathUtils.join(remotePath, dirEntry.getRelativePath()));
					}
				}
			}
			return paths;
		} catch (SVNException e) {
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
				return Collections.emptyList();
			}
			throw GitKitException2.wrap(e);
		}
	}

}
