package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.util.SVNUUIDGenerator;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.license.KeyHolder;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads check this project's config first and then the optional included config. Writes always go
 * to this project's config alone.
 */
public class ProjectContext {
    private static final boolean debugFlag = false;
    /**
     * This key is used only by the isWritable probe, which removes it again.
     */
    private static final OptionName testOption = OptionName.createForSection("test", null, "readWrite");
    /**
     * There is no zone in the pattern, so dates are formatted and parsed in the JVM default time
     * zone. A new SimpleDateFormat is made per call because instances are not thread-safe.
     */
    public static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    static final Pattern headerPattern = Pattern.compile("^# ([0-9a-zA-Z]+)$");
    private static final OptionName includeOption = OptionName.createForSection("config", null, "include");
    /**
     * This is shared by all contexts in the process. It is read at every load or save to find a
     * fallback include file.
     */
    private volatile static String configPath;
    
    @NotNull
    private final File configFile;
    @NotNull
    private final File baseDir;
    @NotNull
    private final StoredConfig storedConfig;
    @Nullable
    private StoredConfig includedConfig;

    /**
     * Paths are made absolute so that the self-include check and isWritable compare and reopen the
     * same file. The StoredConfig type chosen here also decides which factory isWritable reuses.
     */
    public static ProjectContext openGitConfig(@NotNull File configFile, @NotNull File baseDir) {
        final File file = configFile.getAbsoluteFile();
        return new ProjectContext(file, baseDir, new FileBasedConfig(file, FS.DETECTED));
    }

    public static ProjectContext openSvnConfig(@NotNull File configFile, @NotNull File baseDir) {
        final File file = configFile.getAbsoluteFile();
        return new ProjectContext(file, baseDir, new EncryptedFileConfig(file, FS.DETECTED, KeyHolder.ENCRYPTION_KEY));
    }

    public static ProjectContext openTextConfig(@NotNull File configFile, @NotNull File baseDir) {
        final File file = configFile.getAbsoluteFile();
        return new ProjectContext(file, baseDir, new LegacyFileConfig(file, FS.DETECTED));
    }

    private ProjectContext(@NotNull File configFile, @NotNull File baseDir, @NotNull StoredConfig storedConfig) {

        this.configFile = configFile;
        this.baseDir = baseDir;
        this.storedConfig = storedConfig;
    }

    /** @return файл, из которого был загружен конфиг этого проекта */
    @NotNull
    public File getConfigFile() {
        return configFile;
    }

