package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.UsageException;

/**
 * One query of the map job: an SVN URL, a Git ref with an optional ":" and path, or an SVN path
 * relative to the repository's SVN URL. Exactly one kind is set.
 */
public class MapTarget {

    @Nullable
    private final RepositoryLocation svnLocation;
    @Nullable
    private final String svnPath;
    @Nullable
    private final Ref2 gitRepository;
    @Nullable
    private final String gitPath;

    /**
     * The constructor is private and parse is the only caller, so exactly one of location, SVN
     * path and ref is non-null; gitPath is set only together with the ref.
     */
    private MapTarget(@Nullable RepositoryLocation svnLocation, @Nullable String svnPath,
                      @Nullable Ref2 gitRepository, @Nullable String gitPath) {
        this.svnLocation = svnLocation;
        this.svnPath = svnPath;
        this.gitRepository = gitRepository;
        this.gitPath = gitPath;
    }

    /**
     * A URL is an SVN location; "refs/..." is a Git ref, split at the first ":" into the ref and
     * the path (a bare ref gets the empty path); anything else is an SVN path, which must be
     * relative.
     */
    @NotNull
    public static MapTarget parse(@NotNull String target) {
        // URLs are tested first, so a URL is never read as a ref or as a relative path.
        if (SVNPathUtil.isURL(target)) {
            try {
                return new MapTarget(RepositoryLocation.fromDecodedString(target), null, null, null);
            } catch (GitKitException2 e) {
                throw UsageException.wrap(e);
            }
        }
        if (target.startsWith("refs/")) {
            // The split is at the first ':'. "refs/heads/x:a:b" gives ref "refs/heads/x" and path
            // "a:b"; both "refs/heads/x" and "refs/heads/x:" give the empty path.
            final int delimiter = target.indexOf(':');
            final String refName = delimiter >= 0 ? target.substring(0, delimiter) : target;
            final String path = delimiter >= 0 ? target.substring(delimiter + 1) : "";
            try {
                return new MapTarget(null, null, Ref2.fromName(refName), path);
            } catch (RuntimeException e) {
                throw UsageException.wrap(e);
            }
        }
        // Only a leading '/' is rejected. An empty target passes and becomes the empty SVN path.
        if (target.startsWith("/")) {
            throw UsageException.create("SVN path specified should be relative to SVN URL (so it can't start with '/')");
        }
        return new MapTarget(null, target, null, null);
    }

    @Nullable
    public RepositoryLocation getSvnLocation() {
        return svnLocation;
    }

    @Nullable
    public String getSvnPath() {
        return svnPath;
    }

    @Nullable
    public Ref2 getGitRepository() {
        return gitRepository;
    }

    @Nullable
    public String getGitPath() {
        return gitPath;
    }
}
