/*
 * Maps a commit to an SVN location made of a repository URL without user info, a revision and a
 * path. It picks the repository configuration that contains that URL and turns the URL into a
 * branch of that configuration.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec;

import java.util.Collection;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepoBinding implements CommitMapping {
    private RefSpec basePath;
    private long revision;
    private String path;

    public RepoBinding(final RefSpec aBasePath, final long aRevision, final String aPath) {
        // User info is stripped here, so every later comparison uses the bare URL.
        basePath = aBasePath.withoutUserInfo();
        revision = aRevision;
        path = aPath;
    }

    @Override
    public RepositoryConfig findBinding(final Collection aBindings) {
        // The first configuration in the collection's order whose path contains the URL wins; null
        // when none does.
        for (Object aBinding1 : aBindings) {
            final RepositoryConfig binding = (RepositoryConfig) aBinding1;
            if (RefSpec.isWithinPath(binding.getPath(), basePath)) {
                return binding;
            }
        }
        return null;
    }

    @Override
    public RefSpec getRepoRef(final RepositoryConfig aRepositoryConfig) {
        return getRepoRef();
    }

    @Override
    public Branch mapPath(final RepositoryConfig aRepo) {
        String childPath = aRepo.getPath().getPath();
        String ancestorPath = getRepoRef().getPath();
        // Both paths lose a leading slash so that SVNPathUtil compares them in the same form.
        if (childPath.startsWith("/")) {
            childPath = PathUtils.stripLeadingSlash(childPath);
        }
        if (ancestorPath.startsWith("/")) {
            ancestorPath = PathUtils.stripLeadingSlash(ancestorPath);
        }
        if (!SVNPathUtil.isAncestor(childPath, ancestorPath)) {
            // A path outside the repository yields null; otherwise the remainder relative to the
            // repository path names the branch to look up.
            return null;
        }
        final String binRelativePath = PathUtils.relativize(childPath, ancestorPath);
        return aRepo.getBranches().getBranch(binRelativePath);
    }

    public RefSpec getUrl() {
        return getRepoRef();
    }

    public RefSpec getRepoRef() {
        return basePath;
    }

    @Override
    public long getRevision() {
        return revision;
    }

    public void setRevision(final long aRevision) {
        revision = aRevision;
    }

    public String getPath() {
        return path;
    }
}
