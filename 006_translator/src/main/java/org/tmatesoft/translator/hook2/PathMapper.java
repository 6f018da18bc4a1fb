package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.api.BranchMapping;
import com.miratra.svngitkit.core.api.GitRef;
import com.miratra.svngitkit.core.api.PropertyOptions;
import com.miratra.svngitkit.core.api.RefName;
import com.miratra.svngitkit.core.api.SvnLocation;
import com.miratra.svngitkit.core.exceptions.InvalidMetadataException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchLayout;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.RefTranslator;
import com.miratra.svngitkit.core.internal.encoding.CharsetPathEncoder;
import com.miratra.svngitkit.core.internal.encoding.PathEncoder;
import com.miratra.svngitkit.core.internal.filter.PathFilter;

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
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.sync.DirectoryResolver;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Maps between SVN locations, Git refs and paths for a single translation location. Layout,
 * filter, encoder, SVN root and ref translator are each loaded on first use and then cached. No
 * access is synchronized.
 */
public class PathMapper {
    @NotNull
    private final TranslationLocation locationContext;

    @Nullable
    private BranchLayout revisionMapping;
    @Nullable
    private PathFilter pathMatcher;
    @Nullable
    private PathEncoder branchResolver;
    @Nullable
    private SvnLocation svnRootPath;

    private RefTranslator pathTranslator;

    @NotNull
    public static PathMapper openFromFile(@NotNull File file, @NotNull Config2 registration) throws TranslatorException {
        // Finds the repository from a directory and applies the registration config before opening
        // it.
        AbstractRepositoryConfigurator configurator = RepositoryLocator.locateRepository(file).withSystem(registration);
        return open(configurator);
    }

    @NotNull
    public static PathMapper open(@NotNull AbstractRepositoryConfigurator repositoryContext) throws TranslatorException {
        // Requires an active or legacy config. SyncContext repositories are rejected before any
        // config file is read.
        if (repositoryContext.hasActiveConfig() || repositoryContext.hasLegacyConfig()) {
            if (repositoryContext instanceof SyncContext) {
                throw FormattedException.create("Path mapping functionality is not supported for local mirror mode.");
            } else {
                RepositoryInfo info = repositoryContext.getSettings();
                File activeConfigFile = info.getActiveConfigFile();
                // Falls back to the user config file when the active one is not a regular file. It
                // fails if neither one is a regular file.
                if (!activeConfigFile.isFile()) {
                    activeConfigFile = info.getUserConfigFile();
                }

                if (!activeConfigFile.isFile()) {
                    throw FormattedException.create("Cannot find config file for repository at '%s'.", repositoryContext.getDirectory());
                } else {
                    SvnGitSettings settings = SettingsLoader.loadFromSource(new DirectoryResolver(info,
                            ProjectContext.openGitConfig(activeConfigFile, repositoryContext.getDirectory())));
                    return create(repositoryContext, settings);
                }
            }
        } else {
            throw FormattedException.create("'%s' is not a SubGit configured repository.", repositoryContext.getDirectory());
        }
    }

    @NotNull
    public static PathMapper create(@NotNull AbstractRepositoryConfigurator repositoryContext, @NotNull SvnGitSettings settings) throws TranslatorException {
        Set<LocationOptions> locations = settings.getRepositories();
        // Exactly one SVN location is required, so an empty set fails here as well.
        if (locations.size() != 1) {
            throw FormattedException.create("Path mapping functionality is not supported for repositories with multiple SVN URL specified.");
        }

        TranslationLocation location = repositoryContext.createTranslationLocation(settings, locations.iterator().next());
        return new PathMapper(location);
    }

    public PathMapper(@NotNull TranslationLocation locationContext) {
        this.locationContext = locationContext;
    }

    @Nullable
    public String mapSvnPath(@NotNull SvnLocation svnPath) {
        // Returns null when svnPath is on another root or outside the SVN root.
        String relativePath = toSvnRelative(svnPath);
        if (relativePath == null) {
            return null;
        }

        return mapGitRef(relativePath);
    }

    @Nullable
    public String mapGitRef(@NotNull String refName) {
        // findByPath picks the branch. The remainder of the path is then mapped within that
        // branch. The result is null if no mapping covers the path or the path is excluded.
        BranchMapping mapping = getRevisionMapping().findByPath(refName);
        if (mapping == null) {
            return null;
        }

        return mapGitRefInBranch(mapping, mapping.getRelativePath(refName));
    }

