/*
 * Works out whether an SVN URL sits inside a standard trunk/branches/tags layout by listing
 * directories on the server. detect opens a repository pool and lists the URL itself. If that
 * finds nothing, it lists the parent when the URL ends in trunk, then the grandparent when the
 * parent ends in branches or tags, and it stops at the first directory holding any of the three.
 * The result always carries a main ref with the default layout at the given URL. When a layout is
 * found, it also carries an alternate ref whose branch spec maps the discovered directory names to
 * Git ref patterns. The static helpers classify failures by walking an exception's cause chain.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryPool;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

public class BranchLayout {

  /**
   * The revision is passed through as is, so -1 lists the latest revision.
   */
  public static BranchLayout detect(final RevisionRef remote, AuthInfo auth) {
    return resolve(remote.getPath(), remote.getRevision(), auth);
  }

  /**
   * Starts at e itself and follows getCause, so an authentication failure wrapped at any depth
   * counts.
   */
  public static boolean isAuthFailure(final GitKitException2 e) {
    Throwable current = e;
    while (current != null) {
      if (current instanceof SVNAuthenticationException) {
        return true;
      }
      current = current.getCause();
    }
    return false;
  }

  /**
   * Looks for the first SVNException without a cause in the cause chain of {@code e}.
   *
   * @param e Exception to check.
   * @return {@code true} if its error code is none of {@link SVNErrorCode#XML_MALFORMED},
   *     {@link SVNErrorCode#FS_NOT_FOUND} and {@link SVNErrorCode#RA_DAV_REQUEST_FAILED};
   *     {@code false} if there is no such exception or it has no error message.
   */
  public static boolean isUnexpectedError(final GitKitException2 e) {
    Throwable current = e;
    while (current != null) {
      if (current instanceof SVNException && current.getCause() == null) {
        final SVNErrorMessage errorMessage = ((SVNException) current).getErrorMessage();
        if (errorMessage == null) {
          return false;
        }
        final SVNErrorCode error = errorMessage.getErrorCode();
        return error != SVNErrorCode.XML_MALFORMED
            && error != SVNErrorCode.FS_NOT_FOUND
            && error != SVNErrorCode.RA_DAV_REQUEST_FAILED;
      }
      current = current.getCause();
    }
    return false;
  }

  /**
   * Matching ignores case, so Trunk or TRUNK qualify; a null name gives false.
   */
  public static boolean isTrunkName(String name) {
    return TRUNK_NAME.equalsIgnoreCase(name);
  }

  public static boolean isBranchesName(String name) {
    return BRANCHES_NAME.equalsIgnoreCase(name);
  }

  public static boolean isTagsName(String name) {
    return TAGS_NAME.equalsIgnoreCase(name);
  }

  /**
   * Always the requested URL with the default layout and itself as origin.
   */
  private final LayoutRef mainRef;
  /**
   * Layout found at the URL, its parent or its grandparent; null whenever resolved is false.
   */
  private final LayoutRef altRef;
  private final boolean resolved;

  private BranchLayout(LayoutRef mainRef, LayoutRef altRef, boolean resolved) {
    this.mainRef = mainRef;
    this.altRef = altRef;
    this.resolved = resolved;
  }

  public RevisionRef getMainRevision() {
    return mainRef.getRevisionRef();
  }

  public BranchSpec getMainLayout() {
    return mainRef.getLayout();
  }

  public LayoutRef getMainRef() {
    return mainRef;
  }

  public RevisionRef getAltRevision() {
    if (altRef == null) {
      return null;
    }
    return altRef.getRevisionRef();
  }

  public BranchSpec getAltLayout() {
    if (altRef == null) {
      return null;
    }
    return altRef.getLayout();
  }

  public LayoutRef getAltRef() {
    return altRef;
  }

  public boolean isResolved() {
    return resolved;
  }

  private static BranchLayout resolve(RefSpec url, long revision, AuthInfo auth) {
    // The pool is closed in finally, even when resolution throws.
    RepositoryPool pool = RepositoryPool.open(auth);
    try {
      return resolveWith(url, revision, pool);
    } finally {
      pool.close();
    }
  }

  private static BranchLayout resolveWith(RefSpec url, long revision, RepositoryPool pool) {
    LayoutRef mainRef = new LayoutRef(url, BranchSpec.DEFAULT, url);
    LayoutRef originalRef = findLayoutRef(url, "", revision, url, pool);
    if (originalRef != null) {
      return new BranchLayout(mainRef, originalRef, true);
    }
    RefSpec parent = url.getParent();
    if (parent == null) {
      return notFound(mainRef);
    }
    // Only a URL ending in a trunk name has its parent listed, e.g. .../proj/trunk lists .../proj;
    // otherwise the search goes on to the grandparent check.
    LayoutRef parentRef =
        isTrunkPath(url) ? findLayoutRef(parent, "", revision, url, pool) : null;
    if (parentRef != null) {
      return new BranchLayout(mainRef, parentRef, true);
    }
    RefSpec parentParent = parent.getParent();
    if (parentParent == null) {
      return notFound(mainRef);
    }
    // Only a parent ending in branches or tags has its own parent listed, e.g.
    // .../proj/branches/b1 lists .../proj; the requested URL stays the origin in every call.
    LayoutRef grandparentRef =
        isBranchPath(parent) ? findLayoutRef(parentParent, "", revision, url, pool) : null;
    if (grandparentRef != null) {
      return new BranchLayout(mainRef, grandparentRef, true);
    }
    return notFound(mainRef);
  }

  private static BranchLayout notFound(LayoutRef mainRef) {
    return new BranchLayout(mainRef, null, false);
  }

  /**
   * Only directory entries count, names match case-insensitively and a later match overwrites an
   * earlier one, keeping the server's casing; once any of the three is present, the missing ones
   * fall back to the lowercase defaults.
   */
  @SneakyThrows
  private static LayoutRef findLayoutRef(
      RefSpec url, String relativePath, long revision, RefSpec origin, RepositoryPool pool) {

    List<SVNDirEntry> list;
    try {
      list = listDir(url, relativePath, revision, pool);
    } catch (SVNException e) {
      SVNErrorMessage errorMessage = e.getErrorMessage();
      // An unauthorised listing is logged and yields null, so the caller moves on to the next
      // ancestor; other SVN errors are wrapped and rethrown.
      if (errorMessage != null && errorMessage.getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED) {
        Log.getInstance().warn(e.getMessage(), e);
        return null;
      }
      throw GitKitException2.wrap(e);
    }
    String trunk = null;
    String tags = null;
    String branches = null;

    for (SVNDirEntry entry : list) {
      if (isTrunkEntry(entry)) {
        trunk = entry.getName();
      } else if (isTagEntry(entry)) {
        tags = entry.getName();
      } else if (isBranchEntry(entry)) {
        branches = entry.getName();
      }
    }
    if (trunk == null && branches == null && tags == null) {
      return null;
    }
    if (trunk == null) {
      trunk = TRUNK_NAME;
    }
    if (tags == null) {
      tags = TAGS_NAME;
    }
    if (branches == null) {
      branches = BRANCHES_NAME;
    }

    Branch trunkBranch = new Branch(trunk, "refs/remotes/svn/" + trunk);
    Branch branchesBranch = new Branch(branches + "/*", "refs/remotes/svn/branches/*");
    Branch tagsBranch = new Branch(tags + "/*", "refs/remote-tags/svn/tags/*");
    BranchSpec layout = new BranchSpec(trunkBranch, branchesBranch, tagsBranch);

    return new LayoutRef(url, layout, origin);
  }

  /**
   * A revision of -1 is replaced by the latest revision before listing; a file at the path raises
   * ServerSideFileException instead of returning an empty list.
   */
  @SneakyThrows
  private static List listDir(
      RefSpec refPath, String relativePath, long revision, RepositoryPool pool)
      throws SVNException {
    List dir = new ArrayList();
    SVNRepository repository = pool.getRepository(refPath, true);
    if (revision == -1) {
      revision = repository.getLatestRevision();
    }
    SVNDirEntry entry = repository.getDir(relativePath, revision, false, dir);
    if (entry.getKind() != SVNNodeKind.DIR) {
      throw new ServerSideFileException(refPath.getLocation());
    }
    return dir;
  }

  private static boolean isTrunkPath(RefSpec path) {
    return isTrunkName(SVNPathUtil.tail(path.getUrl().getPath()));
  }

  /**
   * Checks the last segment for branches or tags, case-insensitively; false when
   * SVNPathUtil.removeTail yields null.
   */
  private static boolean isBranchPath(RefSpec path) {
    String p = path.getUrl().getPath();
    if (SVNPathUtil.removeTail(p) == null) {
      return false;
    }
    String name = SVNPathUtil.tail(p);
    return isBranchesName(name) || isTagsName(name);
  }

  private static boolean isTrunkEntry(SVNDirEntry entry) {
    String name = entry.getName();
    return isDirEntry(entry) && isTrunkName(name);
  }

  private static boolean isBranchEntry(SVNDirEntry entry) {
    String name = entry.getName();
    return isDirEntry(entry) && isBranchesName(name);
  }

  private static boolean isTagEntry(SVNDirEntry entry) {
    String name = entry.getName();
    return isDirEntry(entry) && isTagsName(name);
  }

  private static boolean isDirEntry(SVNDirEntry entry) {
    return entry.getKind() == SVNNodeKind.DIR;
  }

  private static final String TRUNK_NAME = "trunk";
  private static final String BRANCHES_NAME = "branches";
  private static final String TAGS_NAME = "tags";
}
