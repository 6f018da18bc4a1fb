package org.tmatesoft.translator.config;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key of one value in a {@link ConfigFile}: section, optional subsection and name. Entries are
 * values: the with/in/for methods return a new entry.
 */
public final class ConfigEntry {

    public static final ConfigEntry REGISTRATION_TIME = of(OptionValue.ROOT, "registrationTime");
    public static final ConfigEntry LAST_SYNC_DATE = of(OptionValue.ROOT, "lastSyncDate");
    public static final ConfigEntry RUN_OWNER_FILE = of(OptionValue.ROOT, "ownerFile");

    /** Entries of one recorded sync error, in a subsection named by the error id. */
    public static final ConfigEntry ENTRY_INDEX = of(OptionValue.UNKNOWN_SECTION, "index");
    public static final ConfigEntry ENTRY_FIRST = of(OptionValue.UNKNOWN_SECTION, "command");
    public static final ConfigEntry ENTRY_SECOND = of(OptionValue.UNKNOWN_SECTION, "reason");
    public static final ConfigEntry ENTRY_THIRD = of(OptionValue.UNKNOWN_SECTION, "details");
    public static final ConfigEntry ENTRY_FOURTH = of(OptionValue.UNKNOWN_SECTION, "message");
    public static final ConfigEntry ENTRY_DATE = of(OptionValue.UNKNOWN_SECTION, "date");
    public static final ConfigEntry ENTRY_FILE = of(OptionValue.UNKNOWN_SECTION, "file");

    /** The shared daemon's HTTP port and the path of its directory. */
    public static final ConfigEntry PORT = of(OptionValue.of("http"), "port");
    public static final ConfigEntry SHARED_DAEMON_PATH = of(OptionValue.DAEMON, "path");
    /** The git executable the translator runs ([core] gitPath). */
    public static final ConfigEntry GIT_COMMAND = of(OptionValue.of("core"), "gitPath");

    @NotNull
    private final OptionValue section;
    @Nullable
    private final String subsection;
    @NotNull
    private final String name;

    private ConfigEntry(@NotNull OptionValue section, @Nullable String subsection, @NotNull String name) {
        this.section = section;
        this.subsection = subsection;
        this.name = name;
    }

    @NotNull
    public static ConfigEntry of(@NotNull OptionValue section, @NotNull String name) {
        return new ConfigEntry(section, null, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull OptionValue section, @NotNull String name) {
        return of(section, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull OptionValue section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(section, subsection, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(OptionValue.of(section), subsection, name);
    }

    @NotNull
    public static ConfigEntry createInSubsection(@NotNull OptionValue section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(section, subsection, name);
    }

    @NotNull
    public OptionValue getSection() {
        return section;
    }

    @Nullable
    public String getSubsection() {
        return subsection;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ConfigEntry withSection(@NotNull String sectionName) {
        return new ConfigEntry(OptionValue.of(sectionName), subsection, name);
    }

    @NotNull
    public ConfigEntry inSection(@NotNull OptionValue newSection) {
        return new ConfigEntry(newSection, subsection, name);
    }

    @NotNull
    public ConfigEntry withSubsection(@Nullable String newSubsection) {
        return new ConfigEntry(section, newSubsection, name);
    }

    @NotNull
    public ConfigEntry forKey(@Nullable String newSubsection) {
        return withSubsection(newSubsection);
    }

    @NotNull
    public ConfigEntry forSubsection(@Nullable String newSubsection) {
        return withSubsection(newSubsection);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfigEntry)) {
            return false;
        }
        ConfigEntry that = (ConfigEntry) o;
        return section.equals(that.section) && Objects.equals(subsection, that.subsection) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(section, subsection, name);
    }

    @Override
    public String toString() {
        return section.getName() + (subsection != null ? "." + subsection : "") + "." + name;
    }
}
