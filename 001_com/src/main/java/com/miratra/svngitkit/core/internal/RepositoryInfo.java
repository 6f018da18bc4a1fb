/*
 * Describes one SVN submodule entry with final fields: where it sits (owner and path), which URL,
 * binding and revision it points at, and its layout, location, name and strict flag. Entries are
 * built through ConfigBuilder or from an svn:externals definition, and toExternalString turns an
 * entry back into an externals line relative to its owner.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class RepositoryInfo {

  /**
   * Returned by getName when no name is set.
   */
  public final static String NO_NAME = "<no name>";

  private final long revision;
  private final String path;
  private final String owner;
  private final SubmoduleUrl url;
  private final BranchInfo branchInfo;
  private final BranchBinding binding;
  private final Location location;
  private final String name;

  private final boolean strict;

  public static RepositoryInfo create(@NotNull String owner, @NotNull SVNExternal external, boolean strict) {
    // The external's path is joined under owner and its revision number taken as it is; binding
    // and layout come from the initial layout.
    return new RepositoryInfo(
        owner, PathUtils.join(owner, external.getPath()),
        external.getRevision().getNumber(),
        new SubmoduleUrl(external.getUnresolvedUrl()),
        BranchInfo.initialLayout.getTrunkRef(),
        Location.SVN,
        BranchInfo.initialLayout,
        null,
        strict);
  }

  /**
   * Package-private, so outside code goes through create or ConfigBuilder, and ConfigBuilder
   * checks path and url first.
   */
  RepositoryInfo(String owner, String path, long revision, SubmoduleUrl url, BranchBinding binding, Location location, BranchInfo branchInfo, String name, boolean strict) {
    this.owner = owner;
    this.path = path;
    this.url = url;
    this.revision = revision;
    this.binding = binding;
    this.name = name;
    this.branchInfo = branchInfo;
    this.location = location;
    this.strict = strict;
  }

  public String getRelativePath() {
    return PathUtils.relativize(owner, path);
  }

  public SubmoduleUrl getFullUrl() {
    // Appends the binding's SVN pattern to the base URL; binding must be non-null here.
    return url.appendPath(binding.getSvnPattern());
  }

  public long getRevision() {
    return revision;
  }

  public String getPath() {
    return path;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name == null ? NO_NAME : name;
  }

  public BranchInfo getBranchInfo() {
    return branchInfo;
  }

  public BranchBinding getBinding() {
    return binding;
  }

  public SubmoduleUrl getUrl() {
    return url;
  }

  public Location getLocation() {
    return location;
  }

  public boolean isStrict() {
    return strict;
  }

  public String resolveOwner() {
    Log.requireNonNull(path);
    // Without an owner, the parent of path stands in for it.
    return owner == null ? PathUtils.getParent(path) : owner;
  }

  public String toExternalString() {
    // Only the operative revision is marked explicit, so the line carries the stored revision but
    // not the BASE peg.
    return new SVNExternal(getRelativePath(), getFullUrl().toString(), SVNRevision.BASE, SVNRevision.create(revision), true, false, true).toString();
  }
}
