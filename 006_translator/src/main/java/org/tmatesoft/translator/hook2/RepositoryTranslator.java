package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.api.PropertyOptions;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefNameCodec;
import com.miratra.svngitkit.core.internal.encoding.CharsetPathEncoder;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.filter.PathFilter;

import java.io.File;
import java.util.Date;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Maps between SVN locations, Git refs and paths for a single translation location. Layout,
 * filter, encoder, SVN root and ref translator are each loaded on first use and then cached. No
 * access is synchronized. (The first commit names this class PathMapper in its file and
 * RepositoryTranslator where the map command uses it.)
 */
public class RepositoryTranslator {
    /**
     * The only state fixed at construction. Every other field below is derived from it on first
     * use.
     */
    @NotNull
    private final TranslationLocation locationContext;

    @Nullable
    private BranchInfo revisionMapping;
    @Nullable
    private PathFilter pathMatcher;
    @Nullable
    private TextSource branchResolver;
    @Nullable
    private RepositoryLocation svnRootPath;

    /**
     * It is filled lazily by getPathTranslator, so it may be null until that first call, like the
     * annotated fields above.
     */
    private RefNameCodec pathTranslator;

    @NotNull
    public static RepositoryTranslator openFromFile(@NotNull File file, @NotNull Config2 registration) throws TranslatorException {
        // Finds the repository from a directory and applies the registration config before opening
        // it.
        AbstractRepositoryConfigurator configurator = RepositoryLocator.locateRepository(file).withSystem(registration);
        return open(configurator);
    }

