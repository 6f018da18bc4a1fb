/*
 * Works out where a repository's git files and its svn bridge metadata live, from a work tree and
 * a git directory (work tree/.git, or the work tree itself for a bare repository). Most methods
 * only build File objects; createRevMapFile, createSvnMetaDir and clearSvnMetaDir create
 * directories, and a few lookups test for existing files. Paths that come from callers or from ref
 * names are checked by isSafePath, and any path with a '..' segment gives null instead of a file.
 * Per-ref files under .git/svn are named from a ref-to-path mapping supplied by the repository's
 * url provider, and rev map file names differ between Windows and other systems.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.UncheckedKitException;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepositoryDetector
{
	/**
	 * Name of the svn metadata directory inside the git directory, and of the kit's own directory
	 * nested inside that.
	 */
	public static final String SVN_DIR = "svn";
	public static final String SVNGIT_DIR = ".svngit";
	/**
	 * Every rev map file name starts with this prefix; findRevMapFile and isRevMapFile recognise
	 * rev map files by it.
	 */
	private static final String REV_MAP_PREFIX = ".rev_map.";
	private static final String GIT_DIR = ".git";

	/**
	 * Same as workTree for a bare repository; otherwise workTree/.git.
	 */
	private final File gitDir;
	private final File workTree;

	public static RepositoryDetector forRepository(File workTree) {
		File gitDir = new File(workTree, GIT_DIR);
		return new RepositoryDetector(workTree, gitDir);
	}

	/**
	 * Creates a {@link RepositoryDetector} for a bare repository, in which the git files reside
	 * directly in the given directory instead of a nested .git directory.
	 */
	public static RepositoryDetector forBareRepository(File workTree) {
		// With gitDir equal to the work tree, git-dir files and work tree files such as
		// .gitsvnextmodules share one directory.
		return new RepositoryDetector(workTree, workTree);
	}

	private RepositoryDetector(File workTree, File gitDir) {
		this.workTree = workTree;
		this.gitDir = gitDir;
	}

	@NotNull
	public File getWorkTree() {
		return workTree;
	}

	// .git directory of git repository or this repository itself (in case of bare repo)
	@NotNull
	public File getGitDir() {
		return gitDir;
	}

	// ****Git-related stuff

	@NotNull
	public File getConfigFile()
	{
		// requireNonNull enforces the @NotNull contract on the nullable result of
		// resolveGitDirFile.
		return Log.requireNonNull(resolveGitDirFile("config"));
	}

	@NotNull
	public File getSvnDir()
	{
		return Log.requireNonNull(resolveGitDirFile(SVN_DIR));
	}

	// PATH: .git/svn
	@NotNull
	public File getSvnMetaDir() {
		return getSvnDir();
	}

	// PATH: .git/svn/.svngit
	@NotNull
	public File getSvngitDir() { return new File(getSvnMetaDir(), SVNGIT_DIR); }

	// PATH: .git/svn/.svngit/svngitkit.config
	@NotNull
	public File getSvngitConfigFile()
	{
		return new File(getSvngitDir(), "svngitkit.config");
	}

	// PATH: working copy/.gitsvnextmodules
	@NotNull
	public File getExternalsFile() {
		return new File(workTree, ".gitsvnextmodules");
	}

	@NotNull
	public File getExcludeFile()
	{
		return Log.requireNonNull(resolveGitDirFile("info/exclude"));
	}

	@NotNull
	public File getAttributesFile()
	{
		return Log.requireNonNull(resolveGitDirFile("info/attributes"));
	}

	// PATH: .git/svn/.svngit/replace-commit
	@NotNull
	public File getReplaceCommitDir()
	{
		return new File(getSvngitDir(), "replace-commit");
	}

	// PATH: .git/svn/.svngit/replace-commit/state
	@NotNull
	public File getReplaceStateFile()
	{
		return new File(getReplaceCommitDir(), "state");
	}

	// PATH: .git/svn/.metadata
	@NotNull
	public File getMetadataDir()
	{
		return new File(getSvnMetaDir(), ".metadata");
	}

	// PATH: .git/svn/.svngit/config.backup
	@NotNull
	public File getConfigBackupFile()
	{
		return new File(getSvngitDir(), "config.backup");
	}

	// PATH: .git/objects
	@NotNull
	public File getObjectsDir()
	{
		return Log.requireNonNull(resolveGitDirFile("objects"));
	}

	@NotNull
	public GitObjectsDirectory getObjectDirectory()
	{
		return new GitObjectsDirectory(getObjectsDir());
	}

	// PATH: .git/svn/.svngit/detachedRepository
	public File getDetachedRepositoryDir() {
		return new File(getSvngitDir(), "detachedRepository");
	}

	// PATH: .git/svn/.svngit/spooling
	@NotNull
	public File getSpoolingDir()
	{
		return new File(getSvngitDir(), "spooling");
	}

	// PATH: .git/FETCH_HEAD
	@NotNull
	public File getFetchHeadFile()
	{
		return new File(getGitDir(), "FETCH_HEAD");
	}

	// PATH: .git/ORIG_HEAD
	@NotNull
	public File getOrigHeadFile()
	{
		return new File(getGitDir(), "ORIG_HEAD");
	}

	// returns true if the git dir has a config file but no nested .git
	public boolean isMigrationNeeded()
	{
		// The nested directory checked is gitDir/.git, which for a non-bare layout is
		// workTree/.git/.git.
		return getConfigFile().exists() && !Log.requireNonNull(resolveGitDirFile(".git")).exists();
	}

	@Nullable
	public File createRevMapFile(@NotNull String relativePath, @NotNull String name) {
		// Only the directory .git/svn/<relativePath> is created; the returned rev map file itself
		// is not created here.
		if (!isSafePath(relativePath)) {
			return null;
		}
		createSvnMetaDir(relativePath);
		return getRevMapFile(relativePath, name);
	}

	@Nullable
	public File findRevMapFile(@NotNull String relativePath)
	{
		// Returns the first entry whose name starts with the rev map prefix, in the order
		// FileUtil.listSortedFiles gives. It returns null when the path is unsafe or no entry
		// matches.
		final File dir = resolveSvnMetaFile(relativePath);
		if (dir == null) {
			return dir;
		}
		for (File entry : FileUtil.listSortedFiles(dir)) {
			if(entry.getName().startsWith(REV_MAP_PREFIX)) {
				return entry;
			}
		}
		return null;
	}

	@Nullable
	public File getRevMapFileForRef(@NotNull GitSvnRepository repo, @NotNull Ref2 ref, @NotNull String name)
	{
		// The url provider maps the ref to its path, and the name of that path is used as the
		// directory under .git/svn.
		return getRevMapFile(repo.getUrlProviderChecked().toPath(ref).getName(), name);
	}

	@Nullable
	public File getRevMapFile(@NotNull String path, @NotNull String name)
	{
		if (!isSafePath(path)) {
			return null;
		}
		// On Windows the file is always .git/svn/<path>/.rev_map.<name>; elsewhere
		// resolveRevMapFile chooses between the escaped name and the plain name.
		if (GitSvnRepository.isWindows()) {
			final File dir = resolveSvnMetaFile(path);
			return new File(dir, REV_MAP_PREFIX + name);
		} else {
			// rev map name with escaped ref path, see escapeRefName
			return resolveRevMapFile(path, name);
		}
	}

	public void clearSvnMetaDir()
	{
		FileUtil.ensureDirectory(getSvnMetaDir());
	}

	public boolean isRevMapFile(@NotNull File svnMetaRelativeFile)
	{
		// Judged by name only: any file whose name starts with .rev_map. counts, wherever it is.
		return svnMetaRelativeFile.getName().startsWith(REV_MAP_PREFIX);
	}

	/**
	 * <p>.git/svn/&lt;ref path&gt;/unhandled.log, or its .gz variant beside it if only that one exists.
	 */
	@Nullable
	public File getUnhandledLogFile(@NotNull GitSvnRepository repo, @NotNull Ref2 ref)
	{
		final RefNameCodec urlProvider = repo.getUrlProviderChecked();
		StringBuilder path = new StringBuilder();
		path.append(urlProvider.toPath(ref));
		path.append("/").append("unhandled.log");
		// The combined path, the ref path plus /unhandled.log, is checked so that a mapped ref
		// path can't climb out of .git/svn.
		if (!isSafePath(path.toString())) {
			return null;
		}
		final File unhandledLogFile = new File(getSvnMetaDir(), path.toString());
		if (!unhandledLogFile.exists()) {
			// The .gz variant is resolved against the svn meta dir, beside the plain file. If neither
			// file exists, the non-existing plain file is returned.
			final File gzFile = resolveSvnMetaFile(path.append(".gz").toString());
			if (gzFile == null) {
				return null;
			}
			return gzFile.exists() ? gzFile : unhandledLogFile;
		}
		return unhandledLogFile;
	}

	/**
	 * .git/logs/&lt;ref path&gt;
	 */
	@Nullable
	public File getLogFile(@NotNull GitSvnRepository repo, @NotNull Ref2 ref)
	{
		final String path = repo.getUrlProviderChecked().toPath(ref).getName();
		if (!isSafePath(path)) {
			return null;
		}
		return new File(getLogsDir(), path);
	}

	@Nullable
	public File getWorkTreeFile(@NotNull String path)
	{
		if (!isSafePath(path)) {
			return null;
		}
		return new File(getWorkTree(), path);
	}

	@NotNull
	public Ref2 getRefForDir(@NotNull GitSvnRepository repo, @NotNull File dir)
	{
		final File svnRefsDir = getSvnDir();
		// The ref name is dir's path relative to .git/svn; for example,
		// .git/svn/refs/remotes/trunk gives refs/remotes/trunk. That name must pass
		// BranchName.isRefName before the url provider maps it back to a ref.
		final String relativeRefName = SVNPathUtil.getRelativePath(svnRefsDir.getAbsolutePath(), dir.getAbsolutePath());

		if (!BranchName.isRefName(relativeRefName)) {
			throw new UncheckedKitException("Invalid ref '" + relativeRefName + "';svnRefsDir=" + svnRefsDir.getAbsolutePath() + ";dir=" + dir.getAbsolutePath());
		}

		return repo.getUrlProviderChecked().fromPath(BranchName.of(relativeRefName));
	}

	@Nullable
	public File getRefFile(@NotNull GitSvnRepository repo, @NotNull Ref2 ref)
	{
		// Only names under refs/ have a loose ref file; any other name, such as HEAD, yields null.
		if (!ref.getName().startsWith("refs/")) {
			return null;
		}
		final String path = repo.getUrlProviderChecked().toPath(ref).getName();
		if (!isSafePath(path)) {
			return null;
		}
		return new File(getGitDir(), path);
	}

	@NotNull
	public File getPackedRefsFile()
	{
		return new File(getGitDir(), "packed-refs");
	}

	/**
	 * A layout is valid when its git directory already holds a repository (HEAD or config).
	 */
	public boolean isValid()
	{
		// isFile is used rather than exists, so a directory named HEAD or config does not count.
		return new File(gitDir, "HEAD").isFile() || getConfigFile().isFile();
	}

	/**
	 * Makes sure the svn metadata directory of the layout exists.
	 */
	public void save()
	{
		clearSvnMetaDir();
	}

	// The accessors above under the other names their callers use.

	public static RepositoryDetector detect(File workTree) {
		return forRepository(workTree);
	}

	public static RepositoryDetector of(File workTree) {
		return forRepository(workTree);
	}

	public static RepositoryDetector detectBare(File workTree) {
		return forBareRepository(workTree);
	}

	public static RepositoryDetector ofBare(File workTree) {
		return forBareRepository(workTree);
	}

	@NotNull
	public File getRoot() {
		return getWorkTree();
	}

	@NotNull
	public File getRootDir() {
		return getWorkTree();
	}

	@NotNull
	public File getRootDirectory() {
		return getWorkTree();
	}

	@NotNull
	public File getWorkTreeDirectory() {
		return getWorkTree();
	}

	@NotNull
	public File getRepositoryDir() {
		return getWorkTree();
	}

	@NotNull
	public File getDirectory() {
		return getWorkTree();
	}

	@NotNull
	public File getPath() {
		return getWorkTree();
	}

	@NotNull
	public File getFetchUrl() {
		return getWorkTree();
	}

	@NotNull
	public File getWorkingDirectory() {
		// Unlike the aliases around it, this returns .git/svn, not the work tree.
		return getSvnMetaDir();
	}

	@NotNull
	public File getMetadataDirectory() {
		return getMetadataDir();
	}

	@NotNull
	public File getMetadata() {
		return getMetadataDir();
	}

	@NotNull
	public File getSpoolDirectory() {
		return getSpoolingDir();
	}

	@NotNull
	public File getGitFile() {
		// Returns the git config file, gitDir/config.
		return getConfigFile();
	}

	@NotNull
	public File getFilterFile() {
		// Returns .git/svn/.svngit/svngitkit.config.
		return getSvngitConfigFile();
	}

	@NotNull
	public File getSubmodulesConfigFile() {
		return getExternalsFile();
	}

	@NotNull
	public File getStoreFile() {
		return getPackedRefsFile();
	}

	@Nullable
	public File getWorkingFile(@NotNull String path) {
		return getWorkTreeFile(path);
	}

	public boolean isRefFile(@NotNull File file) {
		return isRevMapFile(file);
	}

	@NotNull
	public Ref2 toRef(@NotNull GitSvnRepository repo, @NotNull File dir) {
		return getRefForDir(repo, dir);
	}

	@Nullable
	public File refFile(@NotNull GitSvnRepository repo, @NotNull Ref2 ref) {
		return getLogFile(repo, ref);
	}

	@Nullable
	public File getReferenceFile(@NotNull GitSvnRepository repo, @NotNull Ref2 ref) {
		return getRefFile(repo, ref);
	}

	// lookup svn directory and create if necessary
	@Nullable
	private File createSvnMetaDir(@NotNull String relativePath)
	{
		// Returns null, and creates nothing, for a path with a '..' segment; otherwise ensures
		// that .git/svn/<relativePath> exists.
		if (!isSafePath(relativePath)) {
			return null;
		}
		final File svnDir = new File(getSvnMetaDir(), relativePath);
		FileUtil.ensureDirectory(svnDir);
		return svnDir;
	}

	@Nullable
	private File resolveSvnMetaFile(@NotNull String name) {
		if (!isSafePath(name)) {
			return null;
		}
		return new File(getSvnMetaDir(), name);
	}

	@Nullable
	private File resolveGitDirFile(@NotNull String path) {
		if (!isSafePath(path)) {
			return null;
		}
		return new File(gitDir, path);
	}

	@NotNull
	private File getLogsDir()
	{
		return Log.requireNonNull(resolveGitDirFile("logs"));
	}

	private boolean isSafePath(@NotNull String path) {
		// A path is unsafe only when a segment, as split by PathUtils.segments, is exactly '..'.
		// For example, 'refs/../config' is refused while 'refs/a..b' passes.
		for (final String segment : PathUtils.segments(path)) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	@Nullable
	private File resolveRevMapFile(String path, String name)
	{
		final String fallbackPrefix = escapeRefName(path);

		final File dir = resolveSvnMetaFile(path);
		if (dir == null) {
			return null;
		}

		File result = new File(dir, REV_MAP_PREFIX + fallbackPrefix + "." + name);
		if (result.isFile()) {
			return result;
		}

		// Otherwise the canonical directory is compared with the canonical path of .git/svn plus
		// the ref path; the two differ when links or path normalisation change where dir resolves.
		final String canonicalDir;
		final String canonicalSvnPath;
		try {
			canonicalDir = dir.getCanonicalPath();
			final File rootSvnDir = getSvnDir();
			canonicalSvnPath = new File(rootSvnDir.getCanonicalPath(), path).getAbsolutePath();
		} catch (IOException e) {
			// If either path can't be made canonical, the result is null rather than a guessed
			// file.
			return null;
		}

		if (canonicalDir.replace(File.separatorChar, '/').equals(canonicalSvnPath.replace(File.separatorChar, '/'))) {
			// the directory resolves exactly to the ref path, so the plain name is used
			return new File(dir, REV_MAP_PREFIX + name);
		}
		// When the paths differ, the escaped name is returned even though no file with that name
		// exists yet.
		return result;
	}

	@NotNull
	private static String escapeRefName(@NotNull String refName)
	{
		// '_', 'A' to 'Z' and '@' each get a '_' in front, and each '/' becomes '@', so a literal
		// '@' ('_@') can be told apart from a slash. For example, Foo/a_b becomes _Foo@a__b.
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < refName.length(); ++i) {
			final char c = refName.charAt(i);
			if (c == '_' || 'A' <= c && c <= 'Z' || c == '@') {
				result.append('_');
			}
			if (c == '/') {
				result.append('@');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	// The ref files of a GitContext (003), whose refs need no name mapping.

	/**
	 * .git/logs/&lt;ref name&gt;, or null for a name that climbs out of the logs directory.
	 */
	@Nullable
	public File refFile(@NotNull com.miratra.svngitkit.core.commit.RefSpec2 ref)
	{
		// The ref name is used as it is, with no url provider mapping, under .git/logs.
		final String path = ref.getName();
		if (!isSafePath(path)) {
			return null;
		}
		return new File(getLogsDir(), path);
	}

	/**
	 * The ref whose svn metadata directory (under .git/svn) is dir.
	 */
	@NotNull
	public com.miratra.svngitkit.core.commit.RefSpec2 refOf(@NotNull File dir)
	{
		final File svnRefsDir = getSvnDir();
		// Same derivation as getRefForDir, except that RefName turns the relative path into the
		// ref instead of the url provider.
		final String relativeRefName = SVNPathUtil.getRelativePath(svnRefsDir.getAbsolutePath(), dir.getAbsolutePath());
		if (!com.miratra.svngitkit.core.commit.RefName.isRefName(relativeRefName)) {
			throw new UncheckedKitException("Invalid ref '" + relativeRefName + "';svnRefsDir=" + svnRefsDir.getAbsolutePath() + ";dir=" + dir.getAbsolutePath());
		}
		return com.miratra.svngitkit.core.commit.RefName.of(relativeRefName).toRef();
	}

	// getWorkTreeFile and getExternalsFile under the names 003 submodule callers use.

	@Nullable
	public File toFile(@NotNull String path) {
		return getWorkTreeFile(path);
	}

	@Nullable
	public File getSubmoduleDir(@NotNull String path) {
		return getWorkTreeFile(path);
	}

	@Nullable
	public File locate(@NotNull String path) {
		return getWorkTreeFile(path);
	}

	@NotNull
	public File getSubmodulesFile() {
		return getExternalsFile();
	}

	@NotNull
	public File getRepository() {
		return getRepositoryDir();
	}

	@NotNull
	public File getStateDir() {
		// Returns .git/svn/.svngit/replace-commit, the parent directory of the state file.
		return getReplaceCommitDir();
	}

	@NotNull
	public File getStateFile() {
		return getReplaceStateFile();
	}
}
