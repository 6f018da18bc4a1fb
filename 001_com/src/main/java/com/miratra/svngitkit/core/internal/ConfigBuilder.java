/*
 * Collects the settings of one SVN submodule entry through chained setters and turns them into a
 * RepositoryInfo whose fields are all final. A builder starts either from defaults (create) or
 * from an existing entry (from), so a caller can change a few fields and rebuild. build requires
 * path and url, then checks that path lies under owner and is not empty before constructing the
 * result.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;

import org.jetbrains.annotations.NotNull;

public class ConfigBuilder {

  private long revision;
  private String path;
  private String owner;
  private SubmoduleUrl url;
  private BranchInfo branchInfo;
  private BranchBinding binding;
  private Location location;
  private String name;

  private boolean strict;

  public static ConfigBuilder create() {
    // Defaults are no owner or path, revision -1, the initial layout and its trunk binding,
    // Location.SVN, no name and non-strict; path and url must still be set before build succeeds.
    return new ConfigBuilder(null, null, -1, null, BranchInfo.initialLayout.getTrunkRef(), Location.SVN, BranchInfo.initialLayout, null, false);
  }

  public static ConfigBuilder from(@NotNull RepositoryInfo repositoryInfo) {
    // Copies each field through the entry's getters; getName returns the NO_NAME placeholder when
    // the name is null, so an unnamed entry comes back carrying that placeholder as its name.
    return new ConfigBuilder(repositoryInfo.getOwner(), repositoryInfo.getPath(), repositoryInfo.getRevision(), repositoryInfo.getUrl(), repositoryInfo.getBinding(), repositoryInfo.getLocation(), repositoryInfo.getBranchInfo(), repositoryInfo.getName(), repositoryInfo.isStrict());
  }

  private ConfigBuilder(String owner, String path, long revision, SubmoduleUrl url, BranchBinding binding, Location location, BranchInfo branchInfo, String name, boolean strict) {
    this.owner = owner;
    this.path = path;
    this.revision = revision;
    this.url = url;
    this.binding = binding;
    this.location = location;
    this.branchInfo = branchInfo;
    this.name = name;
    this.strict = strict;
  }

  public ConfigBuilder setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public ConfigBuilder setPath(String path) {
    this.path = path;
    return this;
  }

  public ConfigBuilder setUrl(SubmoduleUrl url) {
    this.url = url;
    return this;
  }

  public ConfigBuilder setRevision(long revision) {
    this.revision = revision;
    return this;
  }

  public ConfigBuilder setBranchInfo(BranchInfo branchInfo) {
    this.branchInfo = branchInfo;
    return this;
  }

  public ConfigBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public ConfigBuilder setBinding(BranchBinding binding) {
    this.binding = binding;
    return this;
  }

  public ConfigBuilder setLocation(Location location) {
    this.location = location;
    return this;
  }

  public ConfigBuilder setStrict(boolean strict) {
    this.strict = strict;
    return this;
  }

  public RepositoryInfo build() {
    // path and url are checked first because validate dereferences path; owner, binding, location,
    // branchInfo and name may still be null here.
    Log.requireNonNull(path);
    Log.requireNonNull(url);
    validate();
    return new RepositoryInfo(owner, path, revision, url, binding, location, branchInfo, name, strict);
  }

  private void validate() {
    try {
      // A null owner skips the ancestry check; otherwise path must pass PathUtils.isAncestorPath
      // against owner.
      if (owner != null) {
        if (!PathUtils.isAncestorPath(path, owner, true)) {
          throw new GitKitException2("\"Path\" " + path + " is not subpath of \"owner\"" + owner + " config file format");
        }
      }

      // Runs after the owner check, so an empty path with a non-null owner may be rejected by that
      // check first.
      if (path.length() == 0) {
        throw new GitKitException2("\"Path\" " + path + " cannot be the root path because the repository cannot be its own svn submodule");
      }
    } catch (Throwable th) {
      // Passes the GitKitException2 raised above through unchanged, without a throws clause on
      // validate.
      throw rethrow(th);
    }
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    // The cast is erased at runtime, so th is thrown as it is; the RuntimeException return type
    // only lets callers write throw rethrow(th).
    throw (T) th;
  }
}
