package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * A section of a {@link ConfigFile}, named as in "[name]" or "[name "subsection"]".
 */
public final class OptionValue {

    public static final OptionValue ROOT = of("state");
    public static final OptionValue MESSAGES = of("messages");
    public static final OptionValue REGISTRATIONS = of("registrations");
    public static final OptionValue GIT_TO_SVN_SECTION = of("gitToSvn");
    public static final OptionValue UNKNOWN_SECTION = of("unknown");
    public static final OptionValue DAEMON = of("daemon");
    public static final OptionValue REPOSITORIES = of("repositories");

    @NotNull
    private final String name;

    private OptionValue(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static OptionValue of(@NotNull String name) {
        return new OptionValue(name);
    }

    @NotNull
    public static OptionValue create(@NotNull String name) {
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
        return o instanceof OptionValue && name.equals(((OptionValue) o).name);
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
