package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * A section of a {@link ConfigFile}, named as in "[name]" or "[name "subsection"]".
 */
public final class ConfigSection {

    public static final ConfigSection ROOT = of("state");
    public static final ConfigSection MESSAGES = of("messages");
    public static final ConfigSection REGISTRATIONS = of("registrations");
    public static final ConfigSection GIT_TO_SVN_SECTION = of("gitToSvn");
    public static final ConfigSection UNKNOWN_SECTION = of("unknown");
    public static final ConfigSection DAEMON = of("daemon");
    public static final ConfigSection REPOSITORIES = of("repositories");

    @NotNull
    private final String name;

    private ConfigSection(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static ConfigSection of(@NotNull String name) {
        return new ConfigSection(name);
    }

    @NotNull
    public static ConfigSection create(@NotNull String name) {
        return of(name);
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The section name is its id in the message catalog, too.
     */
    @NotNull
    public String getId() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigSection && name.equals(((ConfigSection) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
