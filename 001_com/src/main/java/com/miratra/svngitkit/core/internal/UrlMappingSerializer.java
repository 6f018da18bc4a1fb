/*
 * Stores SvnUrlMapping scopes in a GitConfigStore entry chosen by scope and name, under the keys
 * "url" and "rewriteRoot". isChanged claims only SvnUrlMapping instances. readState returns null
 * when no url is stored. writeState writes the url and then writes or removes rewriteRoot, so an
 * old value does not outlive a mapping that has none.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

class UrlMappingSerializer implements ReferenceStateStore {
  @Override
  public boolean isChanged(@NotNull Scope tag) {
    return tag instanceof SvnUrlMapping;
  }

  @Nullable
  @Override
  public Scope readState(@NotNull GitSvnRepository repository, @NotNull GitConfigStore configStore, @NotNull String scope, @Nullable String name) {
    final String url = configStore.readString(scope, name, "url");
    if (url == null) {
      return null;
    }
    final String rewriteRoot = configStore.readString(scope, name, "rewriteRoot");
    final RepositoryLocation urlLocation = RepositoryLocation.fromEncodedString(url);
    // A missing rewriteRoot reads back as a null rewrite root, which matches the removal done in
    // writeState.
    final RepositoryLocation rewriteRootLocation = rewriteRoot == null ? null : RepositoryLocation.fromEncodedString(rewriteRoot);
    return new SvnUrlMapping(urlLocation, rewriteRootLocation);
  }

  @Override
  public void writeState(@NotNull GitSvnRepository repository, @NotNull GitConfigStore configStore, @NotNull String scope, @Nullable String name, @NotNull Scope tag) {
    // The location is written through toString and read back through
    // RepositoryLocation.fromEncodedString.
    configStore.writeString(scope, name, "url", tag.getTarget().toString());

    final RepositoryLocation oldTarget = tag.getOldTarget();
    if (oldTarget != null) {
      configStore.writeString(scope, name, "rewriteRoot", oldTarget.toString());
    } else {
      configStore.removeString(scope, name, "rewriteRoot");
    }
  }
}
