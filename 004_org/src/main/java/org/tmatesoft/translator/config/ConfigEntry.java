package org.tmatesoft.translator.config;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key of one value in a {@link ConfigFile}: section, optional subsection and name. Entries are
 * values: the with/in/for methods return a new entry.
 */
public final class ConfigEntry {

    public static final ConfigEntry REGISTRATION_TIME = of(ConfigSection.ROOT, "registrationTime");
    public static final ConfigEntry LAST_SYNC_DATE = of(ConfigSection.ROOT, "lastSyncDate");
    public static final ConfigEntry RUN_OWNER_FILE = of(ConfigSection.ROOT, "ownerFile");

    /** Entries of one recorded sync error, in a subsection named by the error id. */
    public static final ConfigEntry ENTRY_INDEX = of(ConfigSection.UNKNOWN_SECTION, "index");
    public static final ConfigEntry ENTRY_FIRST = of(ConfigSection.UNKNOWN_SECTION, "command");
    public static final ConfigEntry ENTRY_SECOND = of(ConfigSection.UNKNOWN_SECTION, "reason");
    public static final ConfigEntry ENTRY_THIRD = of(ConfigSection.UNKNOWN_SECTION, "details");
    public static final ConfigEntry ENTRY_FOURTH = of(ConfigSection.UNKNOWN_SECTION, "message");
    public static final ConfigEntry ENTRY_DATE = of(ConfigSection.UNKNOWN_SECTION, "date");
    public static final ConfigEntry ENTRY_FILE = of(ConfigSection.UNKNOWN_SECTION, "file");

    /** The shared daemon's HTTP port and the path of its directory. */
    public static final ConfigEntry PORT = of(ConfigSection.of("http"), "port");
    public static final ConfigEntry SHARED_DAEMON_PATH = of(ConfigSection.DAEMON, "path");

    @NotNull
    private final ConfigSection section;
    @Nullable
    private final String subsection;
    @NotNull
    private final String name;

    private ConfigEntry(@NotNull ConfigSection section, @Nullable String subsection, @NotNull String name) {
        this.section = section;
        this.subsection = subsection;
        this.name = name;
    }

    @NotNull
    public static ConfigEntry of(@NotNull ConfigSection section, @NotNull String name) {
        return new ConfigEntry(section, null, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull ConfigSection section, @NotNull String name) {
        return of(section, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull ConfigSection section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(section, subsection, name);
    }

    @NotNull
    public static ConfigEntry create(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(ConfigSection.of(section), subsection, name);
    }

    @NotNull
    public static ConfigEntry createInSubsection(@NotNull ConfigSection section, @Nullable String subsection, @NotNull String name) {
        return new ConfigEntry(section, subsection, name);
    }

    @NotNull
    public ConfigSection getSection() {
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
        return new ConfigEntry(ConfigSection.of(sectionName), subsection, name);
    }

    @NotNull
    public ConfigEntry inSection(@NotNull ConfigSection newSection) {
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
