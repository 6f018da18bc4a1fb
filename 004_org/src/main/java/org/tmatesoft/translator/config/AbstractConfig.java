/*
 * Gives typed read and write access to named options of one configuration, backed by a ConfigFile
 * and a ConfigLocator that may be null. Every getter and setter goes through getGitConfig, so all
 * reads and writes act on the one ConfigFile passed to the constructor, and save, discard and
 * flush are handed straight to it. The protected setters for strings, files and config values turn
 * a null argument into unset. setMode, setSyncDirection and setTimeout map AUTO, null and -1 to
 * unset in the same way. Subclasses supply getValues and resolve, which getFirst combines.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.config.ConfigValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.SyncDirection;

public abstract class AbstractConfig {

    protected static final boolean ENABLED = true;

    /**
     * Picks the preferred section if the configuration has entries in it, the fallback section otherwise.
     */
    @NotNull
    public static OptionValue sectionOf(@NotNull ConfigFile gitConfig) {
        // Only the preferred section is inspected: if it lists no entries, FALLBACK is returned
        // even when the fallback section is empty as well.
        return gitConfig.listSection(OptionValue.PREFERRED).size() > 0 ? OptionValue.PREFERRED : OptionValue.FALLBACK;
    }

    /**
     * The single ConfigFile that every accessor below reads and writes; it is held by reference,
     * so callers of getGitConfig see and make the same changes.
     */
    private final ConfigFile config;

    /**
     * Stored as given and only handed out by getRepository; nothing in this class dereferences it.
     */
    private final ConfigLocator locator;

    /**
     * No argument is checked here; a null config only fails at the first accessor that calls
     * getGitConfig.
     */
    protected AbstractConfig(ConfigLocator locator, ConfigFile config) {
        this.config = config;
        this.locator = locator;
    }

    /**
     * @return repository the configuration belongs to, may be {@code null}
     */
    @Nullable
    public ConfigLocator getRepository() {
        return locator;
    }

    @NotNull
    public ConfigFile getGitConfig() {
        return config;
    }

    /**
     * Returns all configuration values.
     *
     * @return configuration values acceptable for the type of configuration
     */
    @NotNull
    public abstract List<String> getValues();

    /**
     * Resolves information about {@code value}.
     *
     * @param value value to resolve information about
     * @return {@link ValueInfo} with information about {@code value}
     */
    @NotNull
    public abstract ValueInfo resolve(@NotNull String value);

    /**
     * @return entries of the defaults section
     */
    @Nullable
    public List<String> getDefaultList() {
        // Returns whatever the ConfigFile lists for the DEFAULTS section, through the same
        // listEntries helper that subclasses can use for other sections.
        return listEntries(OptionValue.DEFAULTS);
    }

    /**
     * Creates a reference to the given value in the defaults section.
     *
     * @param value value to refer to
     * @return an {@link EntryReference} instance
     */
    @Nullable
    public EntryReference resolveRef(String value) {
        // Builds the reference directly, passing null as its second argument, without checking
        // that the value occurs in the defaults section.
        return new EntryReference(getGitConfig(), null, OptionValue.DEFAULTS, value);
    }

    /**
     * Resolves first value of configuration.
     *
     * @return {@link ValueInfo} for the first configuration value, {@code null} if there are none
     */
    public ValueInfo getFirst() {
        List<String> all = getValues();
        // Both a null and an empty list give null without calling resolve; otherwise only the
        // first value is resolved, so ["a", "b"] yields resolve("a").
        return (all == null || all.isEmpty()) ? null : resolve(all.get(0));
    }

    /**
     * @return the strict option, {@code false} by default
     */
    public boolean isStrict() {
        // An unset entry reads as false; setStrict writes the entry back.
        return getBoolean(ConfigEntry.STRICT, false);
    }

    /**
     * @return the validation option, {@code true} by default
     */
    public boolean isValidationEnabled() {
        // An unset entry reads as true; setValidationEnabled writes the entry back.
        return getBoolean(ConfigEntry.VALIDATION, true);
    }

    /**
     * Returns value of root directory path.
     *
     * @return current translation configuration root directory path
     */
    @NotNull
    public File getRootDir() {
        // The root directory comes from the ConfigFile itself, not from a configuration entry.
        return getGitConfig().getRootDirectory();
    }

    /**
     * Returns value of log directory path.
     *
     * @return current log directory path
     */
    @NotNull
    public File getLogDir() {
        // Delegates to the three-argument resolveFile with a relative default sub-path and
        // acceptEmpty set to true; getErrorDir uses the same call for its own entry.
        return resolveFile(ConfigEntry.LOGS_DIRECTORY, "subgit/logs", true);
    }

    /**
     * Gets the logging level.
     * @return {@code FINEST} or {@code FINER} if the configured level names one of them (ignoring case), {@code INFO} otherwise.
     */
    @NotNull
    public Level getLogLevel() {
        // The default is null, and equalsIgnoreCase(null) is false, so an unset level falls
        // through to INFO; "finer" gives FINER, while any other name such as "FINE" also gives
        // INFO.
        String level = getString(ConfigEntry.LOG_LEVEL, (String) null);
        if (Level.FINEST.getName().equalsIgnoreCase(level)) {
            return Level.FINEST;
        }
        if (Level.FINER.getName().equalsIgnoreCase(level)) {
            return Level.FINER;
        }
        return Level.INFO;
    }

    /**
     * Returns value of error directory path.
     *
     * @return currently used error directory path
     */
    @NotNull
    public File getErrorDir() {
        return resolveFile(ConfigEntry.ERROR_DIRECTORY, "subgit/error", true);
    }

    @NotNull
    public List<String> getConfigList() {
        return getGitConfig().getStrings(ConfigEntry.CONFIG_LIST);
    }

    /**
     * Returns synchronization mode.
     *
     * @return the configured mode, {@link SyncMode#AUTO} if none is set,
     *         or {@code null} if the configured value matches no mode.
     */
    @Nullable
    public SyncMode getMode() {
        String mode = getString(ConfigEntry.MODE);
        // An absent entry means AUTO, which is why setMode removes the entry instead of storing
        // AUTO.
        if (mode == null) {
            return SyncMode.AUTO;
        }

        for (SyncMode otherMode : SyncMode.values()) {
            // Both sides are lowercased, so a stored name matches its mode regardless of case; a
            // string that matches no mode leads to the null return below, which callers must tell
            // apart from an unset entry.
            if (otherMode.getName().toLowerCase().equals(mode.toLowerCase())) {
                return otherMode;
            }
        }
        return null;
    }

    /**
     * Sets the sync mode.
     *
     * @param mode sync mode
     */
    public void setMode(@Nullable SyncMode mode) {
        // Null and AUTO both remove the entry, so getMode reads either back as AUTO; any other
        // mode is stored by its name, the form getMode compares against.
        if (mode == null || mode == SyncMode.AUTO) {
            unset(ConfigEntry.MODE);
        } else {
            setString(ConfigEntry.MODE, mode.getName());
        }
    }

    public boolean hasIncludes() {
        // Tests the raw string for presence, while getIncludes reads the same entry as a list.
        return getGitConfig().getString(ConfigEntry.INCLUDES) != null;
    }

    @NotNull
    public List<String> getIncludes() {
        return getGitConfig().getStringList(ConfigEntry.INCLUDES);
    }

    @Nullable
    public SyncDirection getSyncDirection() {
        // The raw string, null when the entry is unset, is passed to SyncDirection.fromName.
        return SyncDirection.fromName(getString(ConfigEntry.DIRECTION));
    }

    public boolean isEnabled() {
        // Enabled unless the entry is explicitly set otherwise.
        return getBoolean(ConfigEntry.ENABLED, true);
    }

    public void setEnabled(boolean val) {
        setBoolean(ConfigEntry.ENABLED, val);
    }

    public void setSyncDirection(SyncDirection direction) {
        // Null removes the entry; otherwise the direction's name is stored, the form
        // getSyncDirection parses back.
        if (direction == null) {
            unset(ConfigEntry.DIRECTION);
        } else {
            setString(ConfigEntry.DIRECTION, direction.getName());
        }
    }

    public void setIncludes(String includes) {
        // Writes straight to the ConfigFile, so unlike setString this does not turn null into
        // unset.
        getGitConfig().setString(ConfigEntry.INCLUDES, includes);
    }

    public boolean isForce() {
        return getBoolean(ConfigEntry.FORCE, false);
    }

    public void setForce(boolean val) {
        setBoolean(ConfigEntry.FORCE, val);
    }

    public String getLocation() {
        return getGitConfig().getString(ConfigEntry.LOCATION);
    }

    public void setLocation(String location) {
        getGitConfig().setString(ConfigEntry.LOCATION, location);
    }

    public int getLimit() {
        // Reads -1 when unset; setLimit stores any value, including -1, without unsetting.
        return getGitConfig().getInt(ConfigEntry.LIMIT, -1);
    }

    public void setLimit(int limit) {
        getGitConfig().setInt(ConfigEntry.LIMIT, limit);
    }

    public String getOwner() {
        return getGitConfig().getString(ConfigEntry.OWNER);
    }

    public String getGroup() {
        return getGitConfig().getString(ConfigEntry.GROUP);
    }

    public boolean isPermissionsEnabled() {
        // Read directly from the ConfigFile with true as the default.
        return getGitConfig().getBoolean(ConfigEntry.PERMISSIONS, true);
    }

    @NotNull
    public File getConfigFile() {
        return getGitConfig().getConfigFile();
    }

    public void save() {
        // save, discard and flush act on the shared ConfigFile, so they cover every change made
        // through any accessor of this object.
        getGitConfig().save();
    }

    public void discard() {
        getGitConfig().discard();
    }

    public void flush() {
        getGitConfig().flush();
    }

    protected void unset(ConfigEntry entry) {
        getGitConfig().unset(entry);
    }

    protected List<String> listEntries(OptionValue section) {
        return getGitConfig().listSection(section);
    }

    /**
     * Stores the value through ConfigFile.setFile, whereas setFileValue below uses setFilePath;
     * both unset the entry on null.
     */
    protected void setFile(ConfigEntry entry, File value) {
        if (value == null) {
            getGitConfig().unset(entry);
        } else {
            getGitConfig().setFile(entry, value);
        }
    }

    protected void setFileValue(ConfigEntry entry, @Nullable File value) {
        if (value == null) {
            getGitConfig().unset(entry);
        } else {
            getGitConfig().setFilePath(entry, value);
        }
    }

    /**
     * Null removes the entry rather than storing an empty value.
     */
    protected void setConfigValue(ConfigEntry entry, @Nullable ConfigValue value) {
        if (value == null) {
            getGitConfig().unset(entry);
        } else {
            getGitConfig().setConfigValue(entry, value);
        }
    }

    /**
     * The null-to-unset rule means getString reads a removed entry back as null, not as an empty
     * string.
     */
    protected void setString(ConfigEntry entry, String value) {
        if (value == null) {
            getGitConfig().unset(entry);
        } else {
            getGitConfig().setString(entry, value);
        }
    }

    /**
     * Always writes; there is no null form, so removing the entry needs unset.
     */
    protected void setLong(ConfigEntry entry, long value) {
        getGitConfig().setLong(entry, value);
    }

    /**
     * Always writes, so setEnabled(true) stores true explicitly even though that is also the
     * default.
     */
    protected void setBoolean(ConfigEntry entry, boolean value) {
        getGitConfig().setBoolean(entry, value);
    }

    protected boolean getBoolean(ConfigEntry entry, boolean defaultValue) {
        return getGitConfig().getBoolean(entry, defaultValue);
    }

    protected File getFile(ConfigEntry entry) {
        return getGitConfig().getFile(entry);
    }

    protected List<File> getFiles(ConfigEntry entry) {
        return getGitConfig().getFiles(entry);
    }

    protected File resolveFile(ConfigEntry entry, boolean acceptEmpty) {
        // Passes a null sub-path to the three-argument form.
        return resolveFile(entry, null, acceptEmpty);
    }

    protected File resolveFile(ConfigEntry entry, String subPath, boolean acceptEmpty) {
        return getGitConfig().resolveFile(entry, subPath, acceptEmpty);
    }

    protected List<ProcessCommand> getProcessCommands(ConfigEntry entry) {
        return getGitConfig().getCommands(entry);
    }

    protected ConfigValue getConfigValue(ConfigEntry entry, boolean loadFromFile) {
        // The loadFromFile flag is passed through unchanged to the ConfigFile.
        return getGitConfig().getConfigValue(entry, loadFromFile);
    }

    protected String getString(ConfigEntry entry) {
        return getGitConfig().getString(entry);
    }

    protected String getString(ConfigEntry entry, @Nullable String defValue) {
        return getGitConfig().getString(entry, defValue);
    }

    @Nullable
    protected List<String> getStrings(@NotNull ConfigEntry entry) {
        return getGitConfig().getStrings(entry);
    }

    protected long getLong(ConfigEntry entry, long defValue) {
        return getGitConfig().getLong(entry, defValue);
    }

    protected int getInt(ConfigEntry entry, int defValue) {
        return getGitConfig().getInt(entry, defValue);
    }

    public void addPath(File newPath, boolean first) {
        List<String> all = getGitConfig().getStrings(ConfigEntry.COMMANDS);
        // Copies the list so the one returned by getStrings is not changed in place; the result is
        // written back whole below.
        List<String> result = new ArrayList<String>(all);

        // Stores the absolute path with forward slashes, so C:\hooks\run.bat becomes
        // C:/hooks/run.bat; the list is not checked for duplicates, so adding the same path twice
        // stores it twice.
        String path = newPath.getAbsolutePath().replace(File.separatorChar, '/');
        if (first) {
            // With first set, the path goes to index 0 and so comes before every existing command.
            result.add(0, path);
        } else {
            result.add(path);
        }

        getGitConfig().setStrings(ConfigEntry.COMMANDS, result);
    }

    @NotNull
    public List<ProcessCommand> getCommands() {
        // Reads the same COMMANDS entry that addPath, setCommand and setCommandFile write, parsed
        // by the ConfigFile into ProcessCommand objects.
        return getProcessCommands(ConfigEntry.COMMANDS);
    }

    @Nullable
    public String getCommandEnvironment() {
        return getString(ConfigEntry.COMMAND_ENVIRONMENT);
    }

    public void setCommandEnvironment(String value) {
        setString(ConfigEntry.COMMAND_ENVIRONMENT, value);
    }

    public boolean isCommandsEnabled() {
        // Commands run unless disabled; isCommandsAsync below defaults to false.
        return getBoolean(ConfigEntry.COMMANDS_ENABLED, true);
    }

    public boolean isCommandsAsync() {
        return getBoolean(ConfigEntry.COMMANDS_ASYNC, false);
    }

    public void setCommandsAsync(boolean value) {
        setBoolean(ConfigEntry.COMMANDS_ASYNC, value);
    }

    @Nullable
    public String getCommandShell() {
        return getString(ConfigEntry.COMMAND_SHELL);
    }

    public void setSourceFile(@NotNull File value) {
        // Written through setFileValue, which uses ConfigFile.setFilePath, and read back by
        // getSourceFile through getFile.
        setFileValue(ConfigEntry.SOURCE_FILE, value);
    }

    @Nullable
    public File getSourceFile() {
        return getFile(ConfigEntry.SOURCE_FILE);
    }

    public void setTargetFile(@NotNull File value) {
        // Same storage path as setSourceFile, for the target entry.
        setFileValue(ConfigEntry.TARGET_FILE, value);
    }

    @Nullable
    public File getTargetFile() {
        return getFile(ConfigEntry.TARGET_FILE);
    }

    public void setStrict(boolean value) {
        setBoolean(ConfigEntry.STRICT, value);
    }

    public void setValidationEnabled(boolean value) {
        setBoolean(ConfigEntry.VALIDATION, value);
    }

    public void setLogDir(File value) {
        setFile(ConfigEntry.LOGS_DIRECTORY, value);
    }

    public void setErrorDir(File value) {
        setFile(ConfigEntry.ERROR_DIRECTORY, value);
    }

    public void setCommand(String value) {
        // Replaces the whole COMMANDS entry with one string, discarding any list built up by
        // addPath; null removes it.
        setString(ConfigEntry.COMMANDS, value);
    }

    public void setCommandFile(File value) {
        // Writes the same COMMANDS entry as setCommand, but as a file value.
        setFile(ConfigEntry.COMMANDS, value);
    }

    public void setCommandShell(String value) {
        setString(ConfigEntry.COMMAND_SHELL, value);
    }

    public void setDescription(String value) {
        setString(ConfigEntry.DESCRIPTION, value);
    }

    public void setDisplayName(String value) {
        setString(ConfigEntry.DISPLAY_NAME, value);
    }

    public String getDisplayName() {
        return getString(ConfigEntry.DISPLAY_NAME);
    }

    public int getTimeout() {
        // Reads -1 when unset, matching the value setTimeout treats as removal.
        return getInt(ConfigEntry.TIMEOUT, -1);
    }

    /**
     * Sets the timeout; {@code -1} removes the entry.
     */
    public void setTimeout(int value) {
        // -1 removes the entry, so setTimeout(-1) followed by getTimeout() returns -1 from the
        // default; any other value, including 0, is stored.
        if (value == -1) {
            unset(ConfigEntry.TIMEOUT);
        } else {
            getGitConfig().setInt(ConfigEntry.TIMEOUT, value);
        }
    }

    public void setEncoding(String value) {
        // Null removes the entry through setString.
        setString(ConfigEntry.ENCODING, value);
    }

    public String getEncoding() {
        return getString(ConfigEntry.ENCODING);
    }
}
