package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;

/**
 * One field of a path mapping the map command prints; the key names the field in JSON output
 * (the same keys as the daemon's map endpoint).
 */
public enum MapField {
    /**
     * These keys appear as they stand in JSON output, so renaming one changes the output format.
     */
    GIT_REPOSITORY_PATH("gitRepositoryPath"),
    GIT_REF("gitRef"),
    GIT_PATH("gitPath"),
    SVN_LOCATION_URL("svnLocationUrl"),
    SVN_URL("svnUrl"),
    SVN_PATH("svnPath");

    @NotNull
    private final String key;

    MapField(@NotNull String key) {
        this.key = key;
    }

    @NotNull
    public String getKey() {
        return key;
    }
}
