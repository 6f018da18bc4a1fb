/*
 * Resolves a Git commit to the SVN branch binding and revision it was pushed at. The commit's
 * metadata gives a root URL and a revision. The URL is made relative to the URL of the single
 * visible remote, and the layout turns that path into a binding with the "refs/svn/root/" prefix.
 * A commit with no metadata, or one outside the remote, yields null. A config with other than one
 * visible remote, or a remote outside its repository root, throws GitKitException2.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RemoteInfo;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class RootRelativeRefResolver implements PushedRefResolver {

  private final GitSvnRepository repository;
  private final RepositoryLayout refResolver;

  public RootRelativeRefResolver(GitSvnRepository repository, RepositoryLayout refResolver) {
    this.repository = repository;
    this.refResolver = refResolver;
  }

  @Override
  @Nullable
  public PushedRef resolveRef(CommitId commitId) {
    // Without recorded metadata for the id there is nothing to resolve, so null is returned.
    final Metadata revisionInfo = repository.getCommitHandler().find(commitId);
    if (revisionInfo == null) {
      return null;
    }

    // Null here means the commit URL lies outside the remote, which is not an error.
    final String rootRelativePath = toRelativePath(revisionInfo.getRootUrl());
    if (rootRelativePath == null) {
      return null;
    }

    final BranchBinding refName = refResolver.createBinding(rootRelativePath, "refs/svn/root/");
    final long revision = revisionInfo.getRevision();
    return new PushedRef(refName, revision);
  }

  @Nullable
  private String toRelativePath(@NotNull RepositoryLocation commitUrl) {
    final RemoteInfo remote = getPublicRemote();
    final RepositoryLocation remoteUrl = remote.getUrl();
    final RepositoryLocation repositoryUrl = repository.getFetchState(remote).getRootUrl();

    // An inconsistent remote configuration throws instead of returning null, unlike a commit
    // outside the remote.
    if (!PathUtils.isWithinPath(repositoryUrl, remoteUrl)) {
      throw new GitKitException2("Internal error: repository root URL " +
          repositoryUrl +
          " is not ancestor of " +
          remoteUrl);
    }

    if (!PathUtils.isWithinPath(remoteUrl, commitUrl)) {
      return null;
    }

    String remotePath = remoteUrl.getPath();
    String commitPath = commitUrl.getPath();
    // Leading slashes are stripped from both paths so the ancestor test compares like with like.
    // For example, "/repo/project" and "/repo/project/branches/x" become "repo/project" and
    // "repo/project/branches/x".
    if (remotePath.startsWith("/")) {
      remotePath = PathUtils.stripLeadingSlash(remotePath);
    }
    if (commitPath.startsWith("/")) {
      commitPath = PathUtils.stripLeadingSlash(commitPath);
    }

    // A second, path-level check after the URL-level isWithinPath test, and a commit must pass
    // both to get a binding.
    if (!SVNPathUtil.isAncestor(remotePath, commitPath)) {
      return null;
    }

    return PathUtils.relativize(remotePath, commitPath);
  }

  @NotNull
  private RemoteInfo getPublicRemote() {
    final Collection<RemoteInfo> publicRemotes = repository.getRemoteConfig().getVisibleRemotes();
    // Zero or several visible remotes throw. For example, two remotes give the message with count
    // 2.
    if (publicRemotes.size() != 1) {
      throw new GitKitException2("Metadata storage supports single remote, but the number of public remotes is " + publicRemotes.size());
    }
    return extractSingle(publicRemotes);
  }

  @NotNull
  private RemoteInfo extractSingle(@NotNull Collection<RemoteInfo> selection) {
    Iterator<RemoteInfo> iterator = selection.iterator();
    // Holds because getPublicRemote has already checked that the size is one.
    Log.assertTrue(iterator.hasNext());
    return iterator.next();
  }


}
