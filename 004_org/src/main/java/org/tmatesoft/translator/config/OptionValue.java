package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * A section of a {@link ConfigFile}, named as in "[name]" or "[name "subsection"]".
 */
public final class OptionValue {

    /**
     * Constant names do not always match section names: ROOT is [state], while STATE further down
     * and REPOSITORIES are both [repository].
     */
    public static final OptionValue ROOT = of("state");
    public static final OptionValue MESSAGES = of("messages");
    public static final OptionValue REGISTRATIONS = of("registrations");
    public static final OptionValue GIT_TO_SVN_SECTION = of("gitToSvn");
    public static final OptionValue UNKNOWN_SECTION = of("unknown");
    public static final OptionValue DAEMON = of("daemon");
    public static final OptionValue REPOSITORIES = of("repository");

    @NotNull
    private final String name;

    private OptionValue(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static OptionValue of(@NotNull String name) {
        // Each call builds a new instance, so compare with equals, never with ==.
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
        // Equality is by exact name and is case-sensitive.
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

    // The sections of the repository configuration file as the 006 OptionName constants name them
    // (the same file as the 002 Setting/SettingGroup keys: core, svn, git, translate, daemon, ...).

    public static final OptionValue GENERAL = of("core");
    /**
     * SERVER is [http], from which ConfigSettings reads host and path.
     */
    public static final OptionValue SERVER = of("http");
    public static final OptionValue HOOK = of("gitlab");
    public static final OptionValue SVN = of("svn");
    public static final OptionValue GIT = of("git");
    public static final OptionValue TRANSLATION = of("translate");
    public static final OptionValue LAUNCHER = of("hooks");
    public static final OptionValue HOOK_SCRIPTS = of("layoutUpdate");
    /**
     * [test] is where ConfigFile.isWritable writes and then removes its probe value.
     */
    public static final OptionValue BEHAVIOR = of("test");
    public static final OptionValue LICENSE = of("license");
    public static final OptionValue TELEMETRY = of("registry");
    public static final OptionValue STATE = of("repository");
    public static final OptionValue RUN = of("report");
    public static final OptionValue COMMITTER = of("committer");
    public static final OptionValue FALLBACK_COMMITTER = of("fallbackCommitter");
    /**
     * These aliases are declared after DAEMON and SVN. Static fields initialise in text order, so
     * moving them above would leave them null.
     */
    public static final OptionValue DAEMON_SECTION = DAEMON;
    public static final OptionValue DEFAULT_VALUE = SVN;

    /**
     * The section of that name; sections are equal by name, so this equals a constant above.
     */
    @NotNull
    public static OptionValue forName(@NotNull String name) {
        return of(name);
    }

    /**
     * The licence sections of a registration info file: their subsections are the ids of the
     * licences registered for the repository (RepositorySettings).
     */
    public static final OptionValue UUIDS = LICENSE;
}
