package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Configuration of one svn remote of a GitContext: its name, where its URL comes from, its branch
 * layout, an optional UUID to report instead of the server's, and whether it is a hidden remote.
 * It is read from and written to a git config section, under the subsection named by the remote.
 */
public class RepositoryConfig {

  private static final char SEPARATOR = ';';

  private final NamePrefix name;
  private final RemoteRefs location;
  private final BranchSpec branches;
  private final String rewriteUuid;
  private final boolean hidden;

  public RepositoryConfig(GitContext context, NamePrefix name, GitConfigStore store, String section) {
    this(context, name, store, section, false);
  }

  public RepositoryConfig(GitContext context, NamePrefix name, GitConfigStore store, String section, boolean hidden) {
    this.name = name;
    this.location = context.loadSvnUrl(store, section, name.toString());
    this.rewriteUuid = readString(store, section, "rewriteUUID");
    final Branch trunk = readBinding(store, section, "fetch");
    final Branch branchesBinding = readBinding(store, section, "branches");
    final Branch tags = readBinding(store, section, "tags");
    final List extra = readList(store, section, "additional-branches");
    final String[] excluded = store.getStringList(section, name.toString(), "excludeBranches");
    this.branches = new BranchSpec(trunk, branchesBinding, tags, extra, excluded == null ? null : Arrays.asList(excluded));
    this.hidden = hidden;
    branches.validate();
  }

  public RepositoryConfig(NamePrefix name, RemoteRefs location, BranchSpec branches, String rewriteUuid, boolean hidden) {
    this.name = name;
    this.location = location;
    this.branches = branches;
    this.rewriteUuid = rewriteUuid;
    this.hidden = hidden;
  }

  public RepositoryConfig(NamePrefix name, RefSpec url, BranchSpec branches, RefSpec rewriteRoot, String rewriteUuid, boolean hidden) {
    this(name, new BasicRemoteLocation(url, rewriteRoot), branches, rewriteUuid, hidden);
  }

  public NamePrefix getName() {
    return name;
  }

  public NamePrefix getNamePrefix() {
    return name;
  }

  public NamePrefix getRemoteName() {
    return name;
  }

  public NamePrefix getPrefix() {
    return name;
  }

  public RefSpec getUrl() {
    return location.getUrl();
  }

  public RefSpec getPath() {
    return getUrl();
  }

  /**
   * The repository root the URL was written against, when the remote was relocated; else null.
   */
  public RefSpec getRootUrl() {
    return location.getRewriteRoot();
  }

  public RefSpec getParentUrl() {
    return getRootUrl();
  }

  /**
   * The root URL when there is one, else the URL; without user info.
   */
  public RefSpec getEffectiveUrl() {
    final RefSpec rootUrl = getRootUrl();
    return (rootUrl != null ? rootUrl : getUrl()).withoutUserInfo();
  }

  public String getOptions() {
    return rewriteUuid;
  }

  public String getRewriteUuid() {
    return rewriteUuid;
  }

  public boolean getLayout() {
    return hidden;
  }

  public boolean isHidden() {
    return hidden;
  }

  public BranchSpec getBranchSpec() {
    return branches;
  }

  public BranchSpec getBranches() {
    return branches;
  }

  public BranchSpec getBindings() {
    return branches;
  }

  public RemoteRefs getRemoteLocation() {
    return location;
  }

  /**
   * Every key is written or removed, so values no longer held here do not survive in the store.
   */
  public void save(GitContext context, GitConfigStore store, String section) {
    context.saveSvnUrl(store, section, name.toString(), location);
    if (rewriteUuid != null) {
      store.setString(section, name.toString(), "rewriteUUID", rewriteUuid);
    } else {
      store.unset(section, name.toString(), "rewriteUUID");
    }
    putBinding(store, section, "fetch", branches.getTrunk());
    putBinding(store, section, "branches", branches.getBranches());
    putBinding(store, section, "tags", branches.getTags());
    putBindings(store, section, "additional-branches", branches.getExtra());
    if (branches.getExcluded().size() > 0) {
      store.setStringList(section, name.toString(), "excludeBranches", branches.getExcluded());
    } else {
      store.unset(section, name.toString(), "excludeBranches");
    }
  }

  /**
   * Only remotes whose URL is given directly (BasicRemoteLocation) can move to another repository.
   */
  public RepositoryConfig moveTo(GitContext context) {
    if (!(location instanceof BasicRemoteLocation)) {
      throw new UnsupportedOperationException("Unable to move remote config to another repository: only detaul SVN URL providers are supported");
    }
    return this;
  }

  @Override
  public String toString() {
    return name + " " + location.getUrl();
  }

  private void putBinding(GitConfigStore store, String section, String key, Branch value) {
    if (value == null) {
      store.unset(section, name.toString(), key);
    } else {
      store.setString(section, name.toString(), key, value.toString());
    }
  }

  /**
   * Bindings a, b and c are stored as "a;b;c"; none removes the key.
   */
  private void putBindings(GitConfigStore store, String section, String key, Collection values) {
    if (values == null || values.isEmpty()) {
      store.unset(section, name.toString(), key);
      return;
    }
    final StringBuilder builder = new StringBuilder();
    for (Object value : values) {
      if (builder.length() > 0) {
        builder.append(SEPARATOR);
      }
      builder.append(value);
    }
    store.setString(section, name.toString(), key, builder.toString());
  }

  private Branch readBinding(GitConfigStore store, String section, String key) {
    final String value = readString(store, section, key);
    if (value == null || value.length() == 0) {
      return null;
    }
    return Branch.parse(value);
  }

  private List readList(GitConfigStore store, String section, String key) {
    final String value = readString(store, section, key);
    if (value == null || value.length() == 0) {
      return null;
    }
    final List bindings = new ArrayList();
    final StringTokenizer tokenizer = new StringTokenizer(value, String.valueOf(SEPARATOR), false);
    while (tokenizer.hasMoreTokens()) {
      bindings.add(Branch.parse(tokenizer.nextToken()));
    }
    return bindings;
  }

  private String readString(GitConfigStore store, String section, String key) {
    return store.getString(section, name.toString(), key);
  }
}
