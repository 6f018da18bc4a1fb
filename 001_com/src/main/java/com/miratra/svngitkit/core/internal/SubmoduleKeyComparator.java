/*
 * Orders submodule config keys: nulls first, then known keys in SubmoduleConfig.KEYS order, then
 * unknown keys alphabetically.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SubmoduleKeyComparator implements Comparator {
  public int compareKeys(@Nullable String key1, @Nullable String key2) {
    // null's at start
    if (key1 == null) {
      return key2 == null ? 0 : -1;
    } else if (key2 == null) {
      return 1;
    }
    int index1 = orderIndex(key1);
    int index2 = orderIndex(key2);
    if (index1 == -1 && index2 == -1) {
      return key1.compareTo(key2);
    }
    if (index1 == -1) {
      return 1;
    }
    if (index2 == -1) {
      return -1;
    }
    // For example, "path" (index 0) sorts before "url" (index 2) because 0 - 2 = -2, and an
    // unknown key such as "zzz" sorts after every known key.
    return index1 - index2;
  }

  private int orderIndex(@NotNull String key) {
    for (int i = 0; i < SubmoduleConfig.KEYS.length; ++i) {
      if (SubmoduleConfig.KEYS[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int compare(@Nullable Object o1, @Nullable Object o2) {
    return compareKeys((String) o1, (String) o2);
  }
}