    @Nullable
    @SneakyThrows
    private String mapGitRefInBranch(@Nullable BranchMapping mapping, @NotNull String refPath) {
        if (isIgnored(mapping, refPath)) {
            return null;
        }
        try {
            return getBranchResolver().encodePath(refPath);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public GitRef mapSvnRef(@NotNull SvnLocation svnPath) {
        String relativePath = toSvnRelative(svnPath);
        if (relativePath == null) {
            return null;
        }

        return mapGitRefToRef(relativePath);
    }

    @Nullable
    public GitRef mapGitRefToRef(@NotNull String refName) {
        BranchMapping mapping = getRevisionMapping().findByPath(refName);
        if (mapping == null) {
            return null;
        }

        RefName ref = mapping.getRefName();
        try {
            // A ref name that cannot be translated yields null rather than an error.
            return getPathTranslator().toGitRef(ref);
        } catch (InvalidMetadataException e) {
            return null;
        }
    }

    @Nullable
    @SneakyThrows
    private String toSvnRelative(@NotNull SvnLocation svnPath) {
        SvnLocation basePath = getSvnRootPath();
        try {
            if (!PathUtil.isSameRoot(basePath, svnPath)) {
                return null;
            }

            String base = basePath.getPath();
            String full = svnPath.getPath();

            // Leading slashes are stripped from both paths so the ancestor test compares like with
            // like. For example, "/repo" and "/repo/trunk/a.txt" are compared as "repo" and
            // "repo/trunk/a.txt".
            if (base.startsWith("/")) {
                base = PathUtil.removeLeadingSlash(base);
            }
            if (full.startsWith("/")) {
                full = PathUtil.removeLeadingSlash(full);
            }

            if (!SVNPathUtil.isAncestor(base, full)) {
                return null;
            }
            return PathUtil.relativize(base, full);
        } catch (InvalidMetadataException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String mapGitPath(@NotNull String gitPath) {
        // getBytes uses the platform default charset. The bytes are then decoded by the configured
        // encoder. No branch is passed to the exclusion check.
        return mapGitBytes(null, gitPath.getBytes());
    }

    @Nullable
    @SneakyThrows
    public SvnLocation toSvnLocation(@NotNull GitRef gitRef, @NotNull String path) {
        String svnRelative = mapRefPath(gitRef, path);
        if (svnRelative == null) {
            return null;
        }

        try {
            return getSvnRootPath().appendPath(svnRelative);
        } catch (InvalidMetadataException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String mapRefPath(@NotNull GitRef gitRef, @NotNull String path) {
        // Uses the same default-charset conversion as mapGitPath.
        return mapRefBytes(gitRef, path.getBytes());
    }

    @Nullable
    @SneakyThrows
    public PersonIdent resolvePersonIdent(@NotNull String email) {
        try {
            // The author lookup gets a freshly generated UUID and the epoch date, not values from
            // a real commit.
            String uuid = SVNUUIDGenerator.generateUUIDString();
            Date date = new Date(0);
            return locationContext.getLocation().getAuthorMapping().getAuthor(email, uuid, date);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String formatPersonIdent(@NotNull PersonIdent ident) {
        return locationContext.getLocation().getAuthorMapping().getUserName(ident);
    }

    @Nullable
    private String mapRefBytes(@NotNull GitRef ref, @NotNull byte[] bytes) {
        RefName refName;
        try {
            // Validation and name conversion failures both yield null.
            getPathTranslator().validate(ref);
            refName = getPathTranslator().toRefName(ref);
        } catch (InvalidMetadataException e) {
            return null;
        }
        BranchLayout revisionMapping = getRevisionMapping();
        BranchMapping mapping = revisionMapping.findByRef(refName);
        if (mapping == null) {
            return null;
        }

        String mappedPath = mapGitBytes(mapping, bytes);
        if (mappedPath == null) {
            return null;
        }

        // The result is the branch's SVN path joined with the decoded, non-excluded Git path.
        return PathUtil.append(mapping.getSvnPath(), mappedPath);
    }

    @Nullable
    @SneakyThrows
    private String mapGitBytes(@Nullable BranchMapping mapping, @NotNull byte[] bytes) {
        try {
            String decoded = getBranchResolver().decodePath(bytes);
            if (isIgnored(mapping, decoded)) {
                return null;
            }

            return decoded;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private boolean isIgnored(@Nullable BranchMapping mapping, @NotNull String gitPath) {
        return getPathMatcher().isExcluded(mapping, gitPath, false);
    }

    @NotNull
    private PathFilter getPathMatcher() {
        // initialize sets both the filter and the encoder, so the first call to either getter
        // fills both.
        if (pathMatcher == null) {
            initialize();
        }
        return pathMatcher;
    }

    @NotNull
    private PathEncoder getBranchResolver() {
        if (branchResolver == null) {
            initialize();
        }
        return branchResolver;
    }

    @NotNull
    private BranchLayout getRevisionMapping() {
        if (revisionMapping == null) {
            revisionMapping = locationContext.getLocation().getLayout().getBranchLayout();
        }
        return revisionMapping;
    }

    @NotNull
    public SvnLocation getSvnRootPath() throws TranslatorException {
        if (svnRootPath == null) {
            svnRootPath = locationContext.getGitConfig().getGitSafeMapper();
            // A null root is not cached, so every call in local mirror mode fails again.
            if (svnRootPath == null) {
                throw FormattedException.create("Path mapping functionality is not supported in local mirror mode");
            }
        }
        return svnRootPath;
    }

    private void initialize() {
        String client = locationContext.getLocation().getPathEncoding();
        // "none" in any letter case turns path encoding off. Any other value is handed to
        // CharsetPathEncoder as the charset.
        branchResolver = "none".equalsIgnoreCase(client) ? PathEncoder.NONE : new CharsetPathEncoder(client);
        pathMatcher = SyncHelper.createMatcher(
                locationContext.getLocation().getIgnorePatterns(),
                locationContext.getLocation().getIncludePatterns(),
                locationContext.getLocation().getExcludePatterns(),
                new PropertyOptions(
                        locationContext.getLocation().isProcessExternals(),
                        locationContext.getLocation().isProcessIgnores(),
                        locationContext.getLocation().isProcessEols(),
                        locationContext.getLocation().isProcessTags(),
                        locationContext.getLocation().isProcessOtherProperties()
                )
        );
    }

    @NotNull
    public RefTranslator getPathTranslator() {
        if (pathTranslator == null) {
            pathTranslator = locationContext.getRefTranslator();
        }
        return pathTranslator;
    }
}
