/*
 * Opens a Git repository directory as a GitContext and acts as a factory for the operation and
 * task objects that work on it. open chooses the Merger: a CommitReplayer over
 * FileSystemPolicy.DEFAULT2 when no FileChangeHandler is given, else a GitSvnAdapter around the
 * handler. buildContext decides whether the directory is bare, configures a JGit repository
 * builder with the merger's file system and the alternate object directories, and wraps the result
 * with the settings and merger. Apart from createUpdater and forSubmodule, the factory methods
 * hand this same GitContext to what they create, many of them also the Merger.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchResolver;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RemoteRefs;

public class RepositoryFacade implements BranchResolver {
	private final GitContext repository;
	private final Merger environment;
	private final AuthInfo settings;
	/**
	 * Not final, but assigned only in the constructor; passed on unchanged to submodule facades.
	 */
	private List alternateDirectories;

	public static RepositoryFacade open(File dir, AuthInfo settings, FileChangeHandler handler) {
		return open(dir, settings, handler, Collections.emptyList());
	}

	public static RepositoryFacade open(File gitDir, AuthInfo settings, FileChangeHandler handler, List alternates) {
		Merger merger;
		if (handler == null) {
			merger = new CommitReplayer(FileSystemPolicy.DEFAULT2);
		} else {
			merger = new GitSvnAdapter(handler);
		}
		return new RepositoryFacade(gitDir, settings, merger, alternates);
	}

	/**
	 * A submodule path from forSubmodule also arrives here as gitDir, so it goes through the same
	 * bare check.
	 */
	private RepositoryFacade(File gitDir, AuthInfo settings, Merger environment, List alternates) {
		this.settings = settings;
		this.environment = environment;
		this.alternateDirectories = alternates;
		this.repository = buildContext(gitDir, settings, environment, alternates);
	}

	@Override
	public RefUpdate resolveBranch(RefSpec2 name) {
		// Each call creates a new RefUpdate before setting the branch on it.
		RefUpdate ctx = createContext();
		ctx.setBranch(name);

		return ctx;
	}

	public Merger getEnvironment() {
		return environment;
	}

	public GitContext getRepository() {
		return repository;
	}

	public RepositoryFacade forSubmodule(File path) throws GitKitException2 {
		// The relative path serves only as a containment check: a null result is rejected as lying
		// outside the repository directory, while an accepted submodule is opened with this
		// facade's settings, merger and alternates.
		File rootDir = repository.getRepoLocation().getDirectory();
		String value = PathUtils.getRelativeFilePath(rootDir, path);
		if (value == null) {
			throw new GitKitException2("Submodule path " + path.getAbsolutePath() + " is not a child of "
			        + rootDir.getAbsolutePath());
		}
		return new RepositoryFacade(path, settings, environment, alternateDirectories);
	}

	public BranchLayout createUpdater(RevisionRef revisionRef) {
		// Needs no GitContext; the layout comes from the revision and settings alone.
		return BranchLayout.detect(revisionRef, settings);
	}

	public RefUpdate createContext() {
		return new RefUpdate(repository, environment);
	}

	public DeleteBranchTask createRevisionCommand(RefSpec2 branch) {
		return new DeleteBranchTask(repository, branch);
	}

	public DeleteBranchTask createEditor(NamePrefix prefix, Branch selectedBranch) {
		return new DeleteBranchTask(repository, prefix, selectedBranch);
	}

	public RefFetchTask createFetchTask(RefSpec to, BranchSpec from, NamePrefix namePrefix, GitSvnSettings attributes) {
		return new RefFetchTask(repository, to, from, namePrefix, attributes);
	}

	public RefFetchTask createFetchTask(RemoteRefs from, BranchSpec to, NamePrefix namePrefix, GitSvnSettings attributes) {
		return new RefFetchTask(repository, from, to, namePrefix, attributes);
	}

	public FetchOperation createFetchOperation(NamePrefix pfx) {
		return new FetchOperation(repository, pfx, environment);
	}

	public CompositeSync createSync(RefSpec to, BranchSpec from, NamePrefix namePrefix, GitSvnSettings attributes) {
		return new CompositeSync(repository, to, from, namePrefix, environment, attributes);
	}

	public RemoteStatusCheck createStatusCheck() {
		return new RemoteStatusCheck(repository);
	}

	public BranchEnumerator createBranchEnumerator() {
		return new BranchEnumerator(repository);
	}

	public PushJob createPushJob() {
		return new PushJob(repository, environment);
	}

	public SubmoduleFilter createSubmoduleFilter(GitSvnSettings attributesCache, RefMapper mapper) {
		// Falls back first to the settings held by the repository's ref store, then to
		// GitSvnSettings.DEFAULT if those are null too.
		if (attributesCache == null) {
			attributesCache = repository.getRefStore().getSettings();
		}
		return new SubmoduleFilter(repository, attributesCache == null ? GitSvnSettings.DEFAULT
		        : attributesCache, mapper);
	}

	public StatusLoader createStatusLoader() {
		return new StatusLoader(repository);
	}

	/**
	 * Closes the shared GitContext that the created tasks were given.
	 */
	public void close() {
		repository.close();
	}

	public RevisionReplayer createReplayer() {
		return new RevisionReplayer(repository);
	}

	public RevisionUpdate createRevisionUpdate() {
		return new RevisionUpdate(repository, environment);
	}

	public CommitCheck createCommitCheck() {
		return new CommitCheck(repository, environment);
	}

	public SubmoduleUpdate createSubmoduleUpdate(RefMapper refMapper, boolean baseOnly, boolean captureFetchCommits) {
		return new SubmoduleUpdate(repository, environment, refMapper, baseOnly, captureFetchCommits);
	}

	public SubmoduleReconfigure createSubmoduleReconfigure() {
		return new SubmoduleReconfigure(repository);
	}

	public SubmoduleReinitTask createSubmoduleReinit() {
		return new SubmoduleReinitTask(repository);
	}

	public RebaseOperation createRebase(boolean reinit) {
		return new RebaseOperation(repository, reinit, environment);
	}

	public RebaseOperation createRebase(CommitId base, CommitId head) {
		return new RebaseOperation(repository, base, head, environment);
	}

	public DetachedFetchTask createDetachedFetch(Branch branch, long rev, NamePrefix namePrefix, boolean baseOnly, boolean minimal, boolean captureFetchCommits) {
		return new DetachedFetchTask(repository, namePrefix, branch, rev, baseOnly,
		        minimal, captureFetchCommits, environment);
	}

	public DetachedFetchTask createDetachedFetch(boolean baseOnly, boolean minimal, boolean captureFetchCommits) {
		return new DetachedFetchTask(repository, baseOnly, minimal, captureFetchCommits, environment);
	}

	public DetachedFetchTask createFetchOnly() {
		// Argument order is baseOnly, minimal, captureFetchCommits: fetch-only captures fetched
		// commits without base-only or minimal mode, and join-only flips all three.
		return createDetachedFetch(false, false, true);
	}

	public DetachedFetchTask createJoinOnly() {
		return createDetachedFetch(true, true, false);
	}

	public DetachedFetchTask createDetached() {
		return new DetachedFetchTask(repository, true, environment);
	}

	public BranchCheckoutTask createCheckout(RefSpec to, BranchSpec from, NamePrefix namePrefix, GitSvnSettings attributes, Branch selBranch, long rev) {
		return new BranchCheckoutTask(repository, to, from, namePrefix, environment, attributes, selBranch, rev);
	}

	public RepositoryUuidUpdater createUuidUpdater(NamePrefix namePrefix) {
		return new RepositoryUuidUpdater(repository, namePrefix);
	}

	/**
	 * The outer catch rethrows every throwable, including the GitKitException2 built from an
	 * IOException, without a throws clause.
	 */
	private GitContext buildContext(File gitDir, AuthInfo settings, Merger environment, List alternates) {
		try {
			boolean gitDirMode = isBareRepository(gitDir);

			try {
				BaseRepositoryBuilder b = new BaseRepositoryBuilder();
				// A bare repository is opened by its git directory; otherwise the directory is the
				// work tree and JGit's setup derives the git directory beneath it.
				if (gitDirMode) {
					b.setBare();
					b.setGitDir(gitDir);
				} else {
					b.setWorkTree(gitDir);
				}
				// Uses the merger's FS, so repository I/O goes through the same file-system
				// abstraction the merger reports.
				b.setFS(environment.getFileSystem());

				// The raw list's elements are expected to be File objects, since the builder takes
				// a collection of directories.
				b.addAlternateObjectDirectories(alternates);

				ExecutableSupport.addAlternateObjects(b);

				// setup must run after all settings, since it fills in the directories and
				// defaults the builder still lacks.
				b.setup();
				return GitContext.wrapRepository(new FileRepository(b), settings, environment);
			} catch (IOException e) {
				throw GitKitException2.wrap(e);
			}
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	// Bare when the directory has no work tree metadata but is itself a git directory.
	private boolean isBareRepository(File gitDir) {
		RepositoryDetector p = RepositoryDetector.forRepository(gitDir);
		boolean gitDirMode = false;
		// A directory that passes the non-bare check is never tested as bare.
		if (!p.isValid()) {
			gitDirMode = RepositoryDetector.forBareRepository(gitDir).isValid();
		}
		return gitDirMode;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
