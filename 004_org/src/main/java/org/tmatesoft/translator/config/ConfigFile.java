package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A settings file in git-config format, read and written as a whole. Relative paths stored in it
 * resolve against its directory. Reads of a file that was not loaded see no values; load and save
 * fail with a TranslatorException.
 */
public class ConfigFile {

    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    @NotNull
    private final File file;
    @NotNull
    private final File directory;
    @NotNull
    private final FileBasedConfig config;

    protected ConfigFile(@NotNull File file, @Nullable File directory) {
        this.file = file;
        // A null directory means the file's own parent. Taking the absolute file first gives a
        // bare name such as "config" the working directory instead of a null parent.
        this.directory = directory != null ? directory : file.getAbsoluteFile().getParentFile();
        // FileBasedConfig holds nothing until load(). Values set before then live only in memory,
        // and save() writes just those.
        this.config = new FileBasedConfig(file, FS.DETECTED);
    }

    /**
     * Constructs the object without touching the disk; load() must follow before values are read.
     */
    @NotNull
    public static ConfigFile open(@NotNull File file, @Nullable File directory) {
        return new ConfigFile(file, directory);
    }

    /**
     * Same as open: nothing is read, and the file appears only on save().
     */
    @NotNull
    public static ConfigFile create(@NotNull File file, @Nullable File directory) {
        return new ConfigFile(file, directory);
    }

    /**
     * Opens the file and reads it at once.
     */
    @NotNull
    public static ConfigFile load(@NotNull File file, @Nullable File directory) {
        ConfigFile configFile = new ConfigFile(file, directory);
        configFile.load();
        return configFile;
    }

    @NotNull
    public static ConfigFile read(@NotNull File file, @Nullable File directory) {
        return load(file, directory);
    }

    @NotNull
    public File getFile() {
        return file;
    }

    @NotNull
    public File getDirectory() {
        return directory;
    }

    /**
     * A missing file reads as empty.
     */
    @SneakyThrows
    public void load() {
        try {
            config.load();
        } catch (IOException | ConfigInvalidException e) {
            // @SneakyThrows lets this checked TranslatorException leave without a throws clause.
            // Callers that need to react, like isWritable, catch it by type.
            throw TranslatorException.translate(e, "Failed to read configuration file '%s'", file);
        }
    }

    @SneakyThrows
    public void save() {
        try {
            // The parent directory is made before writing. A failed mkdirs is not checked here and
            // shows up as the IOException from save().
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            config.save();
        } catch (IOException e) {
            throw TranslatorException.translate(e, "Failed to write configuration file '%s'", file);
        }
    }

    /**
     * Replaces the whole contents with the given git-config text.
     */
    @SneakyThrows
    public void setContents(@NotNull String contents) {
        try {
            // Only memory changes; nothing reaches the file until save().
            config.fromText(contents);
        } catch (ConfigInvalidException e) {
            throw TranslatorException.translate(e, "Invalid contents for configuration file '%s'", file);
        }
    }

    @Nullable
    public String getString(@NotNull ConfigEntry entry) {
        return config.getString(section(entry), entry.getSubsection(), entry.getName());
    }

    public void setString(@NotNull ConfigEntry entry, @Nullable String value) {
        // Null removes the key rather than storing an empty value, so getString reads null again.
        if (value == null) {
            unset(entry);
        } else {
            config.setString(section(entry), entry.getSubsection(), entry.getName(), value);
        }
    }

    public boolean getBoolean(@NotNull ConfigEntry entry, boolean defaultValue) {
        return config.getBoolean(section(entry), entry.getSubsection(), entry.getName(), defaultValue);
    }

    public void setBoolean(@NotNull ConfigEntry entry, boolean value) {
        config.setBoolean(section(entry), entry.getSubsection(), entry.getName(), value);
    }

    public long getInteger(@NotNull ConfigEntry entry, long defaultValue) {
        // JGit accepts k, m and g suffixes, so "10k" reads as 10240. Unlike getLong below, a value
        // that is not a number is not caught, and its IllegalArgumentException reaches the caller.
        return config.getLong(section(entry), entry.getSubsection(), entry.getName(), defaultValue);
    }

    public void setInt(@NotNull ConfigEntry entry, int value) {
        config.setInt(section(entry), entry.getSubsection(), entry.getName(), value);
    }

    public void set(@NotNull ConfigEntry entry, long value) {
        config.setLong(section(entry), entry.getSubsection(), entry.getName(), value);
    }

    public void set(@NotNull ConfigEntry entry, int value) {
        config.setInt(section(entry), entry.getSubsection(), entry.getName(), value);
    }

    public void set(@NotNull ConfigEntry entry, @Nullable String value) {
        setString(entry, value);
    }

