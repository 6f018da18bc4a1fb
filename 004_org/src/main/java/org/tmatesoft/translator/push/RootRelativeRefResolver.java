package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.api.RefBinding;
import com.miratra.svngitkit.core.api.SvnUrl;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Remote;
import com.miratra.svngitkit.core.internal.SvnRevisionInfo;
import com.miratra.svngitkit.core.internal.UrlPaths;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Maps a commit's SVN revision to a ref under "refs/svn/root/" that is relative to the single
 * public remote's URL.
 */
public class RootRelativeRefResolver implements PushedRefResolver {

  private final GitSvnRepository repository;
  private final RepositoryLayout refResolver;

  public RootRelativeRefResolver(GitSvnRepository repository, RepositoryLayout refResolver) {
    this.repository = repository;
    this.refResolver = refResolver;
  }

  /**
   * Returns null when the commit has no revision record or its URL lies outside the remote.
   */
  @Override
  @Nullable
  public PushedRef resolveRef(CommitId commitId) {
    final SvnRevisionInfo revisionInfo = repository.getRevisionIndex().find(commitId);
    if (revisionInfo == null) {
      return null;
    }

    final String rootRelativePath = toRelativePath(revisionInfo.getUrl());
    if (rootRelativePath == null) {
      return null;
    }

    final RefBinding refName = refResolver.createBinding(rootRelativePath, "refs/svn/root/");
    final long revision = revisionInfo.getRevision();
    return new PushedRef(refName, revision);
  }

  @Nullable
  private String toRelativePath(@NotNull SvnUrl commitUrl) {
    final Remote remote = getPublicRemote();
    final SvnUrl remoteUrl = remote.getUrl();
    // Opens a connection to the remote each time it is called, in order to read the repository
    // root URL.
    final SvnUrl repositoryUrl = repository.connect(remote).getRootUrl();

    // The remote must lie inside its repository root. Anything else is treated as an internal
    // error.
    if (!UrlPaths.isAncestor(repositoryUrl, remoteUrl)) {
      throw new GitKitException2("Internal error: repository root URL " +
          repositoryUrl +
          " is not ancestor of " +
          remoteUrl);
    }

    if (!UrlPaths.isAncestor(remoteUrl, commitUrl)) {
      return null;
    }

    String remotePath = remoteUrl.getPath();
    String commitPath = commitUrl.getPath();
    // Leading slashes are removed from both paths so the SVNPathUtil ancestor check compares them
    // in the same form.
    if (remotePath.startsWith("/")) {
      remotePath = UrlPaths.removeLeadingSlash(remotePath);
    }
    if (commitPath.startsWith("/")) {
      commitPath = UrlPaths.removeLeadingSlash(commitPath);
    }

    // The path check runs again after the URL check, this time on the bare paths.
    if (!SVNPathUtil.isAncestor(remotePath, commitPath)) {
      return null;
    }

    return UrlPaths.getRelativePath(remotePath, commitPath);
  }

  @NotNull
  private Remote getPublicRemote() {
    final Collection<Remote> publicRemotes = repository.getRemotes().getPublicRemotes();
    // Throws unless exactly one public remote exists, whether there are none or several.
    if (publicRemotes.size() != 1) {
      throw new GitKitException2("Metadata storage supports single remote, but the number of public remotes is " + publicRemotes.size());
    }
    return extractSingle(publicRemotes);
  }

  @NotNull
  private Remote extractSingle(@NotNull Collection<Remote> selection) {
    Iterator<Remote> iterator = selection.iterator();
    // Guarded by the size check in getPublicRemote.
    Log.assertTrue(iterator.hasNext());
    return iterator.next();
  }


}