    @NotNull
    public static RepositoryTranslator open(@NotNull AbstractRepositoryConfigurator repositoryContext) throws TranslatorException {
        // Requires an active or legacy config. SyncContext repositories are rejected before any
        // config file is read.
        if (repositoryContext.hasActiveConfig() || repositoryContext.hasLegacyConfig()) {
            // A SyncContext without an active or legacy config never gets here. It falls through
            // to the outer else and gets the not-configured message instead.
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
                    // The settings come from whichever of the two files passed the isFile test.
                    // That file is opened together with the repository directory.
                    SvnGitSettings settings = SettingsLoader.loadFromSource(new ConfigSection(info,
                            ProjectContext.openGitConfig(activeConfigFile, repositoryContext.getDirectory())));
                    return create(repositoryContext, settings);
                }
            }
        } else {
            throw FormattedException.create("'%s' is not a SubGit configured repository.", repositoryContext.getDirectory());
        }
    }

    @NotNull
    public static RepositoryTranslator create(@NotNull AbstractRepositoryConfigurator repositoryContext, @NotNull SvnGitSettings settings) throws TranslatorException {
        Set<LocationOptions> locations = settings.getRepositories();
        // Exactly one SVN location is required, so an empty set fails here as well.
        if (locations.size() != 1) {
            throw FormattedException.create("Path mapping functionality is not supported for repositories with multiple SVN URL specified.");
        }

        // The location is taken from the set's only element, which the size check above
        // guarantees.
        TranslationLocation location = repositoryContext.createTranslationLocation(settings, locations.iterator().next());
        return new RepositoryTranslator(location);
    }

    public RepositoryTranslator(@NotNull TranslationLocation locationContext) {
        this.locationContext = locationContext;
    }

    @Nullable
    public String mapSvnPath(@NotNull RepositoryLocation svnPath) {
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
        BranchBinding mapping = getRevisionMapping().findBranchForPath(refName);
        if (mapping == null) {
            return null;
        }

        // getRelativePath is given the full SVN-relative path. Only the part below the branch goes
        // on to the exclusion check and the round trip.
        return mapGitRefInBranch(mapping, mapping.getRelativePath(refName));
    }

    @Nullable
    @SneakyThrows
    private String mapGitRefInBranch(@Nullable BranchBinding mapping, @NotNull String refPath) {
        if (isIgnored(mapping, refPath)) {
            return null;
        }
        // SneakyThrows lets the wrapped TranslatorException leave this method without a throws
        // clause. Callers of the public methods that reach here can still receive it.
        try {
            return getBranchResolver().roundTrip(refPath);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public Ref2 mapSvnRef(@NotNull RepositoryLocation svnPath) {
        String relativePath = toSvnRelative(svnPath);
        if (relativePath == null) {
            return null;
        }

        return mapGitRefToRef(relativePath);
    }

    @Nullable
    public Ref2 mapGitRefToRef(@NotNull String refName) {
        BranchBinding mapping = getRevisionMapping().findBranchForPath(refName);
        if (mapping == null) {
            return null;
        }

        // The ref comes from the matched binding, not from the path. Any path inside the same
        // branch yields the same ref.
        Ref2 ref = mapping.getRefName();
        try {
            // A ref name that cannot be translated yields null rather than an error.
            return TranslationLocation.mapToGitRef(getPathTranslator(), ref);
        } catch (PatternException e) {
            return null;
        }
    }

    @Nullable
    @SneakyThrows
    private String toSvnRelative(@NotNull RepositoryLocation svnPath) {
        // In local mirror mode this throws before any comparison. That case therefore surfaces as
        // an exception, not as a null result.
        RepositoryLocation basePath = getSvnRootPath();
        try {
            // A location in a different repository is a normal miss and yields null, not an error.
            if (!RepositoryLocation.isSameRepository(basePath, svnPath)) {
                return null;
            }

            String base = basePath.getPath();
            String full = svnPath.getPath();

            // Leading slashes are stripped from both paths so the ancestor test compares like with
            // like. For example, "/repo" and "/repo/trunk/a.txt" are compared as "repo" and
            // "repo/trunk/a.txt".
            if (base.startsWith("/")) {
                base = PathUtils.stripLeadingSlash(base);
            }
            if (full.startsWith("/")) {
                full = PathUtils.stripLeadingSlash(full);
            }

            if (!SVNPathUtil.isAncestor(base, full)) {
                return null;
            }
            return PathUtils.relativize(base, full);
        } catch (PatternException e) {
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
    public RepositoryLocation toSvnLocation(@NotNull Ref2 gitRef, @NotNull String path) {
        String svnRelative = mapRefPath(gitRef, path);
        if (svnRelative == null) {
            return null;
        }

        try {
            return getSvnRootPath().appendPath(svnRelative);
        } catch (PatternException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String mapRefPath(@NotNull Ref2 gitRef, @NotNull String path) {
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
            return locationContext.getLocation().getAuthorMapping().mapIdent(email, uuid, date);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String formatPersonIdent(@NotNull PersonIdent ident) {
        return locationContext.getLocation().getAuthorMapping().mapAuthorName(ident);
    }

    @Nullable
    private String mapRefBytes(@NotNull Ref2 ref, @NotNull byte[] bytes) {
        Ref2 refName;
        try {
            // Validation and name conversion failures both yield null.
            getPathTranslator().toPath(ref);
            refName = TranslationLocation.mapToRefName(getPathTranslator(), ref);
        } catch (PatternException e) {
            return null;
        }
        BranchInfo revisionMapping = getRevisionMapping();
        // The lookup uses the converted ref name, not the ref as the caller passed it.
        BranchBinding mapping = revisionMapping.findRefSpecForPath(refName);
        if (mapping == null) {
            return null;
        }

        String mappedPath = mapGitBytes(mapping, bytes);
        if (mappedPath == null) {
            return null;
        }

        // The result is the branch's SVN path joined with the decoded, non-excluded Git path.
        return PathUtils.join(mapping.getSvnPath(), mappedPath);
    }

    @Nullable
    @SneakyThrows
    private String mapGitBytes(@Nullable BranchBinding mapping, @NotNull byte[] bytes) {
        try {
            // Decoding comes first, so exclusion patterns are matched against the decoded text
            // rather than the raw bytes.
            String decoded = getBranchResolver().decode(bytes);
            if (isIgnored(mapping, decoded)) {
                return null;
            }

            return decoded;
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }

    private boolean isIgnored(@Nullable BranchBinding mapping, @NotNull String gitPath) {
        return getPathMatcher().isExcluded(mapping, gitPath, false);
    }

    @NotNull
    private PathFilter getPathMatcher() {
        // initialize sets both the filter and the encoder, so the first call to either getter
        // fills both.
        if (pathMatcher == null) {
            initialize();
        }
        // Once initialize has run, this field and branchResolver are both non-null, so neither
        // getter runs it twice.
        return pathMatcher;
    }

    @NotNull
    private TextSource getBranchResolver() {
        if (branchResolver == null) {
            initialize();
        }
        return branchResolver;
    }

    @NotNull
    private BranchInfo getRevisionMapping() {
        if (revisionMapping == null) {
            // The mapping is built once. Later layout changes are not seen by this instance.
            revisionMapping = locationContext.getLocation().getLayout().buildMapping();
        }
        return revisionMapping;
    }

    @NotNull
    public RepositoryLocation getSvnRootPath() throws TranslatorException {
        if (svnRootPath == null) {
            svnRootPath = locationContext.getGitConfig().getRemoteMirror();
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
        branchResolver = "none".equalsIgnoreCase(client) ? TextSource.PLAIN_ENCODING : new CharsetPathEncoder(client);
        // PropertyOptions takes five positional booleans. Reordering them silently swaps which
        // kind of property processing is switched on.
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
    public RefNameCodec getPathTranslator() {
        if (pathTranslator == null) {
            // The options binding is fetched once and reused for every later ref conversion.
            pathTranslator = locationContext.getOptionsBinding();
        }
        return pathTranslator;
    }
    // The members under the names the map command calls them (cli.MapCommand, 007 command.MapCommand).

    @NotNull
    public static RepositoryTranslator open(@NotNull File repositoryFile, @NotNull Config2 config) throws TranslatorException {
        // This is the File overload of open under the map command's name. It behaves exactly like
        // openFromFile.
        return openFromFile(repositoryFile, config);
    }

    @NotNull
    public RepositoryLocation getSvnRoot() throws TranslatorException {
        return getSvnRootPath();
    }

    @Nullable
    public String getSvnAuthor(@NotNull PersonIdent gitAuthor) {
        return formatPersonIdent(gitAuthor);
    }

    @Nullable
    public PersonIdent getGitAuthor(@NotNull String svnAuthor) {
        return resolvePersonIdent(svnAuthor);
    }

    @Nullable
    public Ref2 getGitRepository(@NotNull RepositoryLocation svnUrl) {
        return mapSvnRef(svnUrl);
    }

    @Nullable
    public String getGitPath(@NotNull RepositoryLocation svnUrl) {
        return mapSvnPath(svnUrl);
    }

    @Nullable
    public Ref2 getGitRepositoryBySvnPath(@NotNull String svnPath) {
        // The argument is a path relative to the SVN root, the form toSvnRelative produces, not a
        // full URL.
        return mapGitRefToRef(svnPath);
    }

    @Nullable
    public String getGitPathBySvnPath(@NotNull String svnPath) {
        // As above, the path is relative to the SVN root. A path outside every branch yields null.
        return mapGitRef(svnPath);
    }

    @Nullable
    public String getSvnPath(@NotNull Ref2 gitRef, @NotNull String gitPath) {
        return mapRefPath(gitRef, gitPath);
    }

    @Nullable
    public RepositoryLocation getSvnLocation(@NotNull Ref2 gitRef, @NotNull String gitPath) {
        return toSvnLocation(gitRef, gitPath);
    }
}