    /**
     * Dates are stored in {@link #DATE_PATTERN}; a value that does not parse reads as null.
     */
    @Nullable
    public Date getDate(@NotNull ConfigEntry entry) {
        String value = getString(entry);
        if (value == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made per call because the class is not thread-safe. The
            // pattern has no zone, so both parsing and formatting use the JVM's default time zone;
            // a value written under one zone reads as a different instant under another.
            return new SimpleDateFormat(DATE_PATTERN).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public void setDate(@NotNull ConfigEntry entry, @Nullable Date date) {
        setString(entry, date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date));
    }

    /**
     * A relative path resolves against the file's directory.
     */
    @Nullable
    public File getFile(@NotNull ConfigEntry entry) {
        String value = getString(entry);
        if (value == null) {
            return null;
        }
        File path = new File(value);
        // Directory /work/conf and value "logs/out.log" give /work/conf/logs/out.log. An absolute
        // value is returned as it is.
        return path.isAbsolute() ? path : new File(directory, value);
    }

    public void setFile(@NotNull ConfigEntry entry, @Nullable File value) {
        // Separators are stored as '/', which java.io.File also accepts on Windows. The path is
        // written as given and is not made relative to the directory.
        setString(entry, value == null ? null : value.getPath().replace(File.separatorChar, '/'));
    }

    @NotNull
    public List<String> getValues(@NotNull ConfigEntry entry) {
        // Arrays.asList is fixed-size; the copy lets addValue and removeValue change the list. An
        // absent key gives an empty list.
        return new ArrayList<String>(Arrays.asList(config.getStringList(section(entry), entry.getSubsection(), entry.getName())));
    }

    public void addValue(@NotNull ConfigEntry entry, @NotNull String value) {
        List<String> values = getValues(entry);
        values.add(value);
        // setStringList rewrites every value of the key. A value already present is added again,
        // not merged.
        config.setStringList(section(entry), entry.getSubsection(), entry.getName(), values);
    }

    /**
     * Removes every occurrence of the value; the key goes away with its last value.
     */
    public void removeValue(@NotNull ConfigEntry entry, @NotNull String value) {
        List<String> values = getValues(entry);
        // Matching is exact and case-sensitive.
        values.removeIf(value::equals);
        if (values.isEmpty()) {
            unset(entry);
        } else {
            config.setStringList(section(entry), entry.getSubsection(), entry.getName(), values);
        }
    }

    public void unset(@NotNull ConfigEntry entry) {
        config.unset(section(entry), entry.getSubsection(), entry.getName());
    }

    @NotNull
    public Set<String> getSectionNames() {
        // The set is copied so callers can change it without touching the configuration;
        // LinkedHashSet keeps JGit's order.
        return new LinkedHashSet<String>(config.getSections());
    }

    @NotNull
    public Set<String> getSubsections(@NotNull OptionValue section) {
        return new LinkedHashSet<String>(config.getSubsections(section.getName()));
    }

    @NotNull
    public Set<String> getSubsectionNames(@NotNull OptionValue section) {
        return getSubsections(section);
    }

    /**
     * The entries of the section, or of one of its subsections when subsection is not null.
     */
    @NotNull
    public List<ConfigEntry> getEntries(@NotNull OptionValue section, @Nullable String subsection) {
        List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
        // With a null subsection, only keys directly under "[name]" are listed, not those of its
        // subsections.
        for (String name : config.getNames(section.getName(), subsection)) {
            entries.add(ConfigEntry.create(section, subsection, name));
        }
        return entries;
    }

    public void removeSection(@NotNull OptionValue section, @Nullable String subsection) {
        config.unsetSection(section.getName(), subsection);
    }

    @NotNull
    private static String section(@NotNull ConfigEntry entry) {
        return entry.getSection().getName();
    }

    @Override
    public String toString() {
        return file.getPath();
    }

    @NotNull
    public File getConfigFile() {
        return getFile();
    }

    public void remove(@NotNull ConfigEntry entry) {
        unset(entry);
    }

    /**
     * All values of a multi-valued key, in file order; empty when the key is absent.
     */
    @NotNull
    public List<String> getList(@NotNull ConfigEntry entry) {
        return getValues(entry);
    }

    /**
     * The subsection names of the section, in file order.
     */
    @NotNull
    public List<String> getList(@NotNull OptionValue section) {
        return new ArrayList<String>(getSubsections(section));
    }

    /**
     * The value, else the default; when both are missing and the value is required, fails naming
     * the option and this file.
     */
    @Nullable
    public String getString(@NotNull ConfigEntry entry, @Nullable String defaultValue, boolean required) {
        String value = getString(entry);
        if (value != null) {
            return value;
        }
        // A non-null default wins before the required check, so required fails only when both
        // value and default are null.
        if (defaultValue != null) {
            return defaultValue;
        }
        if (required) {
            throw ContextException.create("Option '%s' is missing in '%s'.", entry, file);
        }
        return null;
    }

    /**
     * A value that is not a number reads as the default.
     */
    public int getInt(@NotNull ConfigEntry entry, int defaultValue) {
        try {
            return config.getInt(section(entry), entry.getSubsection(), entry.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * A value that is not a number reads as the default.
     */
    public long getLong(@NotNull ConfigEntry entry, long defaultValue) {
        try {
            return config.getLong(section(entry), entry.getSubsection(), entry.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public void setLong(@NotNull ConfigEntry entry, long value) {
        set(entry, value);
    }

    @Nullable
    public File getFileValue(@NotNull ConfigEntry entry) {
        return getFile(entry);
    }

    public void setFileValue(@NotNull ConfigEntry entry, @Nullable File value) {
        setFile(entry, value);
    }

    /**
     * Whether this file can be written: a fresh copy is loaded, a random test value is written and
     * removed again (with its section), each step saved; any failure gives false.
     */
    public boolean isWritable() {
        // A separate probe loaded from disk, so this object's unsaved changes are neither written
        // nor dropped by the test.
        ConfigFile probe = new ConfigFile(file, directory);
        ConfigEntry testEntry = ConfigEntry.of(OptionValue.BEHAVIOR, "readWrite");
        try {
            probe.load();
            probe.setString(testEntry, java.util.UUID.randomUUID().toString());
            probe.save();
            probe.unset(testEntry);
            // Removing the whole [test] section also drops any other keys stored under [test].
            probe.removeSection(testEntry.getSection(), null);
            probe.save();
        } catch (TranslatorException e) {
            return false;
        }
        return true;
    }
}
