package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.File;
import java.util.Date;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * Maps Subversion paths and URLs to Git refs and paths, and back, with the branch layout of one
 * configured location, and authors with its authors mapping (the map command).
 */
public class RepositoryTranslator {

    /**
     * The translator of the location configured in the repository at the file.
     */
    @NotNull
    public static RepositoryTranslator open(@NotNull File repositoryFile, @NotNull Config2 config) throws TranslatorException {
        final RepositoryInfo info = RepositoryLocator.locateRepository(repositoryFile);
        final SvnGitSettings settings = SettingsLoader.loadFromSource(info);
        final LocationOptions location = findLocation(settings, repositoryFile);
        if (location == null) {
            throw FormattedException.create("'%s' is not a valid configured location; %s configuration file is missing",
                    repositoryFile, Version.getInstance().getProductName());
        }
        final RepositoryLocation baseUrl = location.getSvnBaseUrl() != null ? location.getSvnBaseUrl() : settings.getGitSafeMapper();
        if (baseUrl == null) {
            throw FormattedException.create("'%s' is not a valid configured location; no Subversion URL is configured", repositoryFile);
        }
        String uuid;
        try {
            uuid = SvnRepositoryInitializer.readUuid(info);
        } catch (TranslatorException e) {
            uuid = baseUrl.getHost();
        }
        return new RepositoryTranslator(location, baseUrl.appendPath(location.getTranslationRoot()), uuid);
    }

    /**
     * The location whose Git repository is the file, else the only one.
     */
    @Nullable
    private static LocationOptions findLocation(@NotNull SvnGitSettings settings, @NotNull File repositoryFile) {
        final Set<LocationOptions> locations = settings.getRepositories();
        final File file = repositoryFile.getAbsoluteFile();
        for (LocationOptions location : locations) {
            final File root = location.getGitRepositoryRoot();
            if (root != null && (root.getAbsoluteFile().equals(file) || root.getAbsoluteFile().getParentFile().equals(file))) {
                return location;
            }
        }
        return locations.size() == 1 ? locations.iterator().next() : null;
    }

    @NotNull
    private final LocationOptions location;
    @NotNull
    private final RepositoryLocation svnRoot;
    @NotNull
    private final BranchInfo mapping;
    @NotNull
    private final String repositoryUuid;

    private RepositoryTranslator(@NotNull LocationOptions location, @NotNull RepositoryLocation svnRoot, @NotNull String repositoryUuid) {
        this.location = location;
        this.svnRoot = svnRoot;
        this.mapping = location.getLayout().buildMapping();
        this.repositoryUuid = repositoryUuid;
    }

    /**
     * The URL of the translated project root.
     */
    @NotNull
    public RepositoryLocation getSvnRoot() {
        return svnRoot;
    }

    // Authors.

    @Nullable
    public String getSvnAuthor(@NotNull PersonIdent gitAuthor) {
        return location.getAuthorMapping().mapAuthorName(gitAuthor);
    }

    @Nullable
    public PersonIdent getGitAuthor(@NotNull String svnAuthor) {
        return location.getAuthorMapping().mapIdent(svnAuthor, repositoryUuid, new Date());
    }

    // Subversion to Git.

    @Nullable
    public Ref2 getGitRepository(@NotNull RepositoryLocation svnUrl) {
        final String path = toSvnPath(svnUrl);
        return path == null ? null : getGitRepositoryBySvnPath(path);
    }

    @Nullable
    public String getGitPath(@NotNull RepositoryLocation svnUrl) {
        final String path = toSvnPath(svnUrl);
        return path == null ? null : getGitPathBySvnPath(path);
    }

    @Nullable
    public Ref2 getGitRepositoryBySvnPath(@NotNull String svnPath) {
        final BranchBinding binding = findBranch(svnPath);
        return binding == null ? null : binding.getGitReference();
    }

    /**
     * The path inside the branch the Subversion path lies in.
     */
    @Nullable
    public String getGitPathBySvnPath(@NotNull String svnPath) {
        final String path = trimSlashes(svnPath);
        final BranchBinding binding = mapping.findBranchForPath(path);
        return binding == null || binding.isWildcard() ? null : binding.relativePath(path);
    }

    // Git to Subversion.

    /**
     * The Subversion path, relative to the project root, of a path inside a Git ref.
     */
    @Nullable
    public String getSvnPath(@NotNull Ref2 gitRef, @NotNull String gitPath) {
        final BranchBinding binding = mapping.findRefSpecForPath(gitRef);
        if (binding == null || binding.isWildcard()) {
            return null;
        }
        return PathUtils.join(binding.getSvnPattern(), trimSlashes(gitPath));
    }

    @Nullable
    public RepositoryLocation getSvnLocation(@NotNull Ref2 gitRef, @NotNull String gitPath) {
        final String svnPath = getSvnPath(gitRef, gitPath);
        return svnPath == null ? null : svnRoot.appendPath(svnPath);
    }

    @Nullable
    private BranchBinding findBranch(@NotNull String svnPath) {
        final BranchBinding binding = mapping.findBranchForPath(trimSlashes(svnPath));
        return binding == null || binding.isWildcard() ? null : binding;
    }

    /**
     * The path of the URL relative to the project root; null for a URL outside it.
     */
    @Nullable
    private String toSvnPath(@NotNull RepositoryLocation svnUrl) {
        final String root = trimSlashes(svnRoot.getPath());
        final String path = trimSlashes(svnUrl.getPath());
        if (!svnRoot.getHost().equals(svnUrl.getHost())) {
            return null;
        }
        if (root.length() == 0) {
            return path;
        }
        if (path.equals(root)) {
            return "";
        }
        return path.startsWith(root + "/") ? path.substring(root.length() + 1) : null;
    }

    @NotNull
    private static String trimSlashes(@NotNull String path) {
        String result = path;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
