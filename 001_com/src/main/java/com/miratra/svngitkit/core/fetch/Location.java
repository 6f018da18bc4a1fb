/*
 * Value object wrapping a name; equality and hashing use only the name, but instances of different
 * classes never compare equal. SVN is a shared instance named svn, and toString returns the name.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;

public class Location {
  public static final Location SVN = new Location("svn");

  private final String name;

  public Location(@NotNull String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final Location location = (Location) o;
    if (!name.equals(location.name)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
