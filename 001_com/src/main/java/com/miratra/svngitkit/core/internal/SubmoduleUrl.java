/*
 * Represents a submodule url either as an absolute RepositoryLocation or as a relative string in
 * one of the svn:externals forms: "^/" repository-relative, "//" scheme-relative, "/"
 * root-relative, or plain relative. The string constructor chooses between the two with
 * RepositoryLocation.isUrl. resolveUrl returns an absolute url unchanged and resolves a relative
 * one with SVNKit's SVNExternal, against the repository root and the owner's location taken from a
 * SubmoduleLayout. Equality and hashing compare the textual form.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.error.GitKitException2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SubmoduleUrl {

  private final String rawUrl; // relative only
  private final RepositoryLocation absoluteUrl; // absolute only

  /**
   * Returns a repository-relative "^/..." url when fetchUrl is given and PathUtils reports the two
   * locations as nested and yields a relative path; otherwise repositoryUrl is kept absolute.
   */
  public static SubmoduleUrl create(RepositoryLocation repositoryUrl, RepositoryLocation fetchUrl) {
    if (fetchUrl == null) {
      return new SubmoduleUrl(repositoryUrl);
    }
    if (!PathUtils.isWithinPath(fetchUrl, repositoryUrl)) {
      return new SubmoduleUrl(repositoryUrl);
    }
    String result = PathUtils.relativePath(fetchUrl, repositoryUrl);
    if (result == null) {
      return new SubmoduleUrl(repositoryUrl);
    }
    return new SubmoduleUrl("^/" + result);
  }

  public SubmoduleUrl(RepositoryLocation absoluteUrl) {
    this.rawUrl = null;
    this.absoluteUrl = absoluteUrl;
  }

  /**
   * Any string that RepositoryLocation.isUrl rejects is stored verbatim as relative, without its
   * prefix being checked.
   */
  public SubmoduleUrl(String urlOrRelative) {
    if (isAbsoluteUrl(urlOrRelative)) {
      this.absoluteUrl = RepositoryLocation.fromEncodedString(urlOrRelative);
      this.rawUrl = null;
    } else {
      this.rawUrl = urlOrRelative;
      this.absoluteUrl = null;
    }
  }

  @Override
  public String toString() {
    return rawUrl == null ? absoluteUrl.toString() : rawUrl;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SubmoduleUrl that = (SubmoduleUrl) o;
    return toString().equals(that.toString());
  }

  public boolean isAbsolute() {
    return absoluteUrl != null;
  }

  private boolean isPlainRelative() {
    return isRelative() && !isRepositoryRelative() && !isSchemeRelative() && !isRootRelative();
  }

  /**
   * For a relative url the prefix is split off before joining, so PathUtils.join sees only the
   * path part. For example, "^/lib" with "trunk" keeps "^/" and joins "lib" with "trunk".
   */
  public SubmoduleUrl appendPath(String relativeUrl) {
    if (isAbsolute()) {
      return new SubmoduleUrl(absoluteUrl.appendPathWithFlag(relativeUrl, false));
    } else {
      // NB: filter out known prefixes
      String commonPrefix = relativePrefix(rawUrl);
      String suffix = PathUtils.join(rawUrl.substring(commonPrefix.length()), relativeUrl);
      return new SubmoduleUrl(commonPrefix + suffix);
    }
  }

  public SubmoduleUrl appendPath(BranchBinding binding) {
    return appendPath(binding.getSvnPattern());
  }

  @NotNull
  public RepositoryLocation resolveUrl(
      @NotNull SubmoduleLayout layout, @Nullable String ownerPathToOverride) {
    RepositoryLocation result;
    if (isAbsolute()) {
      result = absoluteUrl;
    } else if (isRelative()) {
      result = resolveRelative(layout, ownerPathToOverride);
    } else {
      throw new IllegalStateException("submodule url can be either absolute or relative");
    }
    return result;
  }

  /**
   * @return relative url or null if not possible to calculate.
   */
  @Nullable
  public String relativeTo(@NotNull SubmoduleUrl parent) {
    // Urls of different kinds cannot be related, so null is returned. For nested urls of the same
    // kind, the path between them is returned; otherwise the result is null.
    if (isAbsolute() != parent.isAbsolute()) {
      return null;
    }
    String relative;
    if (isAbsolute()) {
      if (PathUtils.isWithinPath(absoluteUrl, parent.absoluteUrl)) {
        relative = PathUtils.relativePath(absoluteUrl, parent.absoluteUrl);
      } else {
        relative = null;
      }
    } else {
      if (SVNPathUtil.isAncestor(rawUrl, parent.rawUrl)) {
        relative = SVNPathUtil.getPathAsChild(rawUrl, parent.rawUrl);
      } else {
        relative = null;
      }
    }
    return relative;
  }

  @NotNull
  private RepositoryLocation resolveRelative(
      SubmoduleLayout layout, String ownerPathToOverride) {
    // Every relative form except scheme-relative needs the fetch url and an owner path, and the
    // scheme-relative and repository-relative forms also need the repository root url. Any missing
    // requirement throws before resolution starts.
    Log.require(isRelative());
    if (isRootRelative()) {
      requireRepositoryUrl(layout);
      requireOwner(ownerPathToOverride);
    } else if (isPlainRelative()) {
      // resolve ../ from the owner svn path
      requireRepositoryUrl(layout);
      requireOwner(ownerPathToOverride);
    } else if (isRepositoryRelative()) {
      requireRepositoryUrl(layout);
      requireOwner(ownerPathToOverride);
    }
    if (isSchemeRelative()) {
      requireRepositoryRoot(layout);
    } else if (isRepositoryRelative()) {
      // leading part in this case is just repository root
      requireRepositoryRoot(layout);
    }

    // Appending the owner path to the fetch url gives the location the url is relative to, and
    // SVNExternal resolves the relative forms against the root and that location.
    RepositoryLocation base = layout.getSvnUrl();
    RepositoryLocation contextualUrl = childUrl(ownerPathToOverride, layout.getFetchUrl());

    return resolveExternal(base, contextualUrl);
  }

  @NotNull
  private RepositoryLocation resolveExternal(
      @Nullable RepositoryLocation base, @Nullable RepositoryLocation child) {

    // The external's target path is empty and both revisions are HEAD, because only the url
    // resolution is used. Any SVNException becomes a PatternException carrying its message.
    SVNExternal external = new SVNExternal("", rawUrl, SVNRevision.HEAD, SVNRevision.HEAD, false, false, true);
    try {
      return RepositoryLocation.wrap(external.resolveURL(base == null ? null : base.getSvnUrl(), child == null ? null : child.getSvnUrl()));
    } catch (SVNException e) {
      return wrapResolveError(e);
    }
  }

  @Nullable
  private RepositoryLocation childUrl(String ownerPathToOverride, RepositoryLocation base) {
    // Returns null when either the fetch url or the owner is unknown; the require checks have
    // already ruled this out for every form except scheme-relative.
    if (base == null || ownerPathToOverride == null) {
      return null;
    }
    return base.appendPath(ownerPathToOverride);
  }

  private void requireOwner(String ownerPathToOverride) {
    if (ownerPathToOverride == null) {
      failNoOwner();
    }
  }

  private void requireRepositoryRoot(SubmoduleLayout layout) {
    if (layout.getSvnUrl() == null) {
      failNoRepositoryRoot(layout);
    }
  }

  private void requireRepositoryUrl(SubmoduleLayout layout) {
    if (layout.getFetchUrl() == null) {
      failNoRepositoryUrl();
    }
  }

  /**
   * The fail helpers declare a return type but always throw. failNoRepositoryRoot throws
   * GitKitException2 rather than PatternException and names the fetch url when it is known.
   */
  private RepositoryLocation wrapResolveError(Exception e) {
    throw sneakyThrow(new PatternException("Unable to translate relative url " + "\"" + rawUrl + "\"" + ": " + e.getMessage()));
  }

  private RepositoryLocation failNoOwner() {
    throw sneakyThrow(new PatternException("You should specify \"owner\" to use relative url " + rawUrl));
  }

  private RepositoryLocation failNoRepositoryUrl() {
    throw sneakyThrow(new PatternException("Unable to resolve " + rawUrl + " : can't suggest the repository url, check the configuration"));
  }

  private RepositoryLocation failNoRepositoryRoot(SubmoduleLayout layout) {
    throw sneakyThrow(new GitKitException2("Unable to resolve " + rawUrl + " : can't obtain the repository's root url, check the network connection" + (layout.getFetchUrl() != null ? " to " + layout.getFetchUrl() : "")));
  }

  private boolean isRootRelative() {
    return isRelative() && rawUrl.startsWith("/") && !rawUrl.startsWith("//");
  }

  private boolean isSchemeRelative() {
    return isRelative() && rawUrl.startsWith("//");
  }

  private boolean isRepositoryRelative() {
    return isRelative() && rawUrl.startsWith("^/");
  }

  private boolean isRelative() {
    return !isAbsolute();
  }

  @NotNull
  private static String relativePrefix(String urlOrPath) {
    if (urlOrPath.startsWith("^/")) {
      return "^/";
    }
    if (urlOrPath.startsWith("//")) {
      return "//";
    }
    if (urlOrPath.startsWith("/")) {
      return "/";
    }
    return "";
  }

  private static boolean isAbsoluteUrl(String urlOrRelative) {
    return RepositoryLocation.isUrl(urlOrRelative);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
