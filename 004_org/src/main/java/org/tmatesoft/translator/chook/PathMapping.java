/*
 * Translates paths between SVN locations and Git branch-relative paths for one configured
 * repository, and maps authors through the session's authors mapping. open finds and loads the
 * repository configuration, create insists on exactly one ref filter and opens GitSessions, and
 * everything else is pulled lazily from those sessions: branch resolver, path filter, path codec,
 * root location and branch index. SVN to Git goes path under root, resolver findByPath, branch
 * path, filter, codec convert. Git to SVN goes branch index, resolver findByName, codec decode,
 * filter, join with the branch path, resolve against root. A null result means no mapping or a
 * filtered path.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.errors.MappingException;
import com.miratra.svngitkit.core.errors.PathCodecException;
import com.miratra.svngitkit.core.internal.BranchIndex;
import com.miratra.svngitkit.core.internal.BranchResolver;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.codec.ConfiguredPathCodec;
import com.miratra.svngitkit.core.internal.codec.PathCodec;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.model.BranchMapping;
import com.miratra.svngitkit.core.model.BranchName;
import com.miratra.svngitkit.core.model.GitBranch;
import com.miratra.svngitkit.core.model.LayoutMapping;
import com.miratra.svngitkit.core.model.SvnLocation;

import java.io.File;
import java.util.Date;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.translator.chook.config.LocatedConfig;
import org.tmatesoft.translator.chook.mirror.LocalMirrorRepository;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.config.LaunchConfigLoader;
import org.tmatesoft.translator.config.RefName;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class PathMapping {
    @NotNull
    private final GitSessions sessions;

    /**
     * Built on first use by getResolver from the session's branch layout.
     */
    @Nullable
    private BranchResolver resolver;

    /**
     * This and authorsMapper are assigned together by init, so whichever getter first finds its
     * field null sets both.
     */
    @Nullable
    private PathFilter ignoreMatcher;

    @Nullable
    private PathCodec authorsMapper;

    /**
     * Cached by getRootPath; it stays null after a failed lookup, so every later call looks again
     * and throws again.
     */
    @Nullable
    private SvnLocation rootPath;

    private BranchIndex index;

    @NotNull
    public static PathMapping open(@NotNull File workingDir, @NotNull Platform2 platform) throws TranslatorException {
        return open(RepositoryFinder.forDirectory(workingDir).resolve(platform));
    }

    @NotNull
    public static PathMapping open(@NotNull RepositoryConfig repository) throws TranslatorException {
        // A repository that is either installed or configured is accepted; only one that is
        // neither is rejected.
        if (!repository.isInstalled() && !repository.isConfigured()) {
            throw AuthErrors.create("'%s' is not a SubGit configured repository.", repository.getDirectory());
        }

        if (repository instanceof LocalMirrorRepository) {
            throw AuthErrors.create("Path mapping functionality is not supported for local mirror mode.");
        }

        ConfigLocator configLocator = repository.getConfigLocator();

        File configFile = configLocator.getConfigFile();
        // The primary config file wins; the fallback is tried only when the primary is not a
        // regular file, and if neither is one the call fails.
        if (!configFile.isFile()) {
            configFile = configLocator.getFallbackConfigFile();
        }
        if (!configFile.isFile()) {
            throw AuthErrors.create("Cannot find config file for repository at '%s'.", repository.getDirectory());
        }

        LaunchConfig launchConfig = LaunchConfigLoader.load(new LocatedConfig(configLocator, ConfigFile.load(configFile, repository.getDirectory())));
        return create(repository, launchConfig);
    }

    @NotNull
    public static PathMapping create(@NotNull RepositoryConfig repository, @NotNull LaunchConfig config) throws TranslatorException {
        Set<RefName> refNames = config.getRefFilterSet();
        // Zero ref filters fail here as well, not only several.
        if (refNames.size() != 1) {
            throw AuthErrors.create("Path mapping functionality is not supported for repositories with multiple SVN URL specified.");
        }

        GitSessions context = repository.openSessions(config, refNames.iterator().next());

        return new PathMapping(context);
    }

    public PathMapping(@NotNull GitSessions sessions) {
        this.sessions = sessions;
    }

    @Nullable
    public String toGitPath(@NotNull SvnLocation path) {
        // Null means the location lies outside the repository root.
        String relativePath = relativePath(path);
        if (relativePath == null) {
            return null;
        }

        return toGitPathString(relativePath);
    }

    @Nullable
    public String toGitPathString(@NotNull String relativePath) {
        // Expects a path already relative to the root, as relativePath produces; paths in no known
        // branch give null.
        BranchMapping branch = getResolver().findByPath(relativePath);
        if (branch == null) {
            return null;
        }

        // The filter and codec receive the path as branch.toBranchPath returns it, with the
        // matched branch passed along for branch-specific filtering.
        return mapToGit(branch, branch.toBranchPath(relativePath));
    }

    @Nullable
    @SneakyThrows
    private String mapToGit(@Nullable BranchMapping branch, @NotNull String svnPath) {
        // Filtered paths return null before the codec runs, so they never reach it.
        if (isIgnored(branch, svnPath)) {
            return null;
        }

        try {
            return getAuthors().convert(svnPath);
        } catch (PathCodecException e) {
            // PathCodecException is wrapped as TranslatorException, which @SneakyThrows lets
            // escape without a throws clause.
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public GitBranch findRoot(@NotNull SvnLocation path) {
        String relativePath = relativePath(path);
        if (relativePath == null) {
            return null;
        }
        return findRootFor(relativePath);
    }

    @Nullable
    public GitBranch findRootFor(String relativePath) {
        BranchMapping branch = getResolver().findByPath(relativePath);
        if (branch == null) {
            return null;
        }

        BranchName branchName = branch.getName();
        try {
            // A MappingException from the index becomes null, the same answer as for an unmapped
            // path.
            return getIndex().getBranch(branchName);
        } catch (MappingException e) {
            return null;
        }
    }

    @Nullable
    @SneakyThrows
    private String relativePath(@NotNull SvnLocation path) {
        SvnLocation rootPath = getRootPath();
        try {
            // Two containment checks run: PathUtils on the locations, then SVNPathUtil on the
            // plain path strings.
            if (!PathUtils.isWithinPath(rootPath, path)) {
                return null;
            }

            String rootPathString = rootPath.getPath();
            String pathString = path.getPath();

            // Leading slashes are stripped from both strings so they compare in the same form; for
            // example root /repo and path /repo/trunk/a become repo and repo/trunk/a before
            // relativizing.
            if (rootPathString.startsWith("/")) {
                rootPathString = PathUtils.stripLeadingSlash(rootPathString);
            }
            if (pathString.startsWith("/")) {
                pathString = PathUtils.stripLeadingSlash(pathString);
            }
            if (!SVNPathUtil.isAncestor(rootPathString, pathString)) {
                return null;
            }

            return PathUtils.relativize(rootPathString, pathString);
        } catch (MappingException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String mapPath(@NotNull String svnPath) {
        // No branch is passed, so filtering happens without branch context; String.getBytes
        // encodes with the platform default charset before the codec decodes.
        return toGitPathBytes((BranchMapping) null, svnPath.getBytes());
    }

    @Nullable
    @SneakyThrows
    public SvnLocation toSvnPath(@NotNull GitBranch root, @NotNull String gitPath) {
        String svnPathString = toSvnPathString(root, gitPath);
        if (svnPathString == null) {
            return null;
        }

        try {
            // The SVN path built from the branch is resolved against the repository root; mapping
            // failures are wrapped as TranslatorException.
            return getRootPath().resolve(svnPathString);
        } catch (MappingException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String toSvnPathString(@NotNull GitBranch root, @NotNull String gitPath) {
        return toSvnPathBytes(root, gitPath.getBytes());
    }

    @Nullable
    @SneakyThrows
    public PersonIdent createIdent(@NotNull String author) {
        try {
            // Each call passes a new UUID and the epoch date to toGitIdent.
            String svnUuid = SVNUUIDGenerator.generateUUIDString();
            Date epoch = new Date(0L);
            return sessions.getOptions().getAuthorsMapping().toGitIdent(author, svnUuid, epoch);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String toSvnAuthor(@NotNull PersonIdent gitAuthor) {
        return sessions.getOptions().getAuthorsMapping().toSvnAuthor(gitAuthor);
    }

    @Nullable
    private String toSvnPathBytes(@NotNull GitBranch root, @NotNull byte[] gitPath) {
        BranchName branchName;
        try {
            // checkBranch runs before getBranchName; a MappingException from either makes the
            // result null.
            getIndex().checkBranch(root);
            branchName = getIndex().getBranchName(root);
        } catch (MappingException e) {
            return null;
        }

        BranchMapping branch = getResolver().findByName(branchName);
        if (branch == null) {
            return null;
        }

        // Decoding and filtering go through toGitPathBytes with the found branch, so
        // branch-specific filters apply.
        String relativePath = toGitPathBytes(branch, gitPath);
        if (relativePath == null) {
            return null;
        }

        // The decoded path is appended to the branch's SVN path, which toSvnPath then resolves
        // against the root.
        return PathUtils.join(branch.getPath(), relativePath);
    }

    @Nullable
    @SneakyThrows
    private String toGitPathBytes(@Nullable BranchMapping branch, @NotNull byte[] svnPath) {
        String path;
        try {
            // The codec decodes the raw bytes first, and the filter sees the decoded string.
            path = getAuthors().decode(svnPath);
        } catch (PathCodecException e) {
            throw TranslatorException.wrap(e);
        }

        if (isIgnored(branch, path)) {
            return null;
        }

        return path;
    }

    private boolean isIgnored(@Nullable BranchMapping branch, @NotNull String svnPath) {
        // Every check from this class passes false as the third argument to PathFilter.isFiltered.
        return getIgnoreMatcher().isFiltered(branch, svnPath, false);
    }

    @NotNull
    private PathFilter getIgnoreMatcher() {
        if (ignoreMatcher == null) {
            init();
        }
        return ignoreMatcher;
    }

    @NotNull
    private PathCodec getAuthors() {
        if (authorsMapper == null) {
            init();
        }
        return authorsMapper;
    }

    @NotNull
    private BranchResolver getResolver() {
        if (resolver == null) {
            // Unlike the filter and codec, the resolver needs no init call.
            resolver = sessions.getOptions().getBranchLayout().createResolver();
        }
        return resolver;
    }

    @NotNull
    public SvnLocation getRootPath() throws TranslatorException {
        if (rootPath == null) {
            // Sessions without a root location cannot map paths, and the error names local mirror
            // mode.
            rootPath = sessions.getSvnSettings().getRootLocation();
            if (rootPath == null) {
                throw AuthErrors.create("Path mapping functionality is not supported in local mirror mode");
            }
        }
        return rootPath;
    }

    private void init() {
        String authorsFile = sessions.getOptions().getPathCodecName();

        // The codec name none, in any letter case, selects PathCodec.NONE; any other value names
        // the codec to configure.
        authorsMapper = "none".equalsIgnoreCase(authorsFile)
                ? PathCodec.NONE
                : new ConfiguredPathCodec(authorsFile);

        // LayoutMapping receives trunk, branches, tags, shelves and default mappings in that
        // order.
        ignoreMatcher = PathFilterFactory.create(sessions.getOptions().getIncludePaths(), sessions.getOptions().getExcludePaths(), sessions.getOptions().getExcludeBranches(),
                new LayoutMapping(
                        sessions.getOptions().getTrunkMapping(),
                        sessions.getOptions().getBranchesMapping(),
                        sessions.getOptions().getTagsMapping(),
                        sessions.getOptions().getShelvesMapping(),
                        sessions.getOptions().getDefaultMapping())
        );
    }

    @NotNull
    public BranchIndex getIndex() {
        if (index == null) {
            // Fetched once and reused by every later call.
            index = sessions.getBranchIndex();
        }
        return index;
    }
}
