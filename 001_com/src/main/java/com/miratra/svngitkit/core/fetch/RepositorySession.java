/*
 * Hands one GitSvnRepository context and one writer handler to the operations it creates. The
 * static openers build the context, from a directory through openContext or by wrapping an
 * existing JGit Repository, and choose the handler: ReplayEditor over Config2.DEFAULT when none is
 * given, otherwise the given one inside DelegatingHandler. Each create method returns a new object
 * built on that same context, some also on the handler; dry-run is mirrored into the context and
 * passed to submodules, and close or flushContext closes the context they all share.
 */
package com.miratra.svngitkit.core.fetch;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Pushable;
import com.miratra.svngitkit.core.internal.RepositoryDetector;

import lombok.SneakyThrows;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositorySession implements Pushable {

	private final GitSvnRepository context;
	private final GitRepositoryWriter handler;
	private final SvnSessionCallbacks listener;
	private List<File> alternates;
	/**
	 * Kept here as well as in the context so openSubmodule can pass it on.
	 */
	private boolean dryRun;

	public static RepositorySession open(@NotNull File dir, @Nullable SvnSessionCallbacks listener, @Nullable GitSvnRepositoryOperations handler) {
		// Same as openWithAlternates with an empty alternates list.
		return openWithAlternates(dir, listener, handler, Collections.<File>emptyList());
	}

	public static RepositorySession openWithAlternates(@NotNull File dir, @Nullable SvnSessionCallbacks listener, @Nullable GitSvnRepositoryOperations handler, List<File> alternates) {
		final GitRepositoryWriter actualHandler = (handler == null) ? new ReplayEditor(Config2.DEFAULT) : new DelegatingHandler(handler);
		return new RepositorySession(dir, listener, actualHandler, alternates);
	}

	/**
	 * Wraps an existing Repository instead of building one, passing writeLock, isolated and
	 * executor through; openContext fixes these to true, false and the derived executor.
	 */
	@NotNull
	public static RepositorySession openRepository(@NotNull Repository gitDir, @NotNull File svnDir, @Nullable SvnSessionCallbacks listener, @Nullable GitSvnRepositoryOperations handler, @NotNull List<File> alternates, boolean writeLock, boolean isolated, @Nullable GitExecutor executor) {
		final GitRepositoryWriter actualHandler = (handler == null) ? new ReplayEditor(Config2.DEFAULT) : new DelegatingHandler(handler);
		final GitSvnRepository context = GitSvnRepository.wrap(gitDir, svnDir, listener, actualHandler, writeLock, isolated, executor);
		return new RepositorySession(context, listener, actualHandler, alternates);
	}

	private RepositorySession(@NotNull GitSvnRepository context, @Nullable SvnSessionCallbacks listener, @NotNull GitRepositoryWriter handler, List<File> alternates) {
		this.listener = listener;
		this.handler = handler;
		this.alternates = alternates;
		this.context = context;
		this.dryRun = false;
	}

	private RepositorySession(@NotNull File dir, @Nullable SvnSessionCallbacks listener, @NotNull GitRepositoryWriter handler, List<File> alternates) {
		// The context is built by openContext with no executor, so its executor stays null.
		this(openContext(dir, listener, handler, alternates, null), listener, handler, alternates);
	}

	@Override
	public PushTask forRef(Ref2 ref) {
		// Each call returns a new PushTask aimed at ref.
		final PushTask updater = createRefUpdater();
		updater.setRef(ref);
		return updater;
	}

	public void setDryRun(boolean o) {
		dryRun = o;
		// Both copies must change together: openSubmodule reads the field, and the context keeps
		// its own.
		context.setDryRun(o);
	}

	public GitRepositoryWriter getHandler() {
		return handler;
	}

	public GitSvnRepository getContext() {
		return context;
	}

	public RepositorySession openSubmodule(File dir) throws GitKitException2 {
		final File parent = context.getLayout().getRoot();

		// A null result from PathUtils.getRelativeFilePath rejects the directory before any
		// context is opened.
		final String modulePath = PathUtils.getRelativeFilePath(parent, dir);
		if (modulePath == null) {
			throw new GitKitException2("Submodule path " + dir.getAbsolutePath() + " is not a child of " + parent.getAbsolutePath());
		}

		// The submodule opens its own context through openContext but reuses this session's
		// listener, handler object and alternates.
		final RepositorySession submodule = new RepositorySession(dir, listener, handler, alternates);
		submodule.setDryRun(dryRun);
		return submodule;
	}

	public Dispatch dispatch(RepositoryTarget target) {
		// Detection uses only the target and the listener, not this session's context.
		return Dispatch.detect(target, listener);
	}

	public PushTask createRefUpdater() {
		return new PushTask(context, handler);
	}

	public LogWalker createLogWalker(Ref2 branchName) {
		return new LogWalker(context, branchName);
	}

	public LogWalker createLogWalkerFor(Location loc, BranchBinding binding) {
		return new LogWalker(context, loc, binding);
	}

	/**
	 * Both diff editors take the same remaining arguments; they differ only in a
	 * RepositoryLocation versus an internal Scope.
	 */
	public DiffEditor createDiffEditor(RepositoryLocation binder, BranchInfo oldRevisions, Location target, GitSvnSettings settings) {
		return new DiffEditor(context, binder, oldRevisions, target, settings);
	}

	public DiffEditor createDiffEditorForScope(com.miratra.svngitkit.core.internal.Scope scope, BranchInfo oldRevisions, Location target, GitSvnSettings settings) {
		return new DiffEditor(context, scope, oldRevisions, target, settings);
	}

	public RepositoryFetcher createExportEditor(Location target) {
		return new RepositoryFetcher(context, target, handler);
	}

	public CombinedOperation createImportEditor(RepositoryLocation binder, BranchInfo oldRevisions, Location target, GitSvnSettings settings) {
		return new CombinedOperation(context, binder, oldRevisions, target, handler, settings);
	}

	public StatusOperation createStatusCollector() {
		return new StatusOperation(context);
	}

	public DefaultFilter createDefaultFilter() {
		return new DefaultFilter(context);
	}

	public PushOperation createMergeDriver() {
		return new PushOperation(context, handler);
	}

	public SubmoduleStatusLoader createCommitFactory() {
		return new SubmoduleStatusLoader(context);
	}

	public void flushContext() {
		// Closing is shared: operation objects created earlier hold this same context afterwards.
		context.close();
	}

	// Utils

	public Cleaner createCleaner() {
		return new Cleaner(context);
	}

	public Syncer createSyncer() {
		return new Syncer(context, handler);
	}

	public SubmoduleCommitOperation createWorkingCopyInfo() {
		return new SubmoduleCommitOperation(context, handler);
	}

	public SubmoduleConfigurer createCleanup() {
		return new SubmoduleConfigurer(context);
	}

	public SubmoduleReinitializer createCommitter() {
		return new SubmoduleReinitializer(context);
	}

	@NotNull
	public SubmoduleInitializer createContentLoader(@Nullable GitSvnSettings settings, @NotNull Scope scope) {
		// Settings fall back from the argument to the repository metadata, then to
		// GitSvnSettings.DEFAULT when both are null.
		if (settings == null) {
			settings = context.getMetadata().getSettings();
		}
		return new SubmoduleInitializer(context, settings == null ? GitSvnSettings.DEFAULT : settings, scope);
	}

	public ExpandWalker createExpandWalker(@NotNull Scope scope, boolean update, boolean isolated) {
		return new ExpandWalker(context, handler, scope, update, isolated);
	}

	public CommitReplay createRangeEditor(boolean isolated) {
		return new CommitReplay(context, isolated, handler);
	}

	/**
	 * Bounded by the two commit ids rather than by the isolated flag that createRangeEditor takes.
	 */
	public CommitReplay createRangeEditorFor(CommitId startCommit, CommitId endCommit) {
		return new CommitReplay(context, startCommit, endCommit, handler);
	}

	@NotNull
	public DetachedFetchTask createReportEditorAt(BranchBinding initialBinding, long startRevNum, Location location, boolean update, boolean emitWrites, boolean validate) {
		return new DetachedFetchTask(context, location, initialBinding, startRevNum, update, emitWrites, validate, handler);
	}

	@NotNull
	public DetachedFetchTask createReportEditor(boolean update, boolean emitWrites, boolean validate) {
		return new DetachedFetchTask(context, update, emitWrites, validate, handler);
	}

	@NotNull
	public DetachedFetchTask createCheckoutEditor() {
		// Checkout: no update, no emitted writes, validation on; the status editor below uses the
		// opposite three flags.
		return createReportEditor(false, false, true);
	}

	@NotNull
	public DetachedFetchTask createStatusEditor() {
		return createReportEditor(true, true, false);
	}

	@NotNull
	public DetachedFetchTask createExportReportEditor() {
		return new DetachedFetchTask(context, true, handler);
	}

	@NotNull
	public UpdateEditor createUpdateEditor(RepositoryLocation repositoryLocation, BranchInfo oldRev, Location target, GitSvnSettings settings, BranchBinding initialBinding, long initialRevisionNumber) {
		return new UpdateEditor(context, repositoryLocation, oldRev, target, handler, settings, initialBinding, initialRevisionNumber);
	}

	//---- Algorithm packages ----//

	public UuidUpdateOperation createChangeSetBuilder(Location location) {
		return new UuidUpdateOperation(context, location);
	}

	@SneakyThrows
	private static GitSvnRepository openContext(File dir, SvnSessionCallbacks listener, GitRepositoryWriter handler, List<File> alternates, @Nullable GitExecutor executor) {
		// bare only when dir itself is not a repository but is one as a bare git dir
		final boolean isBare = !RepositoryDetector.of(dir).isValid() && RepositoryDetector.ofBare(dir).isValid();
		try {
			final BaseRepositoryBuilder builderStub = new BaseRepositoryBuilder();
			// A bare repository is opened with dir as the git dir; otherwise dir is the work tree
			// and setup derives the rest.
			if (isBare) {
				builderStub.setBare();
				builderStub.setGitDir(dir);
			} else {
				builderStub.setWorkTree(dir);
			}
			builderStub.setFS(handler.getFS());
			// Alternates become extra object directories the repository can read objects from.
			builderStub.addAlternateObjectDirectories(alternates);
			CommitBuilders.configureBuilder(builderStub);
			// setup fills unset builder fields, such as the git dir from the work tree, before the
			// repository is created.
			builderStub.setup();
			final FileRepository repository = new FileRepository(builderStub);
			// No executor stays null; otherwise it is rebound to the alternates directories when a
			// list is present.
			final GitExecutor actualExecutor = (executor == null) ? null : (alternates == null) ? executor : executor.inDirectories(alternates.toArray(new File[alternates.size()]));
			// Opened with writeLock true and isolated false.
			return GitSvnRepository.wrap(repository, dir, listener, handler, true, false, actualExecutor);
		} catch (IOException e) {
			// An IOException from building the repository is rethrown wrapped in GitKitException2.
			throw GitKitException2.wrap(e);
		}
	}

	// The session under the names the 002 translator (repository.SyncLocation) calls.

	public GitSvnRepository getRepository() {
		// Alias of getContext; close below is likewise an alias of flushContext.
		return getContext();
	}

	public void close() {
		flushContext();
	}

}