    /**
     * The catch for EncryptionException and the one for ConfigLoadException must stay ahead
     * of the generic Exception catch, or they would never be reached. Every failure throws, so a
     * failed load never refreshes the included config.
     */
    @SneakyThrows
    public void reload() {
        try {
            storedConfig.load();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (EncryptionException e) {
            handleDecryptError(e);
        } catch (ConfigLoadException e) {
            handleFormatError(e);
        } catch (Exception e) {
            throw TranslatorException.wrap(e);
        }
        loadIncludedConfig();
    }

    /**
     * This method always throws. A missing padding scheme or algorithm means this JVM cannot run
     * the cipher, hence the advice to switch JVM. Other security errors are logged with the file
     * name first. Every case rethrows the cause.
     */
    private void handleDecryptError(EncryptionException e) throws TranslatorException {
        final Throwable cause = e.getCause();
        if (cause instanceof NoSuchPaddingException || cause instanceof NoSuchAlgorithmException) {
            Logger2.getInstance().logException(cause);
            throw TranslatorException.create("Encryption failed: try to use another Java Virtual Machine");
        } else if (cause instanceof GeneralSecurityException) {
            Logger2.getInstance().logExceptionFormatted(cause,
                    "Failed to decrypt config file '%s'; skipping encrypted data",
                    getConfigFile());
        }
        throw TranslatorException.wrap(cause);
    }

    /**
     * This method always throws. A format error without a cause surfaces as LicenseCheckException,
     * and one with a cause is rethrown as that cause, wrapped.
     */
    private void handleFormatError(ConfigLoadException e) throws TranslatorException {
        Logger2.getInstance().logException(e);
        final Throwable cause = e.getCause();
        if (cause == null) {
            throw new MessageException2(e.getMessage());
        } else {
            throw TranslatorException.wrap(cause);
        }
    }

    @SneakyThrows
    public void save() {
        try {
            storedConfig.save();
        } catch (EncryptionException e) {
            throw TranslatorException.wrap(e.getCause(), "Failed to encrypt file");
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        // This runs after a successful save, because the saved text may have changed the include
        // option.
        loadIncludedConfig();
    }

    /** Сохраняет конфигурацию в файл, заданный при инициализации, через временный файл,
     * который затем переименовывается в целевой.
     *
     * @throws TranslatorException в случае ошибки записи или переименования временного файла */
    @SneakyThrows
    public void saveAtomically() {
        try {
            final String contents = storedConfig.toText();
            final File file = SVNFileUtil.createUniqueFile(getConfigFile().getParentFile(), getConfigFile().getName(), "tmp", false);
            try (final OutputStream outputStream = SVNFileUtil.openFileForWriting(file, false)) {
                outputStream.write(contents.getBytes("UTF-8"));
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
            SVNFileUtil.rename(file, getConfigFile());
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
        loadIncludedConfig();
    }

    @SneakyThrows
    public void loadFromText(String configFileText) {
        try {
            storedConfig.fromText(configFileText);
        } catch (Exception e) {
            throw TranslatorException.wrap(e.getCause(), "Failed to load configuration from text");
        }
    }

    // Сообщить про отсутствующую обязательную опцию
    @SneakyThrows
    private void failMissingOption(@NotNull OptionName optionName) {
        throw FormattedException.create("Option '%s' is missing in '%s'.", optionName, getConfigFile());
    }

    /** Перечитывает конфигурацию из текста, полученного через <code>PasswordCodec</code>.
     *
     * @throws TranslatorException если полученный текст не удалось разобрать
     */
    @SneakyThrows
    public void normalize() {
        final TextNormalizer passwordCodec = new TextNormalizer(storedConfig, MessageCatalog.getDefault());
        final String contents = passwordCodec.write();
        try {
            storedConfig.fromText(contents);
        } catch (Exception e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Сохраняет конфиг вместе с подключённым конфигом в указанный файл
     * @param file путь к целевому файлу
     */
    @SneakyThrows
    public void saveTo(@NotNull File file) {
        final Config config = new Config();
        copyInto(config);

        final TextNormalizer passwordCodec = new TextNormalizer(config, MessageCatalog.getDefault());
        final String contents = passwordCodec.write();
        final FileBasedConfig fileBasedConfig = new FileBasedConfig(file, FS.DETECTED);
        try {
            try {
                fileBasedConfig.fromText(contents);
            } catch (Exception e) {
                throw TranslatorException.wrap(e);
            }
            fileBasedConfig.save();
        } catch (EncryptionException e) {
            throw TranslatorException.wrap(e.getCause(),
                    "Failed to encrypt file");
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Получает строковое значение параметра
     */
    @Nullable
    public String getString(@NotNull OptionName optionName) {
        return getStringOr(optionName, (String) null);
    }

    /**
     * Get a string value from the config.
     * If the value is required and missing, an error is raised.
     */
    public String getStringChecked(@NotNull OptionName optionName, boolean required) {
        return lookupString(optionName, (String) null, required);
    }

    /**
     * Get a string value from the config.
     * Or if the value is missing, return the default value.
     */
    @Nullable
    public String getStringOr(@NotNull OptionName optionName, @Nullable String defaultValue) {
        // A lookup failure is logged and yields null, not defaultValue.
        try {
            return lookupString(optionName, defaultValue, false);
        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Looks up a string value, falling back to the included config and then to the default value
     * @param optionName
     * @param defaultValue
     * @param required raise an error if the value is found nowhere and there is no default value
     * @return Value or `null` if value is not found with given parameters
     */
    @Nullable
    public String lookupString(@NotNull OptionName optionName,
                               @Nullable String defaultValue, boolean required) {
        // Precedence is this config, then the included config, then defaultValue. An empty string
        // counts as found. required has an effect only when nothing is found and defaultValue is
        // null. In that case failMissingOption throws, naming the option and this config file.
        final String value = storedConfig.getString(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName());
        if (value != null) {
            return value;
        }

        if (includedConfig != null) {
            final String cfgValue = includedConfig.getString(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName());
            if (cfgValue != null) {
                return cfgValue;
            }
        }

        if (defaultValue != null) {
            return defaultValue;
        }
        if (required) {
            failMissingOption(optionName);
        }

        return null;
    }

    /**
     * Получает список значений параметра из конфига и из подключённого конфига
     */
    @NotNull
    public List<String> getStringList(@NotNull OptionName optionName) {
        // The result holds this config's values followed by the included config's, trimmed and not
        // deduplicated.
        List<String> result = new ArrayList<>();

        String[] strList = storedConfig.getStringList(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName());
        if (strList != null && strList.length != 0) {
            result.addAll(trimAll(strList));
        }

        if (includedConfig != null) {
            strList = includedConfig.getStringList(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName());
            if (strList != null && strList.length != 0) {
                result.addAll(trimAll(strList));
            }
        }

        return result;
    }

    /**
     * Get a file from the config.
     * Relative path values are interpreted relative to baseDir.
     */
    @Nullable
    public File getFile(@NotNull OptionName optionName) {
        try {
            return getFileChecked(optionName, false);
        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Gets a file from the config.
     * Relative path values are interpreted relative to baseDir
     */
    @Nullable
    public File getFileChecked(@NotNull OptionName optionName, boolean required) {
        return resolveFile(optionName, (String) null, required);
    }

    /**
     * Resolve a file from the config.
     * Relative path values are interpreted relative to baseDir
     */
    @Nullable
    public File resolveFile(@NotNull OptionName optionName,
                            @Nullable String value, boolean required) {
        // value serves as the default path. Relative paths are resolved against baseDir, not the
        // working directory.
        final String path = lookupString(optionName, value, required);
        if (path == null) {
            return null;
        }
        final File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }

        return new File(getBaseDir(), path);
    }

    /**
     * @return Свойство проекта с заданным именем, если оно есть в проекте, иначе {@code null}
     */
    @Nullable
    public CredentialHelper getPath(@NotNull OptionName optionName) {
        // Unlike getString, a lookup failure here is dropped without logging.
        String value;
        try {
            value = lookupString(optionName, null, false);
        } catch (TranslatorException e) {
            return null;
        }
        if (value == null) {
            return null;
        }

        return CredentialHelper.parse(value, getBaseDir());
    }

    /**
     * Get a list of paths from the config.
     * Relative path values are interpreted relative to baseDir.
     */
    @NotNull
    public List<CredentialHelper> getPaths(@NotNull OptionName optionName) {
        List<String> values = getStringList(optionName);
        List<CredentialHelper> paths = new ArrayList<>();
        for (String value : values) {
            // Entries that CredentialHelper.parse returns as null are dropped without notice.
            final CredentialHelper path = CredentialHelper.parse(value, getBaseDir());
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Get a list of files from the config.
     * Relative path values are interpreted relative to baseDir.
     */
    @NotNull
    public List<File> getFiles(@NotNull OptionName optionName) {
        // The returned list is mutable, and loadIncludedConfig appends to it.
        List<String> values = getStringList(optionName);
        List<File> paths = new ArrayList<>();
        for (String value : values) {
            final File path = new File(value);
            if (path.isAbsolute()) {
                paths.add(path);
            } else {
                paths.add(new File(getBaseDir(), value));
            }
        }
        return paths;
    }


    /**
     * Gets location from config
     * @param optionName
     * @param required raise an error if the value is missing
     * @return RepositoryLocation
     */
    @Nullable
    @SneakyThrows
    public RepositoryLocation getSvnLocation(@NotNull OptionName optionName, boolean required) {
        // With required false, a missing value gives null. A value that does not parse is rethrown
        // as a FileException.
        final String value = getStringChecked(optionName, required);
        if (value == null) {
            return null;
        }

        try {
            return RepositoryLocation.fromDecodedString(value);
        } catch (PatternException e) {
            throw FileException.wrap(e);
        }
    }

    /**
     * Gets described integer property
     * @param optionName
     * @param defaultValue
     * @return <b>defaultValue</b> if value was not found
     */
    public int getIntOr(@NotNull OptionName optionName, int defaultValue) {
        // The hasOption check decides which config answers. A key present in this config wins even
        // if its value is malformed, and the included config is consulted only when the key is
        // absent. A malformed value yields defaultValue and never falls back to the included
        // config. getBooleanOr and getLongOr follow the same rules.
        try {
            if (hasOption(storedConfig, optionName)) {
                return storedConfig.getInt(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), defaultValue);
            }
            if (includedConfig == null) {
                return defaultValue;
            }
            return includedConfig.getInt(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Gets described boolean property
     * @param optionName
     * @param defaultValue
     * @return <b>defaultValue</b> if good value was not found
     */
    public boolean getBooleanOr(@NotNull OptionName optionName, boolean defaultValue) {
        try {
            if (hasOption(storedConfig, optionName)) {
                return storedConfig.getBoolean(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), defaultValue);
            } else if (includedConfig == null) {
                return defaultValue;
            }
            return includedConfig.getBoolean(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Gets described long property
     * @param optionName
     * @param defaultValue
     * @return <b>defaultValue</b> if good value was not found
     */
    public long getLongOr(@NotNull OptionName optionName, long defaultValue) {
        try {
            if (hasOption(storedConfig, optionName)) {
                return storedConfig.getLong(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), defaultValue);
            }
            if (includedConfig == null) {
                return defaultValue;
            }
            return includedConfig.getLong(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Remove a value completely from the config. The in-memory representation will be updated immediately.
     */
    public void unsetOption(@NotNull OptionName optionName) {
        // Only this config changes. A value for the same key in the included config stays visible
        // to lookups.
        storedConfig.unset(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName());
    }

    /**
     * Removes an entire section, or a single sub-section
     * @param section
     * @param subSection
     */
    public void unsetSection(@NotNull OptionValue section,
                             @Nullable String subSection) {
        storedConfig.unsetSection(section.getName(), subSection);
    }

    /**
     * Set a value within the config. The in-memory representation will be updated immediately.
     */
    public void setInt(@NotNull OptionName optionName, int value) {
        storedConfig.setInt(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), value);
    }

    /**
     * Set a value within the config. The in-memory representation will be updated immediately.
     */
    public void setBoolean(@NotNull OptionName optionName, boolean value) {
        storedConfig.setBoolean(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), value);
    }

    /**
     * Set a value within the config. The in-memory representation will be updated immediately.
     */
    public void setString(@NotNull OptionName optionName, String value) {
        storedConfig.setString(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), value);
    }

    /**
     * Replace the list of values within the config.
     * In-memory representation will be updated immediately
     */
    public void setStringList(@NotNull OptionName optionName, @NotNull List<String> values) {
        storedConfig.setStringList(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), values);
    }

    public void setLong(OptionName optionName, long value) {
        storedConfig.setLong(optionName.getSection().getName(), optionName.getSubsection(), optionName.getName(), value);
    }

    /**
     * Append a value to the config. This adds it to the end of the list of values.
     * In-memory representation will be updated immediately
     */
    public void appendString(@NotNull OptionName optionName, @NotNull String value) {
        // getStringList also returns values from the included config. The list written back
        // therefore copies those values into this config as well. removeString behaves the same
        // way.
        final List<String> newValues = new ArrayList<>(getStringList(optionName));
        newValues.add(value);
        setStringList(optionName, newValues);
    }

    /**
     * Removes all instances of value from the list of values. In-memory representation will be updated immediately.
     */
    public void removeString(@NotNull OptionName optionName, @NotNull String value) {
        final List<String> oldValues = getStringList(optionName);
        final List<String> newValues = new ArrayList<>();
        for (String oldValue : oldValues) {
            if (!oldValue.equals(value))
                newValues.add(oldValue);
        }
        setStringList(optionName, newValues);
    }

    /**
     * Set a value within the config. The in-memory representation will be updated immediately.
     */
    public void setFile(@NotNull OptionName optionName, @NotNull File value) {
        // Separators are stored as '/', so the file reads the same on every platform. For example,
        // C:\work\a is stored as C:/work/a.
        setString(optionName, value.getAbsolutePath().replace(File.separatorChar, '/'));
    }

    /**
     * Stores the path relative to baseDir if possible, otherwise the absolute path
     * @param optionName
     * @param value
     */
    public void setPath(@NotNull OptionName optionName, File value) {
        // With baseDir /p, /p/conf/x is stored as "conf/x", and /q/x is stored as the absolute
        // path "/q/x".
        final String relativePath = relativePathOf(value);

        if (relativePath == null) {
            setFile(optionName, value);
        } else {
            setString(optionName, relativePath.replace(File.separatorChar, '/'));
        }
    }

    /**
     * Записывает RepositoryLocation в виде строки
     * @param optionName
     * @param value
     */
    public void setValue(@NotNull OptionName optionName, @NotNull RepositoryLocation value) {
        setString(optionName, value.toString());
    }

    /**
     * @return имена всех секций, которые заданы в проекте;<br>
     * если ни одной не задано, то пустой набор
     */
    @NotNull
    public Set<String> getSectionNames() {
        // Sections of this config come first, then new ones from the included config, keeping
        // insertion order. If this config reports no sections, the result is empty.
        final Set<String> sections = storedConfig.getSections();
        if (sections == null) {
            return Collections.emptySet();
        }

        if (includedConfig == null) {
            return sections;
        }

        final Set<String> includedSections = includedConfig.getSections();
        if (includedSections == null) {
            return sections;
        }

        Set<String> result = new LinkedHashSet<>();
        result.addAll(sections);
        result.addAll(includedSections);
        return result;
    }

    /**
     * @param section имя секции проекта
     * @return имена всех подсекций заданной секции, если они заданы;<br>
     * иначе пустой набор
     */
    @NotNull
    public List<String> getSubsectionNames(@NotNull OptionValue section) {
        // Subsection order mirrors the file layout. If the include section comes before the
        // section asked for, the included subsections come first. If it comes after, or is absent,
        // this config's subsections come first. For example, own sections [config, remote] put the
        // included subsections of "remote" first, while [remote, config] puts them last. The
        // LinkedHashSet drops duplicates but keeps the first position seen.
        LinkedHashSet<String> subSections = new LinkedHashSet<>();

        // subsections of the included config go first if the include section precedes this section
        boolean included = false;
        boolean sectionSeen = false;
        Set<String> sections = storedConfig.getSections();
        for (String s : sections) {
            if (includeOption.getSection().getName().equals(s)) {
                included = !sectionSeen;
                break;
            }
            if (section.getName().equals(s)) {
                sectionSeen = true;
            }
        }

        final Set<String> includedSections = includedConfig == null ? null : includedConfig.getSubsections(section.getName());

        if (included && includedSections != null) {
            subSections.addAll(includedSections);
        }

        final Set<String> subsections = storedConfig.getSubsections(section.getName());
        if (subsections != null) {
            subSections.addAll(subsections);
        }

        if (!included && includedSections != null) {
            subSections.addAll(includedSections);
        }

        return new ArrayList<>(subSections);
    }

    /**
     * @param section   имя секции проекта
     * @param subsection имя подсекции заданной секции, если она задана
     * @return ключи всех свойств заданной секции заданной подсекции, если она задана;<br>
     * если нет ни одного указанной секции проекта, то пустой набор
     */
    @NotNull
    public Set<OptionName> getOptionKeys(@NotNull OptionValue section,
                                         @Nullable String subsection) {
        final Set<OptionName> optionKeys = new LinkedHashSet<>();
        // Keys from this config are looked up as registered options. Keys from the included config
        // are created unregistered.
        final Set<String> names = storedConfig.getNames(section.getName(), subsection);
        if (names != null) {
            for (String name : names) {
                optionKeys.add(OptionName.createForSection(section.getName(), subsection, name));
            }
        }

        if (includedConfig != null) {
            final Set<String> includedNames = includedConfig.getNames(section.getName(), subsection);
            if (includedNames != null) {
                for (String includedName : includedNames) {
                    optionKeys.add(OptionName.createUnregisteredWithSubName(section, subsection, includedName));
                }
            }
        }

        return optionKeys;
    }

    /** Разбивает значение свойства на аргументы и возвращает непустые из них.
     */
    @NotNull
    public List<String> getTokenList(@NotNull OptionName optionName) {
        final String value = getString(optionName);
        if (value == null) {
            return Collections.emptyList();
        }

        // Empty and null tokens are dropped. The result is always unmodifiable, even when empty.
        final List<String> tokenList = CommandLine.splitArguments(value);
        if (tokenList.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> result = new ArrayList<>();
        for (String token : tokenList) {
            if (token == null || "".equals(token)) continue;
            result.add(token);
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * @param optionName
     * @return Дата в соответствии с паттерном ({@value #dateFormat})
     */
    @Nullable
    @SneakyThrows
    public Date getDate(OptionName optionName) {
        // A value present but not matching dateFormat raises TranslatorException rather than
        // returning null.
        final String value = lookupString(optionName, null, false);
        if (value == null) {
            return null;
        }

        try {
            return new SimpleDateFormat(dateFormat).parse(value);
        } catch (ParseException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Sets given date string to the property with given name
     * @param optionName option name
     * @param date
     */
    public void setDate(OptionName optionName, @Nullable Date date) {
        // A null date removes the key instead of storing an empty value.
        if (date == null) {
            unsetOption(optionName);
        } else {
            final String value = new SimpleDateFormat(dateFormat).format(date);
            setString(optionName, value);
        }
    }

    /**
     * Indicate whether the config can be written successfully.
     *
     * @return <code>true</code> if it is possible to write to the config file and
     *         then read its contents again.
     */
    public boolean isWritable() {
        // The probe runs on a second context over the same file and config type. Unsaved changes
        // held in this instance are therefore not written. A random token is written, saved,
        // removed and saved again, so the file is rewritten twice. Any TranslatorException,
        // including a failure to load the included config during reload, gives false.
        final ProjectContext configureFile;
        if (storedConfig instanceof EncryptedFileConfig) {
            configureFile = openSvnConfig(getConfigFile(), getBaseDir());
        } else if (storedConfig instanceof LegacyFileConfig){
            configureFile = openTextConfig(getConfigFile(), getBaseDir());
        } else {
            configureFile = openGitConfig(getConfigFile(), getBaseDir());
        }
        String token;
        try {
            token = SVNUUIDGenerator.generateUUIDString();
        } catch (SVNException e) {
            // This fallback only needs a value unlikely to match what is already stored, so a
            // random long is enough.
            token = String.valueOf(new Random().nextLong());
        }
        try {
            configureFile.reload();
            configureFile.setString(testOption, token);
            configureFile.save();
            configureFile.unsetOption(testOption);
            configureFile.unsetSection(testOption.getSection(), null);
            configureFile.save();
        } catch (TranslatorException e) {
            return false;
        }
        return true;
    }

    @NotNull
    public File getBaseDir() {
        return baseDir;
    }

    @Nullable
    private String relativePathOf(@NotNull File file) {
        // Both paths are converted to '/' form because SVNPathUtil compares '/'-separated paths.
        final String relativePath = getBaseDir().getAbsolutePath().replace(File.separatorChar, '/');
        final String filePath = file.getAbsolutePath().replace(File.separatorChar, '/');
        if (!SVNPathUtil.isAncestor(relativePath, filePath)) {
            return null;
        }
        return SVNPathUtil.getRelativePath(relativePath, filePath);
    }

    @Nullable
    @SneakyThrows
    private StoredConfig loadIncludedConfig() {
        // At most one include value is accepted. With none, the process-wide configPath, resolved
        // against baseDir, is used if set. A file that includes itself is ignored. The included
        // file is always read as a PlainFileConfig, whatever type this config has. Its own
        // include option is only data and is not followed. When there is nothing to include,
        // includedConfig is null.
        includedConfig = null;
        final List<File> configList = getFiles(includeOption);
        if(configList.isEmpty() && getConfigPath() != null) {
            final File configFile = new File(getBaseDir(), getConfigPath());
            // This is safe only because getFiles returns a fresh mutable ArrayList.
            configList.add(configFile);
        } else if(configList.size() > 1) {
            throw TranslatorException.create("Only one '%s' option is allowed in [%s] section of '%s' config",
                    includeOption.getName(), includeOption.getSection(), getConfigFile());
        }
        File configFile = configList.size() == 0 ? null : configList.get(0);
        // skip when there is nothing to include or the config includes itself
        if(configFile != null && !configFile.getAbsoluteFile().equals(getConfigFile().getAbsoluteFile())) {
            StoredConfig config = new FileBasedConfig(configFile, FS.DETECTED);

            try {
                config.load();
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } catch (EncryptionException e) {
                handleDecryptError(e);
            } catch (ConfigLoadException e) {
                handleFormatError(e);
            } catch (Exception e) {
                throw TranslatorException.wrap(e);
            }
            includedConfig = config;
        }
        return null;
    }

    /**
     * Builds a merged view of this config and the included one in config. Section order follows
     * this config. The included config's sections are spliced in where the include section first
     * appears, or appended if there is none. Within a section, values from the included config are
     * set first and this config's values then replace them. The include option itself is never
     * copied, so the result does not refer back to the included file.
     */
    protected void copyInto(@NotNull Config config) {
        Set<String> sections = new LinkedHashSet<>();

        boolean includeLoaded = false;
        final Set<String> mySections = storedConfig.getSections();

        if(mySections != null) {
            for (String sectionName : mySections) {
                if(includeOption.getSection().getName().equals(sectionName) && includedConfig != null && !includeLoaded) {

                    final Set<String> includedSections = includedConfig.getSections();
                    if(includedSections != null) {
                        sections.addAll(includedSections);
                    }
                    includeLoaded = true;
                }

                sections.add(sectionName);
            }
        }

        if(!includeLoaded && includedConfig != null) {
            final Set<String> includedSections = includedConfig.getSections();
            if(includedSections != null) {
                sections.addAll(includedSections);
            }
        }

        for (String section : sections) {
            Set<String> subsections = new LinkedHashSet<>();
            // The null subsection stands for the plain [section] part. It is always visited first,
            // even when only named subsections exist.
            subsections.add(null); // always add section with null subsection
            if(includedConfig != null) {
                final Set<String> includedSubsections = includedConfig.getSubsections(section);
                if(includedSubsections != null) {
                    subsections.addAll(includedSubsections);
                }
            }

            final Set<String> mySubsections = storedConfig.getSubsections(section);
            if(mySubsections != null) {
                subsections.addAll(mySubsections);
            }

            for (String subsection : subsections) {
                Set<String> names = storedConfig.getNames(section, subsection);
                if (names == null) {
                    continue;
                }

                // Сначала копируются значения из подключённого конфига.
                if (includedConfig != null) {
                    for (final String name : includedConfig.getNames(section, subsection)) {
                        final String[] values = includedConfig.getStringList(section, subsection, name);
                        if (values != null && values.length > 0) {
                            config.setStringList(section, subsection, name, Arrays.asList(values));
                        }
                    }
                }

                for (String name : names) {
                    if (includeOption.getSection().getName().equals(section) && includeOption.getName().equals(name)) {
                        continue;
                    }

                    final String[] values = storedConfig.getStringList(section, subsection, name);
                    if (values != null && values.length > 0) {
                        List<String> finalValues = new ArrayList<>(Arrays.asList(values));
                        final String[] additionalValues = config.getStringList(section, subsection, name);
                        final OptionName option = OptionName.lookup(section, subsection, name);
                        // Only registered multi-valued options keep both sides, with included
                        // values first. For example, included a=[x] and own a=[y] give [x, y]. For
                        // any other option the result is just [y].
                        if (option != null && option.isMultiValued() && additionalValues != null && additionalValues.length > 0) {
                            finalValues.addAll(0, Arrays.asList(additionalValues));
                        }
                        config.setStringList(section, subsection, name, finalValues);
                    }
                }
            }
        }
    }

    @NotNull
    private static List<String> trimAll(@NotNull String[] strings) {
        // Null entries are dropped and surrounding whitespace is trimmed. The result is
        // unmodifiable.
        List<String> result = new ArrayList<>(strings.length);
        for (String string : strings) {
            if (string != null) {
                result.add(string.trim());
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * This checks only that the key exists, unlike the typed getters, which cannot tell an absent
     * key from one holding the default.
     */
    private static boolean hasOption(@NotNull StoredConfig config, @NotNull OptionName optionName) {
        final Set<String> names = config.getNames(optionName.getSection().getName(), optionName.getSubsection());
        return names != null && names.contains(optionName.getName());
    }

    /**
     * The new path affects every context from its next reload or save.
     */
    public static void setConfigPath(String path) {
        configPath = path;
    }

    public static String getConfigPath() {
        return configPath;
    }

    // The names under which the config sections (TranslatorSettings) call the accessors above.

    @Nullable
    public String getValue(@NotNull OptionName optionName) {
        return getString(optionName);
    }

    @Nullable
    public String getValue(@NotNull OptionName optionName, @Nullable String defaultValue) {
        return getStringOr(optionName, defaultValue);
    }

    @NotNull
    public List<String> getValues(@NotNull OptionName optionName) {
        return getStringList(optionName);
    }

    @NotNull
    public List<String> getValueList(@NotNull OptionName optionName) {
        return getTokenList(optionName);
    }

    public boolean getBoolean(@NotNull OptionName optionName, boolean defaultValue) {
        return getBooleanOr(optionName, defaultValue);
    }

    public int getInt(@NotNull OptionName optionName, int defaultValue) {
        return getIntOr(optionName, defaultValue);
    }

    public long getLong(@NotNull OptionName optionName, long defaultValue) {
        return getLongOr(optionName, defaultValue);
    }

    @Nullable
    public File getDirectory(@NotNull OptionName optionName) {
        return getFile(optionName);
    }

    @Nullable
    public File getFile(@NotNull OptionName optionName, boolean required) {
        return getFileChecked(optionName, required);
    }

    @NotNull
    public List<CredentialHelper> getAuthorMappings(@NotNull OptionName optionName) {
        return getPaths(optionName);
    }

    public void unset(@NotNull OptionName optionName) {
        unsetOption(optionName);
    }

    public void setValue(@NotNull OptionName optionName, @Nullable String value) {
        setString(optionName, value);
    }

    public void setValue(@NotNull OptionName optionName, @Nullable File value) {
        setPath(optionName, value);
    }

    public void setValue(@NotNull OptionName optionName, long value) {
        setLong(optionName, value);
    }

    public void setValue(@NotNull OptionName optionName, int value) {
        setInt(optionName, value);
    }

    public void setValues(@NotNull OptionName optionName, @NotNull List<String> values) {
        setStringList(optionName, values);
    }

    public void addValue(@NotNull OptionName optionName, @NotNull String value) {
        appendString(optionName, value);
    }

    public void setLocation(@NotNull OptionName optionName, @NotNull RepositoryLocation value) {
        setValue(optionName, value);
    }

    /**
     * The directory relative paths in the configuration are resolved against.
     */
    @NotNull
    public File getDirectory() {
        return getBaseDir();
    }

    @NotNull
    public File getDefaultRepositoryDir() {
        return getBaseDir();
    }

    /**
     * The git-style configuration file at the given path (absolute, or relative to the base
     * directory), relative paths in it resolved against the base directory.
     */
    @NotNull
    public static ProjectContext open(@NotNull File baseDir, @NotNull String configPath) {
        final File file = new File(configPath);
        return openGitConfig(file.isAbsolute() ? file : new File(baseDir, configPath), baseDir);
    }
}
