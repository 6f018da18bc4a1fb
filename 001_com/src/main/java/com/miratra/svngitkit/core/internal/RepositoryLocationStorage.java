/*
 * Persists RepositoryLocation scopes in Git configuration as a repository key and an optional
 * translation-root key under the given variable and value. isChanged claims only
 * RepositoryLocation instances and writeState casts to that type, so writeState must only receive
 * scopes that isChanged accepted. readState returns null when no repository key is set.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RepositoryLocationStorage implements ReferenceStateStore {

  @Override
  public boolean isChanged(@NotNull Scope state) {
    return state instanceof RepositoryLocation;
  }

  @Override
  @Nullable
  public Scope readState(@NotNull GitSvnRepository repository, @NotNull GitConfigStore configAdapter, @NotNull String variable, @Nullable String value) {
    String repositoryLocation = configAdapter.getString(variable, value, "repository");

    if (repositoryLocation == null) {
      return null;
    }

    String translationRoot = configAdapter.getString(variable, value, "translation-root");

    return RepositoryLocation.create(repository.getLayout().getRootDirectory(), repositoryLocation, translationRoot);
  }

  @Override
  public void writeState(@NotNull GitSvnRepository repository, @NotNull GitConfigStore configAdapter, @NotNull String variable, @Nullable String value, @NotNull Scope data) {
    RepositoryLocation translatableRoot = (RepositoryLocation) data;

    configAdapter.setString(
        variable,
        value,
        "repository",
        translatableRoot.getRepositoryPath());

    String translationRootPath = translatableRoot.getTranslationRootPath();
    if (translationRootPath != null) {
      configAdapter.setString(
          variable,
          value,
          "translation-root",
          translationRootPath);
    } else {
      // A null translation root is unset rather than left behind, so a later read does not pick up
      // an old value.
      configAdapter.unset(variable, value, "translation-root");
    }
  }
}
