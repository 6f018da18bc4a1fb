/*
 * Reads and writes the tool's settings from a Git-style config file, optionally layered over one
 * included file named by the include option or, when that is absent, by a process-wide shared
 * path. The factories choose how the main file is stored: plain, encrypted through
 * EncryptedFileConfig, or LegacyFileConfig. load must run before reads, since it parses the main
 * file and then attaches the included one. Getters look in the main config, then the included one,
 * then a caller default, and every setter writes only to the main config. saveTo and mergeInto
 * flatten both layers into one plain file.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.FileFailureException;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ContextException;

public class TranslatorConfig {
    private static final boolean strictMode = false;
    /**
     * Throwaway option that writeUuid writes and then removes while probing whether the file can
     * be saved.
     */
    private static final Setting testOption = Setting.lookup("test", null, "readWrite");

    /**
     * Local-time pattern with millisecond precision and no zone, shared by getDate and setDate so
     * stored values round-trip.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Matches a whole line made of '# ' followed by one or more ASCII letters or digits.
     */
    static final Pattern headerPattern = Pattern.compile("^# ([0-9a-zA-Z]+)$");

    /**
     * Names the included file; its group is also the section whose position in the main file
     * decides where included settings are ordered in getSubsections and mergeInto.
     */
    private static final Setting includeOption = Setting.lookup("config", null, "include");

    /**
     * Process-wide fallback include path, resolved against each config's base directory; volatile
     * so a value set on one thread is seen by loads on others. It is read only when a config has
     * no include value of its own.
     */
    private static volatile String sharedConfigPath;

    /**
     * Plain-text main file; baseDir anchors every relative path this config reads or writes.
     */
    public static TranslatorConfig ofPlain(File file, File baseDir) {
        StoredConfig mainConfig = new FileBasedConfig(file, FS.DETECTED);
        return new TranslatorConfig(file, baseDir, mainConfig);
    }

    /**
     * The main file is read and written through EncryptedFileConfig with the fixed encryption key,
     * so load reports cipher failures through its EncryptionException branch.
     */
    public static TranslatorConfig ofEncrypted(File file, File baseDir) {
        StoredConfig mainConfig = new EncryptedFileConfig(file, FS.DETECTED, org.tmatesoft.translator.license.KeyHolder.ENCRYPTION_KEY);
        return new TranslatorConfig(file, baseDir, mainConfig);
    }

    /**
     * Uses LegacyFileConfig for the main file; writeUuid recreates this same kind when it probes
     * the file.
     */
    public static TranslatorConfig ofLegacy(File file, File baseDir) {
        StoredConfig mainConfig = new LegacyFileConfig(file, FS.DETECTED);
        return new TranslatorConfig(file, baseDir, mainConfig);
    }

    private final File file;
    private final File baseDir;
    /**
     * The only layer that setters, unset, unsetSection and save write to.
     */
    private final StoredConfig mainConfig;

    /**
     * Null until load or save finds an include target other than the main file; reset to null at
     * the start of each attempt, so a failed include leaves none attached.
     */
    private StoredConfig includedConfig;

    private TranslatorConfig(File file, File baseDir, StoredConfig mainConfig) {
        this.file = file;
        this.baseDir = baseDir;
        this.mainConfig = mainConfig;
    }

    public File getFile() {
        return file;
    }

    public void load() {
        try {
            mainConfig.load();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (EncryptionException eEncryption) {
            Throwable cause = eEncryption.getCause();
            // Both of these are subclasses of GeneralSecurityException, so they must be tested
            // before the broader check below or they would only get the generic log line.
            if (cause instanceof NoSuchPaddingException || cause instanceof NoSuchAlgorithmException) {
                Log.getInstance().error(cause);
                throw TranslatorException.of("Encryption failed: try to use another Java Virtual Machine");
            } else if (cause instanceof GeneralSecurityException) {
                // Other security failures are only logged here; control still falls through to
                // wrap the cause.
                Log.getInstance().error(cause, "Failed to decrypt config file '%s'; skipping encrypted data", getFile());
            }
            
            throw TranslatorException.wrap(cause);
        } catch (ConfigLoadException eConfig) {
            Log.getInstance().error(eConfig);
            Throwable cause = eConfig.getCause(); 
            // A load error with no cause carries only a message, so it becomes a MessageException2
            // instead of being wrapped.
            if (cause == null) {
                throw new MessageException2(eConfig.getMessage());
            }
            
            throw TranslatorException.wrap(cause);
        } catch (Exception e) {
            throw TranslatorException.wrap(e);
        }

        // Runs only after the main file parsed, because the include option is read from it.
        loadIncludedConfig();
    }

    /**
     * Writes only the main config; included settings are not copied into it. The include is then
     * resolved again, so an include option changed since load takes effect at once.
     */
    public void save() {
        try {
            mainConfig.save();
        } catch (EncryptionException eEncryption) {
            Throwable cause = eEncryption.getCause();
            throw TranslatorException.translate(cause, "Failed to encrypt file");
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        
        loadIncludedConfig();
    }
    
    /**
     * Parses content into the main config in memory, without touching disk or resolving the
     * include again.
     */
    public void loadFromText(String content) {
        try {
            mainConfig.fromText(content);
        } catch (Exception e) {
            throw TranslatorException.translate(e.getCause(), "Failed to load configuration from text");
        }
    }

    /**
     * Always throws; the message names the option and this config's file.
     */
    private void failMissingOption(Setting option) {
        throw ContextException.create("Option '%s' is missing in '%s'.", option, getFile());
    }

    /**
     * Round-trips the main config through TextNormalizer and parses the result in memory, so the
     * settings take whatever layout the normalizer writes; nothing is read from or written to
     * disk, and the included config is left as it is.
     */
    public void reload() {
        final String normalized = new TextNormalizer(mainConfig, MessageCatalog.getInstance()).write();
        try {
            mainConfig.fromText(normalized);
        } catch (Exception e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Writes a flattened copy of both layers to the given file as a plain FileBasedConfig,
     * whatever the main config's storage kind; this object and its own file are not changed.
     */
    public void saveTo(File save) {
        Config merged = new Config();
        mergeInto(merged);

        final String normalized = new TextNormalizer(merged, MessageCatalog.getInstance()).write();

        FileBasedConfig savedConfig = new FileBasedConfig(save, FS.DETECTED);

        try {
            try {
                savedConfig.fromText(normalized);
            } catch (Exception e) {
                throw TranslatorException.wrap(e);
            }
            savedConfig.save();
        } catch (EncryptionException eEncryption) {
            Throwable cause = eEncryption.getCause();
            throw TranslatorException.translate(cause, "Failed to encrypt file");
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String getString(Setting option) {
        return getString(option, (String) null);
    }

    @Nullable
    public String getString(Setting option, boolean required) {
        return getString(option, null, required);
    }

    /**
     * Never throws for a missing value: required is false, and any TranslatorException is logged
     * and turned into null.
     */
    @Nullable
    public String getString(Setting option, String defaultValue) {
        String rawValue = null;
        try {
            rawValue = getString(option, defaultValue, false);
        } catch (TranslatorException eConfig) {
            Log.getInstance().error(eConfig);
        }

        return rawValue;
    }

    /**
     * Lookup order is main config, included config, defaultValue, then failure if required.
     * Example: with no main value, an included value 'x' and default 'y', the result is 'x'; with
     * no included value it is 'y'; with no default either, required true throws through
     * failMissingOption and false returns null.
     */
    @Nullable
    public String getString(Setting option, String defaultValue, boolean required) {
        String rawValue = mainConfig.getString(option.getGroup().getName(), option.getSection(), option.getName());
        if (rawValue != null) {
            return rawValue;
        }

        if (includedConfig != null) {
            rawValue = includedConfig.getString(option.getGroup().getName(), option.getSection(), option.getName());
            if (rawValue != null) {
                return rawValue;
            }
        }

        if (defaultValue != null) {
            return defaultValue;
        }

        if (required) {
            failMissingOption(option);
        }

        return null;
    }

    /**
     * Unlike getString, values from both layers are concatenated, main first, each trimmed with
     * nulls dropped, and the returned ArrayList is mutable. Example: main [' a'] and included ['b
     * '] give ['a', 'b'].
     */
    @NotNull
    public List<String> getStringList(Setting option) {
        List<String> paths = new ArrayList<String>();

        String[] rawValues = mainConfig.getStringList(option.getGroup().getName(), option.getSection(), option.getName());
        if (rawValues != null && rawValues.length != 0) {
            paths.addAll(toTrimmedList(rawValues));
        }

        if (includedConfig != null) {
            rawValues = includedConfig.getStringList(option.getGroup().getName(), option.getSection(), option.getName());
            if (rawValues != null && rawValues.length != 0) {
                paths.addAll(toTrimmedList(rawValues));
            }
        }

        return paths;
    }

    /**
     * Logs a TranslatorException and returns null instead of throwing; required is false here.
     */
    @Nullable
    public File getPath(Setting option) {
        File path = null;
        try {
            path = getPath(option, false);
        } catch (TranslatorException e) {
            Log.getInstance().error(e);
        }

        return path;
    }

    @Nullable
    public File getPath(Setting option, boolean required) {
        return getPath(option, null, required);
    }

    /**
     * Relative values, including the default, resolve against the base directory; absolute ones
     * are returned unchanged. Example: base /srv/t and value 'data/repo' give /srv/t/data/repo,
     * while /var/repo stays as it is.
     */
    @Nullable
    public File getPath(Setting option, String defaultValue, boolean required) {
        String pathValue = getString(option, defaultValue, required);
        if (pathValue == null) {
            return null;
        }

        File path = new File(pathValue);
        if (path.isAbsolute()) {
            return path;
        }

        return new File(getBaseDir(), pathValue);
    }

    /**
     * Returns null rather than throwing when the value is missing or the lookup fails; a present
     * value is parsed by CredentialHelper.parse against the base directory.
     */
    @Nullable
    public CredentialHelper getLocation(Setting option) {
        String locationValue = null;
        try {
            locationValue = getString(option, null, false);
        } catch (TranslatorException e) {
            return null;
        }

        if (locationValue == null) {
            return null;
        }

        return CredentialHelper.parse(locationValue, getBaseDir());
    }

    /**
     * Each value from both layers is parsed against the base directory; values for which parse
     * returns null are dropped, so the result can be shorter than the stored list.
     */
    @NotNull
    public List<CredentialHelper> getLocations(Setting option) {
        List<String> locationValues = getStringList(option);
        List<CredentialHelper> result = new ArrayList<CredentialHelper>();

        for (String locationValue : locationValues) {
            CredentialHelper location = CredentialHelper.parse(locationValue, getBaseDir());
            if (location != null) {
                result.add(location);
            }
        }

        return result;
    }

    /**
     * Same resolution as getPath, applied to every value from both layers; the returned ArrayList
     * is mutable, which loadIncludedConfig relies on when it appends the shared path.
     */
    @NotNull
    public List<File> getFiles(Setting option) {
        List<String> pathValues = getStringList(option);
        List<File> result = new ArrayList<File>();

        for (String pathValue : pathValues) {
            File absolutePath = new File(pathValue);
            if (absolutePath.isAbsolute()) {
                result.add(absolutePath);
            } else {
                result.add(new File(getBaseDir(), pathValue));
            }
        }

        return result;
    }

    /**
     * A missing value gives null unless required; a value RepositoryLocation cannot parse surfaces
     * as a FileFailureException.
     */
    @Nullable
    public RepositoryLocation getUrl(Setting option, boolean required) {
        String urlValue = getString(option, required);
        if (urlValue == null) {
            return null;
        }

        try {
            return RepositoryLocation.fromEncodedString(urlValue);
        } catch (GitKitException2 e) {
            throw FileFailureException.wrap(e);
        }
    }

    /**
     * A value JGit cannot parse as an int, such as 'abc', raises IllegalArgumentException and
     * yields the default instead of an error.
     */
    public int getInt(Setting option, int defaultValue) {
        try {
            // Checking the name first matters because getInt returns the default for an absent
            // key, which would hide a value in the included config.
            if (hasName(mainConfig, option)) {
                return mainConfig.getInt(option.getGroup().getName(), option.getSection(), option.getName(), defaultValue);
            }

            if (includedConfig == null) {
                return defaultValue;
            }

            return includedConfig.getInt(option.getGroup().getName(), option.getSection(), option.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Same layering and fallback as getInt, using JGit's boolean parsing.
     */
    public boolean getBoolean(Setting option, boolean defaultValue) {
        try {
            if (hasName(mainConfig, option)) {
                return mainConfig.getBoolean(option.getGroup().getName(), option.getSection(), option.getName(), defaultValue);
            }

            if (includedConfig == null) {
                return defaultValue;
            }

            return includedConfig.getBoolean(option.getGroup().getName(), option.getSection(), option.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Same layering and fallback as getInt, for long values.
     */
    public long getLong(Setting option, long defaultValue) {
        try {
            if (hasName(mainConfig, option)) {
                return mainConfig.getLong(option.getGroup().getName(), option.getSection(), option.getName(), defaultValue);
            }

            if (includedConfig == null) {
                return defaultValue;
            }

            return includedConfig.getLong(option.getGroup().getName(), option.getSection(), option.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Only the main config changes, so a value also set in the included config is still read back
     * after unset.
     */
    public void unset(Setting option) {
        mainConfig.unset(option.getGroup().getName(), option.getSection(), option.getName());
    }

    /**
     * Removes the whole subsection from the main config; a null subsection targets the section's
     * unnamed part, as writeUuid uses it.
     */
    public void unsetSection(SettingGroup group, String subsection) {
        mainConfig.unsetSection(group.getName(), subsection);
    }

    /**
     * Like every setter here, this changes only the in-memory main config; save must follow for it
     * to reach the file.
     */
    public void setInt(Setting option, int value) {
        mainConfig.setInt(option.getGroup().getName(), option.getSection(), option.getName(), value);
    }

    public void setBoolean(Setting option, boolean value) {
        mainConfig.setBoolean(option.getGroup().getName(), option.getSection(), option.getName(), value);
    }

    public void setString(Setting option, String value) {
        mainConfig.setString(option.getGroup().getName(), option.getSection(), option.getName(), value);
    }

    public void setStringList(Setting option, @NotNull List<String> value) {
        mainConfig.setStringList(option.getGroup().getName(), option.getSection(), option.getName(), value);
    }

    public void setLong(Setting option, long value) {
        mainConfig.setLong(option.getGroup().getName(), option.getSection(), option.getName(), value);
    }

    /**
     * The old list is the merged view from getStringList, so values from the included config are
     * written into the main config too. Example: main [a], included [b], adding c stores [a, b, c]
     * in the main config.
     */
    public void addString(Setting option, String value) {
        List<String> oldValues = getStringList(option);
        List<String> newValues = new ArrayList<String>(oldValues);
        newValues.add(value);

        setStringList(option, newValues);
    }

    /**
     * Drops every equal entry, not just the first, and like addString writes the merged remainder
     * back to the main config.
     */
    public void removeString(Setting option, String value) {
        List<String> values = getStringList(option);
        List<String> newValues = new ArrayList<String>();

        for (String current : values) {
            if (!current.equals(value)) {
                newValues.add(current);
            }
        }

        setStringList(option, newValues);
    }

    /**
     * Stores the absolute path with the platform separator replaced by '/', so a Windows path
     * C:\x\y becomes C:/x/y.
     */
    public void setFile(Setting option, File value) {
        setString(option, value.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    public void setRelativeFile(Setting option, File value) {
        // Now try to get the relative path for this file, and if the new value is relative to the
        // base config directory, then use that one.
        final String relativePath = relativePath(value);
        // Null means the file lies outside the base directory, so the absolute form is stored
        // instead.
        if (relativePath == null) {
            setFile(option, value);
        } else {
            // Example: base /srv/t and file /srv/t/conf/a.cfg store 'conf/a.cfg', while /etc/a.cfg
            // is stored as an absolute path.
            setString(option, relativePath.replace(File.separatorChar, '/'));
        }
    }

    public void setUrl(Setting option, RepositoryLocation value) {
        setString(option, value.toString());
    }

    /**
     * Union of both layers' section names, main first, with duplicates removed; when the main
     * config returns null, the result is empty even if the included config has sections.
     */
    public Set<String> getSections() {
        Set<String> mainSections = mainConfig.getSections();
        if (mainSections == null) {
            return Collections.emptySet();
        }

        if (includedConfig == null) {
            return mainSections;
        }

        Set<String> includedSections = includedConfig.getSections();
        if (includedSections == null) {
            return mainSections;
        }

        Set<String> sections = new LinkedHashSet<String>();
        sections.addAll(mainSections);
        sections.addAll(includedSections);

        return sections;
    }

    /**
     * Ordering follows where the include section sits in the main file: if it comes before the
     * group's own section, or the group has no section there, included subsections are listed
     * first, otherwise after the main ones. A duplicate keeps its first position.
     */
    @NotNull
    public List<String> getSubsections(SettingGroup group) {
        Set<String> subsections = new LinkedHashSet<String>();
        boolean includeBefore = false;
        boolean visited = false;

        Set<String> mainSections = mainConfig.getSections();
        for (String mainSection : mainSections) {
            if (includeOption.getGroup().getName().equals(mainSection)) {
                includeBefore = !visited;
                break;
            }

            if (group.getName().equals(mainSection)) {
                visited = true;
            }
        }

        Set<String> includedSubsections = includedConfig == null
                ? null : includedConfig.getSubsections(group.getName());

        if (includeBefore && includedSubsections != null) {
            subsections.addAll(includedSubsections);
        }

        Set<String> mainSubsections = mainConfig.getSubsections(group.getName());
        if (mainSubsections != null) {
            subsections.addAll(mainSubsections);
        }

        if (!includeBefore && includedSubsections != null) {
            subsections.addAll(includedSubsections);
        }

        return new ArrayList<String>(subsections);
    }

    /**
     * Names from the main config come first, built with Setting.lookup, then included ones built
     * with Setting.createInSection; the LinkedHashSet keeps that insertion order.
     */
    public Set<Setting> getNames(SettingGroup group, String subsection) {
        Set<Setting> result = new LinkedHashSet<Setting>();

        Set<String> mainNames = mainConfig.getNames(group.getName(), subsection);
        if (mainNames != null) {
            for (String name : mainNames) {
                result.add(Setting.lookup(group.getName(), subsection, name));
            }
        }

        if (includedConfig != null) {
            Set<String> includedNames = includedConfig.getNames(group.getName(), subsection);
            if (includedNames != null) {
                for (String name : includedNames) {
                    result.add(Setting.createInSection(group, subsection, name));
                }
            }
        }

        return result;
    }

    /**
     * Splits a single string value into arguments with CommandLineParser, drops null and empty
     * tokens and returns an unmodifiable list; a missing value or no tokens yields an empty list.
     */
    public List<String> getList(Setting option) {
        String value = getString(option);
        if (value == null) {
            return Collections.emptyList();
        }

        List<String> rawTokens = CommandLineParser.splitArguments(value);
        if (rawTokens.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> nonEmptyTokens = new ArrayList<String>();
        for (String token : rawTokens) {
            if (token != null && !"".equals(token)) {
                nonEmptyTokens.add(token);
            }
        }

        return Collections.unmodifiableList(nonEmptyTokens);
    }

    /**
     * Parses with DATE_PATTERN in the default time zone; a new formatter per call avoids shared
     * SimpleDateFormat state, which is not thread-safe. A malformed value throws a wrapped
     * ParseException rather than returning null.
     */
    @Nullable
    public Date getDate(Setting option) {
        String rawValue = getString(option, null, false);
        if (rawValue == null) {
            return null;
        }

        try {
            final SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
            return formatter.parse(rawValue);
        } catch (ParseException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * A null date unsets the option instead of writing text; otherwise the value is written with
     * the same pattern getDate reads.
     */
    public void setDate(Setting option, Date value) {
        if (value == null) {
            unset(option);
        } else {
            final SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
            String rawValue = formatter.format(value);
            setString(option, rawValue);
        }
    }

    /**
     * Probes writability with a second instance of the same storage kind on the same file: it
     * loads it, saves a random test value, then removes the value and its section and saves again.
     * Any TranslatorException on the way returns false, and this object's own settings are not
     * touched.
     */
    public boolean writeUuid() {
        TranslatorConfig config;

        if (mainConfig instanceof EncryptedFileConfig) {
            config = TranslatorConfig.ofEncrypted(getFile(), getBaseDir());
        } else if (mainConfig instanceof LegacyFileConfig) {
            config = TranslatorConfig.ofLegacy(getFile(), getBaseDir());
        } else {
            config = TranslatorConfig.ofPlain(getFile(), getBaseDir());
        }

        String uuid;
        try {
            uuid = SVNUUIDGenerator.generateUUIDString();
        } catch (SVNException e) {
            // The value only has to be written, so a random long serves when the UUID generator
            // fails.
            uuid = String.valueOf(new Random().nextLong());
        }

        try {
            config.load();
            {
                config.setString(testOption, uuid);
                config.save();

                config.unset(testOption);
                // Drops the test group's unnamed section as well, so the second save writes the
                // file without it.
                config.unsetSection(testOption.getGroup(), null);
                config.save();
            }
        } catch (TranslatorException e) {
            return false;
        }

        return true;
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Compares '/'-separated absolute paths and returns null when the file is not under the base
     * directory.
     */
    @Nullable
    private String relativePath(File file) {
        final String basePath = getBaseDir().getAbsolutePath().replace(File.separatorChar, '/');
        final String fullPath = file.getAbsolutePath().replace(File.separatorChar, '/');
        if (!SVNPathUtil.isAncestor(basePath, fullPath)) {
            return null;
        }

        return SVNPathUtil.getRelativePath(basePath, fullPath);
    }

    /**
     * Flattens both layers into config. Main sections keep file order, with all included sections
     * inserted just before the first include section, or appended when there is none. Within a
     * section the unnamed subsection comes first, then included and main subsections. Included
     * values are written first and main values then replace them, except for secret settings,
     * whose main values are appended after the included ones. The include option itself is never
     * copied.
     */
    protected void mergeInto(Config config) {
        Set<String> sections = new LinkedHashSet<String>();

        boolean merged = false;

        Set<String> mainSections = mainConfig.getSections();
        if (mainSections != null) {
            for (String section : mainSections) {
                // The merged flag limits the insertion to the first include section.
                if (includeOption.getGroup().getName().equals(section)
                         && includedConfig != null && !merged) {

                    Set<String> includedSections = includedConfig.getSections();
                    if (includedSections != null) {
                        sections.addAll(includedSections);
                    }

                    merged = true;
                }

                sections.add(section);
            }
        }

        if (!merged && includedConfig != null) {
            Set<String> includedSections = includedConfig.getSections();
            if (includedSections != null) {
                sections.addAll(includedSections);
            }
        }

        for (String section : sections) {
            Set<String> uniqueSubsections = new LinkedHashSet<String>();
            // Null stands for the section without a subsection; it is not among the names
            // getSubsections returns, so it is added explicitly and first.
            uniqueSubsections.add(null);

            if (includedConfig != null) {
                Set<String> subsections = includedConfig.getSubsections(section);
                if (subsections != null) {
                    uniqueSubsections.addAll(subsections);
                }
            }


            Set<String> subsections = mainConfig.getSubsections(section);
            if (subsections != null) {
                uniqueSubsections.addAll(subsections);
            }

            for (String subsection : uniqueSubsections) {
                Set<String> mainNames = mainConfig.getNames(section, subsection);
                if (mainNames == null) {
                    continue;
                }

                if (includedConfig != null) {
                    Set<String> includedNames = includedConfig.getNames(section, subsection);
                    for (String name : includedNames) {
                        String[] values = includedConfig.getStringList(section, subsection, name);
                        if (values != null && values.length > 0) {
                            config.setStringList(section, subsection, name, Arrays.asList(values));
                        }
                    }
                }

                for (String name : mainNames) {
                    boolean isIncludeOption = includeOption.getGroup().getName().equals(section)
                            && includeOption.getName().equals(name);

                    if (isIncludeOption) {
                        continue;
                    }

                    String[] values = mainConfig.getStringList(section, subsection, name);
                    if (values != null && values.length > 0) {
                        List<String> valuesList = new ArrayList<String>(Arrays.asList(values));

                        String[] currentValues = config.getStringList(section, subsection, name);
                        Setting option = Setting.find(section, subsection, name);
                        // Example: included secret ['k1'] and main ['k2'] give ['k1', 'k2'], while
                        // a non-secret option with the same values ends as ['k2'].
                        if (option != null && option.isSecret() && currentValues != null && currentValues.length > 0) {
                            valuesList.addAll(0, Arrays.asList(currentValues));
                        }

                        config.setStringList(section, subsection, name, valuesList);
                    }
                }
            }
        }
    }

    /**
     * Null entries are skipped, so the result can be shorter than the input; the list itself is
     * unmodifiable, and callers copy it with addAll.
     */
    @NotNull
    private static List<String> toTrimmedList(String[] rawValues) {
        List<String> paths = new ArrayList<String>(rawValues.length);
        for (String rawValue : rawValues) {
            if (rawValue != null) {
                paths.add(rawValue.trim());
            }
        }

        return Collections.unmodifiableList(paths);
    }

    /**
     * Lets the typed getters tell an absent key in the main config from one that is present, so
     * absence falls through to the included config.
     */
    private static boolean hasName(StoredConfig config, Setting setting) {
        Set<String> values = config.getNames(setting.getGroup().getName(), setting.getSection());
        return values != null && values.contains(setting.getName());
    }

    /**
     * Resolves the single include target: the include option's value, or the shared path when the
     * option is absent; more than one include value is an error. No target or a self-include
     * leaves includedConfig null. The target is loaded as a plain FileBasedConfig, and
     * includedConfig is set only after that load succeeds; callers use only this side effect.
     */
    private StoredConfig loadIncludedConfig() {
        this.includedConfig = null;
        List<File> includedFiles = getFiles(includeOption);
        if (includedFiles.isEmpty()) {
            final String sharedConfigPath = getSharedConfigPath();
            if (sharedConfigPath != null) {
                // Example: base /srv/t and shared path 'shared.cfg' give /srv/t/shared.cfg.
                File file = new File(getBaseDir(), sharedConfigPath);
                includedFiles.add(file);
            }
        } else if (includedFiles.size() > 1) {
            throw TranslatorException.of("Only one '%s' option is allowed in [%s] section of '%s' config",
                    includeOption.getName(), includeOption.getGroup(), getFile());
        }

        File includedFile = includedFiles.size() == 0 ? null : includedFiles.get(0);
        // Comparing absolute files stops a config from including its own file.
        if (includedFile == null || includedFile.getAbsoluteFile().equals(getFile().getAbsoluteFile())) {
            return null;
        }

        StoredConfig singleIncludedConfig = new FileBasedConfig(includedFile, FS.DETECTED);
        try {
            singleIncludedConfig.load();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (EncryptionException eEncryption) {
            Throwable cause = eEncryption.getCause();
            if (cause instanceof NoSuchPaddingException || cause instanceof NoSuchAlgorithmException) {
                Log.getInstance().error(cause);
                throw TranslatorException.of("Encryption failed: try to use another Java Virtual Machine");
            } else if (cause instanceof GeneralSecurityException) {
                Log.getInstance().error(cause, "Failed to decrypt config file '%s'; skipping encrypted data", getFile());
            }
            throw TranslatorException.wrap(cause);
        } catch (ConfigLoadException eConfig) {
            Log.getInstance().error(eConfig);
            Throwable cause = eConfig.getCause(); 
            if (cause == null) {
                throw new MessageException2(eConfig.getMessage());
            }
            throw TranslatorException.wrap(cause);
        } catch (Exception e) {
            throw TranslatorException.wrap(e);
        }

        this.includedConfig = singleIncludedConfig;

        return null;
    }

    /**
     * Affects only configs whose include resolution runs afterwards, through load or save.
     */
    public static void setSharedConfigPath(String overriddenSharedConfigPath) {
        TranslatorConfig.sharedConfigPath = overriddenSharedConfigPath;
    }

    public static String getSharedConfigPath() {
        return sharedConfigPath;
    }

    /**
     * All three store the path the way setRelativeFile does: relative to the base directory when
     * inside it, otherwise absolute.
     */
    public void storeFile(Setting option, File value) {
        setRelativeFile(option, value);
    }

    public void setPath(Setting option, File value) {
        setRelativeFile(option, value);
    }

    public void setFilePath(Setting option, File value) {
        setRelativeFile(option, value);
    }

    /**
     * Alias of getString(option, defaultValue), so failures are logged and give null.
     */
    public String getStringOrDefault(Setting option, String defaultValue) {
        return getString(option, defaultValue);
    }

    /**
     * Alias of getPath with the same arguments; it can throw when required is true and nothing is
     * found.
     */
    public File resolvePath(Setting option, String defaultValue, boolean required) {
        return getPath(option, defaultValue, required);
    }

    /**
     * The core.logs path, "logs" under the base directory when unset.
     */
    public File getLogsDirectory() {
        // A relative core.logs value also resolves against the base directory.
        return getPath(Setting.coreLogs, "logs", false);
    }
}
