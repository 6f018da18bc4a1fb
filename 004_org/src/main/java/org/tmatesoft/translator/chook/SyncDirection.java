/*
 * Sync directions with stable hyphenated names, looked up by fromName.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum SyncDirection {
    SVN_TO_GIT("svn-to-git"),
    GIT_TO_SVN("git-to-svn"),
    UNKNOWN("unknown");

    private final String name;

    @Nullable
    public static SyncDirection fromName(@Nullable String name) {
        // Matching is exact and case-sensitive: "git-to-svn" yields GIT_TO_SVN, while
        // "Git-To-Svn", null or an unknown name yields null.
        for (SyncDirection direction : values()) {
            if (direction.getName().equals(name)) {
                return direction;
            }
        }
        return null;
    }

    SyncDirection(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
