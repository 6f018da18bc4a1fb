/*
 * Holds the settings of one svn-remote: its location name, a Scope that gives the current and old
 * SVN URLs, the branch layout (trunk, branches, tags, extra bindings and excluded branches), an
 * optional rewriteUUID and a strict flag. Instances come either from explicit values or from a
 * section of a GitConfigStore, keyed by the location name as subsection. writeConfig writes the
 * same keys back and unsets those whose value is absent, so a later read gives the same settings.
 * All fields are final.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteInfo {

  /**
   * Joins the additional-branches bindings into one config value, e.g. "a;b".
   */
  private static final char SEPARATOR = ';';

  private final Scope scope;
  private final BranchInfo branchInfo;

  private final Location location;
  private final String rewriteUuid;
  private final boolean strict;

  public static RemoteInfo create(@NotNull RepositoryLocation url, @NotNull Location location, @NotNull BranchInfo branchInfo, @Nullable RepositoryLocation rewriteUrl, @Nullable String rewriteUuid, boolean strict) {
    return new RemoteInfo(location, url, branchInfo, rewriteUrl, rewriteUuid, strict);
  }

  public static RemoteInfo create(@NotNull RepositoryLocation url, @NotNull Location location, @NotNull BranchInfo branchInfo, boolean strict) {
    return new RemoteInfo(location, url, branchInfo, null, null, strict);
  }

  public RemoteInfo(@NotNull GitSvnRepository gitSvnRepository, @NotNull Location location, @NotNull GitConfigStore store, String section) {
    // strict defaults to false.
    this(gitSvnRepository, location, store, section, false);
  }

  public RemoteInfo(@NotNull GitSvnRepository gitSvnRepository, @NotNull Location location, @NotNull GitConfigStore store, String section, boolean strict) {
    this.location = location;
    // The repository reads the scope from the store under the location's subsection.
    this.scope = loadScope(gitSvnRepository, store, section);

    // Optional key; readString returns null when it is absent.
    this.rewriteUuid = readString(store, section, "rewriteUUID", false);

    final BranchBinding trunkRef = readBinding(store, section, "fetch");
    final BranchBinding branchesRef = readBinding(store, section, "branches");
    final BranchBinding tagsRef = readBinding(store, section, "tags");
    final List<BranchBinding> extraRefs = readList(store, section, "additional-branches");
    // A multi-valued key; a null result becomes a null exclusion list for BranchInfo.
    final String[] excludedBranches = store.getStringList(section, location.toString(), "excludeBranches");
    this.branchInfo = new BranchInfo(trunkRef, branchesRef, tagsRef, extraRefs, excludedBranches == null ? null : Arrays.asList(excludedBranches));
    this.strict = strict;

    // The layout is checked before the constructor returns, so an inconsistent config fails here.
    branchInfo.validate();
  }

  public RemoteInfo(@NotNull Location location, @NotNull Scope scope, @NotNull BranchInfo branchInfo, @Nullable String rewriteUuid, boolean strict) {
    this.location = location;
    this.scope = scope;
    this.branchInfo = branchInfo;
    this.rewriteUuid = rewriteUuid;
    this.strict = strict;
  }

  public RemoteInfo(@NotNull Location location, @NotNull RepositoryLocation url, @NotNull BranchInfo branchInfo, @Nullable RepositoryLocation rewriteUrl, @Nullable String rewriteUuid, boolean strict) {
    // Wraps the URLs in an SvnUrlMapping scope, the only scope kind moveTo accepts.
    this(location, new SvnUrlMapping(url, rewriteUrl), branchInfo, rewriteUuid, strict);
  }

  @NotNull
  public Location getLocation() {
    return location;
  }

  @NotNull
  public RepositoryLocation getUrl() {
    return getScope().getTarget();
  }

  @Nullable
  public RepositoryLocation getOldUrl() {
    return getScope().getOldTarget();
  }

  @Nullable
  public String getRewriteUuid() {
    return rewriteUuid;
  }

  @NotNull
  public BranchInfo getBranchInfo() {
    return branchInfo;
  }

  @NotNull
  public RepositoryLocation getEffectiveUrl() {
    final RepositoryLocation configUrl = getOldUrl();
    // The old URL, when the scope has one, takes precedence over the current one.
    return configUrl != null ? configUrl : getUrl();
  }

  @NotNull
  public RepositoryLocation getBareUrl() {
    return getEffectiveUrl().withoutUser();
  }

  public boolean isStrict() {
    return strict;
  }

  public Scope getScope() {
    return scope;
  }

  public void writeConfig(@NotNull GitSvnRepository gitSvnRepository, @NotNull GitConfigStore store, @NotNull String section) {
    writeScope(gitSvnRepository, store, section);
    // Absent values are unset rather than left in place, so stale keys from an earlier write do
    // not survive.
    if (rewriteUuid != null) {
      putValue(store, section, "rewriteUUID", rewriteUuid);
    } else {
      removeValue(store, section, "rewriteUUID");
    }
    putBinding(store, section, "fetch", branchInfo.getTrunkRef());
    putBinding(store, section, "branches", branchInfo.getBranchesRef());
    putBinding(store, section, "tags", branchInfo.getTagsRef());
    putBindings(store, section, "additional-branches", branchInfo.getExtraRefs());
    // An empty exclusion list removes the key instead of writing an empty list.
    if (branchInfo.getExcludedBranches().size() > 0) {
      store.setStringList(section, location.toString(), "excludeBranches", branchInfo.getExcludedBranches());
    } else {
      store.unset(section, location.toString(), "excludeBranches");
    }
  }

  private void writeScope(@NotNull GitSvnRepository gitSvnRepository, @NotNull GitConfigStore store, @NotNull String section) {
    gitSvnRepository.storeScope(store, section, location.toString(), getScope());
  }

  private void putValue(GitConfigStore store, String section, String name, String value) {
    store.setString(section, location.toString(), name, value);
  }

  private void removeValue(GitConfigStore store, String section, String name) {
    store.unset(section, location.toString(), name);
  }

  private void putBinding(@NotNull GitConfigStore store, String section, @NotNull String name, @Nullable BranchBinding value) {
    if (value == null) {
      removeValue(store, section, name);
    } else {
      putValue(store, section, name, value.toString());
    }
  }

  private void putBindings(@NotNull GitConfigStore store, @NotNull String section, @NotNull String name, @Nullable Collection<BranchBinding> refIds) {
    // Null and empty collections return early, so the joined string below always ends in one
    // separator to drop.
    if (refIds == null || refIds.isEmpty()) {
      removeValue(store, section, name);
      return;
    }
    // Each binding is followed by the separator and the last one is cut off: bindings a and b give
    // "a;b".
    final StringBuilder builder = new StringBuilder();
    for (BranchBinding refId : refIds) {
      builder.append(refId.toString());
      builder.append(SEPARATOR);
    }
    final String buffer = builder.toString();
    putValue(store, section, name, buffer.substring(0, buffer.length() - 1));
  }

  @Nullable
  private BranchBinding readBinding(@NotNull GitConfigStore store, String section, @NotNull String name) {
    final String value = readString(store, section, name, false);
    // An empty value is treated the same as a missing one.
    if (value == null || value.length() == 0) {
      return null;
    }
    return BranchBinding.parse(value);
  }

  @Nullable
  private List<BranchBinding> readList(@NotNull GitConfigStore store, String section, @NotNull String name) {
    final String value = readString(store, section, name, false);
    if (value == null || value.length() == 0) {
      return null;
    }
    final List<BranchBinding> refIds = new ArrayList<BranchBinding>();
    // StringTokenizer skips empty tokens, so "a;;b" yields two bindings.
    final StringTokenizer tokenizer = new StringTokenizer(value, String.valueOf(SEPARATOR), false);
    while (tokenizer.hasMoreTokens()) {
      refIds.add(BranchBinding.parse(tokenizer.nextToken()));
    }
    return refIds;
  }

  @Nullable
  private String readString(@NotNull GitConfigStore store, String section, @NotNull String name, boolean required) {
    try {
      final String string = store.getString(section, location.toString(), name);
      // Every call here passes required false; with true, a missing key raises GitKitException2
      // naming the section and key.
      if (required && string == null) {
        throw new GitKitException2("Missing parameter of svn-remote " + section + ": " + name);
      }
      return string;
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  @NotNull
  private Scope loadScope(GitSvnRepository gitSvnRepository, @NotNull GitConfigStore store, @NotNull String section) {
    return gitSvnRepository.loadScope(store, section, location.toString());
  }

  public RemoteInfo moveTo(GitSvnRepository gitSvnRepository) {
    // Only SvnUrlMapping scopes are accepted, and the same instance is returned unchanged.
    if (!(getScope() instanceof SvnUrlMapping)) {
      throw new UnsupportedOperationException("Unable to move remote config to another repository: only detaul SVN URL providers are supported");
    }
    return this;
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }

  // The remote's parts under the other names their callers use. The strict flag is the hidden
  // flag RemoteConfig passes for hidden-remote sections.

  public boolean isHidden() {
    return isStrict();
  }

  public void save(@NotNull GitSvnRepository gitSvnRepository, @NotNull GitConfigStore store, @NotNull String section) {
    writeConfig(gitSvnRepository, store, section);
  }

  @NotNull
  public Location getName() {
    return getLocation();
  }

  @NotNull
  public Location getRemoteName() {
    return getLocation();
  }

  @NotNull
  public BranchInfo getLayout() {
    return getBranchInfo();
  }

  @NotNull
  public BranchInfo bindings() {
    return getBranchInfo();
  }

  @NotNull
  public BranchInfo getBranchMapping() {
    return getBranchInfo();
  }

  @NotNull
  public BranchInfo getMapping() {
    return getBranchInfo();
  }

  @Nullable
  public RepositoryLocation getOriginalUrl() {
    return getOldUrl();
  }

  @Nullable
  public RepositoryLocation getBackupUrl() {
    return getOldUrl();
  }

  @NotNull
  public BranchInfo getFetchSpec() {
    return getBranchInfo();
  }

  public boolean getOptions() {
    return isStrict();
  }
}
