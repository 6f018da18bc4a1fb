package org.tmatesoft.translator.chook;

import java.io.File;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.KeyTypeException;

/**
 * Identifies a repository either by local path (PathKey) or by ID (IdKey). The value is the key
 * string given at creation.
 */
public abstract class RepositoryKey {

  @NotNull
  private final String value;

  /**
   * Creates a key for a repository directory.
   *
   * @param path a file path of the local Git repository.
   * @return repository path key
   */
  @NotNull
  public static PathKey pathKey(@NotNull File path) {
    return pathKey(path, null);
  }

  /**
   * Creates a key for a repository directory.
   *
   * @param path a file path of the local Git repository.
   * @param key  the key value, or {@code null} to use the absolute path.
   * @return repository path key
   */
  @NotNull
  public static PathKey pathKey(@NotNull File path, @Nullable String key) {
    // A null key defaults to the absolute path, so a relative and an absolute form of the same
    // path from the current directory give the same value.
    if (key == null) {
      key = path.getAbsolutePath();
    }
    return new PathKey(path, key);
  }

  /**
   * Creates a key for a repository ID.
   *
   * @param path the repository ID.
   * @param key  the key value, or {@code null} to use the ID.
   * @return repository ID key
   */
  public static IdKey idKey(@NotNull String path, @Nullable String key) {
    if (key == null) {
      // A null key defaults to the ID itself.
      key = path;
    }
    return new IdKey(path, key);
  }

  RepositoryKey(@NotNull String value) {
    this.value = value;
  }

  @NotNull
  public String getValue() {
    return value;
  }

  @NotNull
  @SneakyThrows
  public PathKey asPath() {
    // Undeclared KeyTypeException is thrown through SneakyThrows here, while asId declares it.
    if (this instanceof PathKey) {
      return (PathKey) this;
    }
    throw new KeyTypeException(this, "Repository path expected for key '%s'", toString());
  }

  @NotNull
  public IdKey asId() throws KeyTypeException {
    if (this instanceof IdKey) {
      return (IdKey) this;
    }
    throw new KeyTypeException(this, "Repository ID expected for key '%s'", toString());
  }

  // The names under which the 006 callers (hook2.GitDirectory there) create a key and read its
  // path.

  @NotNull
  public static PathKey of(@NotNull File path) {
    return pathKey(path);
  }

  @NotNull
  public static PathKey forDirectory(@NotNull File path) {
    return pathKey(path);
  }

  @NotNull
  public static PathKey forRoot(@NotNull File path) {
    return pathKey(path);
  }

  /**
   * The key as shown in messages; a path key gives its path.
   */
  @NotNull
  public String getPath() {
    return getValue();
  }
}
