/*
 * Works out where a Subversion trunk/branches/tags layout sits for a URL and turns it into ref
 * mappings. detect opens a connector and lists the URL's own directory. Failing that, it lists the
 * parent when the URL ends in trunk, or the grandparent when the parent ends in branches or tags,
 * stopping at the first directory holding any of the three names. The result always carries a
 * primary submodule built from the URL with the initial layout, plus the discovered one as
 * secondary when found. Static helpers classify SVN errors by walking the exception cause chain.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnConnector;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

public class Dispatch {
  private final Submodule primary;
  private final Submodule secondary;
  private final boolean parentFound;

  /**
   * Walks the whole cause chain from the given error, so an authentication failure wrapped at any
   * depth still counts; the walk ends when getCause returns null.
   */
  public static boolean isAuthenticationFailure(final GitKitException2 error) {
    Throwable t = error;
    while (t != null) {
      if (t instanceof SVNAuthenticationException) {
        return true;
      }
      t = t.getCause();
    }
    return false;
  }

  /**
   * Only an SVNException that has no cause is judged, so wrapper exceptions above it are skipped;
   * if the chain ends in a non-SVN exception the result is false. That exception is retryable
   * unless it lacks an error message or its code is malformed XML, not found, or a failed DAV
   * request.
   */
  public static boolean isRetryable(final GitKitException2 error) {
    Throwable t = error;
    while (t != null) {
      if (t instanceof SVNException && t.getCause() == null) {
        final SVNErrorMessage message = ((SVNException) t).getErrorMessage();
        if (message == null) {
          return false;
        }

        final SVNErrorCode code = message.getErrorCode();
        return code != SVNErrorCode.XML_MALFORMED
            && code != SVNErrorCode.FS_NOT_FOUND
            && code != SVNErrorCode.RA_DAV_REQUEST_FAILED;
      }

      t = t.getCause();
    }
    return false;
  }

  /**
   * Name checks ignore case, so 'Trunk' or 'TAGS' match too.
   */
  public static boolean isTrunkName(final String name) {
    return "trunk".equalsIgnoreCase(name);
  }

  public static boolean isBranchesName(final String name) {
    return "branches".equalsIgnoreCase(name);
  }

  public static boolean isTagsName(final String name) {
    return "tags".equalsIgnoreCase(name);
  }

  @NotNull
  public static Dispatch detect(@NotNull final RepositoryTarget path, @NotNull final SvnSessionCallbacks sessionCallbacks) {
    return detectAt(path.getPath(), path.getRevision(), sessionCallbacks);
  }

  /**
   * parentFound is true exactly when secondary is non-null, as set by detectUsing and ofPrimary.
   */
  private Dispatch(@NotNull final Submodule primary, @Nullable final Submodule secondary, final boolean parentFound) {
    this.primary = primary;
    this.secondary = secondary;
    this.parentFound = parentFound;
  }

  @NotNull
  public RepositoryTarget getPrimaryPath() {
    return primary.getBase();
  }

  @NotNull
  public BranchInfo getPrimaryRefs() {
    return primary.getRepository();
  }

  @NotNull
  public Submodule getPrimaryLocation() {
    return primary;
  }

  @Nullable
  public RepositoryTarget getSecondaryPath() {
    if (secondary == null) {
      return null;
    } else {
      return secondary.getBase();
    }
  }

  @Nullable
  public BranchInfo getSecondaryRefs() {
    if (secondary == null) {
      return null;
    } else {
      return secondary.getRepository();
    }
  }

  @Nullable
  public Submodule getSecondaryLocation() {
    return secondary;
  }

  public boolean isFoundInParent() {
    return parentFound;
  }

  /**
   * The connector is closed in finally, so it is released whether detection returns or throws.
   */
  @NotNull
  private static Dispatch detectAt(@NotNull final RepositoryLocation url, final long revision, @NotNull final SvnSessionCallbacks sessionCallbacks) {
    final SvnConnector connector = SvnConnector.open(sessionCallbacks);
    try {
      return detectUsing(url, revision, connector);
    } finally {
      connector.close();
    }
  }

  @NotNull
  private static Dispatch detectUsing(@NotNull final RepositoryLocation url, final long revision, @NotNull final SvnConnector connector) {
    // The primary submodule uses the initial layout and passes the URL for both location
    // arguments, whatever is found below.
    final Submodule location = new Submodule(url, BranchInfo.initialLayout, url);

    // Layout is attached to current target
    final Submodule current = discoverLayout(url, "", revision, url, connector);

    if (current != null) {
      return new Dispatch(location, current, true);
    }
    final RepositoryLocation parent = url.parent();
    if (parent == null) {
      return ofPrimary(location);
    }

    // Layout is attached to parent location
    final Submodule parentSubmodule = isTrunkPath(url) ? discoverLayout(parent, "", revision, url, connector) : null;
    if (parentSubmodule != null) {
      return new Dispatch(location, parentSubmodule, true);
    }
    final RepositoryLocation secondaryParent = parent.parent();
    if (secondaryParent == null) {
      return ofPrimary(location);
    }

    // Layout is attached to parent of parent location
    final Submodule secondarySubmodule = isBranchOrTagPath(parent) ? discoverLayout(secondaryParent, "", revision, url, connector) : null;
    if (secondarySubmodule != null) {
      return new Dispatch(location, secondarySubmodule, true);
    }

    // No layout was found
    return ofPrimary(location);
  }

  @NotNull
  private static Dispatch ofPrimary(@NotNull final Submodule submodule) {
    return new Dispatch(submodule, null, false);
  }

  /**
   * Returns null both when the directory holds none of the three names and when the server refuses
   * access, so detection moves on to the next candidate instead of failing; other SVN errors are
   * rethrown wrapped.
   */
  @Nullable
  private static Submodule discoverLayout(@NotNull final RepositoryLocation url, @NotNull final String path, final long revision, @NotNull final RepositoryLocation originalUrl, @NotNull final SvnConnector connector) {
    final List<SVNDirEntry> entries;
    try {
      entries = listDirectory(url, path, revision, connector);
    } catch (final SVNException e) {
      final SVNErrorMessage message = e.getErrorMessage();
      if (message != null && message.getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED) {
        Log.getLogger().log(e.getMessage(), e);
        return null;
      } else {
        throw GitKitException2.wrap(e);
      }
    }

    String trunk = null;
    String tags = null;
    String branches = null;
    // If names differ only in case, e.g. 'Trunk' and 'trunk', the entry listed last wins; files
    // with these names are ignored.
    for (final SVNDirEntry entry : entries) {
      if (isTrunkDir(entry)) {
        trunk = entry.getName();
      } else if (isTagDir(entry)) {
        tags = entry.getName();
      } else if (isBranchDir(entry)) {
        branches = entry.getName();
      }
    }

    if (trunk == null && branches == null && tags == null) {
      return null;
    }

    // Any missing name falls back to its lower-case default; e.g. entries Trunk and tags yield
    // trunk Trunk, tags tags and branches branches, with trunk mapped to refs/remotes/svn/Trunk.
    if (trunk == null) {
      trunk = "trunk";
    }
    if (tags == null) {
      tags = "tags";
    }
    if (branches == null) {
      branches = "branches";
    }

    // The trunk ref keeps the discovered spelling, while branch and tag refs use fixed names
    // regardless of the directory's case.
    final BranchBinding trunkRef = new BranchBinding(trunk, "refs/remotes/svn/" + trunk);
    final BranchBinding branchesRef = new BranchBinding(branches + "/*", "refs/remotes/svn/branches/*");
    final BranchBinding tagsRef = new BranchBinding(tags + "/*", "refs/remote-tags/svn/tags/*");
    final BranchInfo layout = new BranchInfo(trunkRef, branchesRef, tagsRef);

    return new Submodule(url, layout, originalUrl);
  }

  /**
   * Lists path relative to the opened URL; a revision of -1 is replaced by the latest revision. A
   * URL that is not a directory raises ServerSideFileException with the decoded URL.
   */
  @NotNull
  private static List<SVNDirEntry> listDirectory(final RepositoryLocation url, @NotNull final String path, long revision, @NotNull final SvnConnector connector) throws SVNException {
    final List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
    final SVNRepository repository = connector.openRepository(url, true);
    if (revision == -1L) {
      revision = repository.getLatestRevision();
    }
    final SVNNodeKind kind = repository.getDir(path, revision, false, entries).getKind();
    if (kind != SVNNodeKind.DIR) {
      throw new ServerSideFileException(url.getDecodedString());
    }
    return entries;
  }

  private static boolean isTrunkPath(@NotNull final RepositoryLocation url) {
    final String path = url.getSvnUrl().getPath();
    final String name = SVNPathUtil.tail(path);
    return isTrunkName(name);
  }

  /**
   * Judges the last path segment, and returns false when removeTail yields null.
   */
  private static boolean isBranchOrTagPath(@NotNull final RepositoryLocation url) {
    final String path = url.getSvnUrl().getPath();
    final String parentPath = SVNPathUtil.removeTail(path);
    if (parentPath == null) {
      return false;
    }
    final String name = SVNPathUtil.tail(path);
    return isBranchesName(name) || isTagsName(name);
  }

  private static boolean isTrunkDir(@NotNull final SVNDirEntry entry) {
    final String path = entry.getName();
    return isDirectory(entry) && isTrunkName(path);
  }

  private static boolean isBranchDir(@NotNull final SVNDirEntry entry) {
    final String path = entry.getName();
    return isDirectory(entry) && isBranchesName(path);
  }

  private static boolean isTagDir(@NotNull final SVNDirEntry entry) {
    final String path = entry.getName();
    return isDirectory(entry) && isTagsName(path);
  }

  private static boolean isDirectory(@NotNull final SVNDirEntry entry) {
    return entry.getKind() == SVNNodeKind.DIR;
  }

}
