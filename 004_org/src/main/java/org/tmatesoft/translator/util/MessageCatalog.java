/*
 * Process-wide catalog of user-facing text for commands, options and config sections, read from
 * three resource bundles that are loaded when the class initialises. Each lookup builds a key from
 * an id and a suffix, fetches the string, and treats a missing or blank entry as null. The
 * ${programName}, ${programFullName} and ${programHost} placeholders are always filled from
 * Version. Some lookups also fill ${value} with a command's or option's value entry, or
 * ${sectionId} with a section's id entry. Description and preview getters fall back through
 * several keys and throw only when every one is absent.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.process.CommandOption;

public class MessageCatalog {

    public static final String COMMANDS_BUNDLE_NAME = "org.tmatesoft.translator.client.commands";
    public static final String OPTIONS_BUNDLE_NAME = "org.tmatesoft.translator.client.options";
    public static final String CONFIG_BUNDLE_NAME = "org.tmatesoft.translator.client.config";

    public static final String AUTHORS_SCRIPT_PATH = "/org/tmatesoft/translator/repository/scripts/samples/authors";
    public static final String CREDENTIAL_HELPER_SCRIPT_PATH = "/org/tmatesoft/translator/repository/scripts/samples/credentialHelper";

    /**
     * Volatile so that a catalog swapped in through setInstance is seen by other threads.
     */
    private static volatile MessageCatalog instance;

    public static MessageCatalog getInstance() {
        return instance;
    }

    public static void setInstance(MessageCatalog catalog) {
        instance = catalog;
    }

    /**
     * These are regular expressions matching the literal placeholder text, since applyReplacements
     * passes them to String.replaceAll.
     */
    private static final String PROGRAM_NAME_PATTERN = "\\$\\{programName\\}";
    private static final String PROGRAM_FULL_NAME_PATTERN = "\\$\\{programFullName\\}";
    private static final String PROGRAM_HOST_PATTERN = "\\$\\{programHost\\}";

    private static final String VALUE_PATTERN = "\\$\\{value\\}";
    private static final String VALUE_PATTERN_ALT = "\\$\\{value\\}";
    private static final String SECTION_ID_PATTERN = "\\$\\{sectionId\\}";

    private static final String PREVIEW_SUFFIX = ".preview";
    private static final String DESCRIPTION_SUFFIX = ".description";
    private static final String VALUE_SUFFIX = ".value";
    private static final String VALUES_SUFFIX = ".values";
    private static final String VALUE_SUFFIX_ALT = ".value";
    private static final String SECTION_ID_SUFFIX = ".section.id";
    private static final String HEADER_SUFFIX = ".header";

    /**
     * Declared before the static block, so it is filled before the instance is built there; Java
     * runs static initialisers in textual order.
     */
    private static final Map<String, String> DEFAULT_REPLACEMENTS = new HashMap<String, String>() {{
        put(PROGRAM_NAME_PATTERN, Version.getInstance().getName());
        put(PROGRAM_FULL_NAME_PATTERN, Version.getInstance().getReadableName());
        put(PROGRAM_HOST_PATTERN, Version.getInstance().getHost());
    }};

    static {
        // A missing bundle makes getBundle throw MissingResourceException, which fails
        // initialisation of this class.
        ResourceBundle commands = ResourceBundle.getBundle(COMMANDS_BUNDLE_NAME);
        ResourceBundle options = ResourceBundle.getBundle(OPTIONS_BUNDLE_NAME);
        ResourceBundle config = ResourceBundle.getBundle(CONFIG_BUNDLE_NAME);
        instance = new MessageCatalog(commands, options, config);
    }

    @NotNull
    private static Map<String, String> buildReplacements(@NotNull String pattern, @Nullable String replacement) {
        // With no replacement value, the shared default map itself is returned. Callers must only
        // read it.
        if (replacement == null) {
            return DEFAULT_REPLACEMENTS;
        }
        final Map<String, String> replacements = new HashMap<String, String>();
        replacements.putAll(DEFAULT_REPLACEMENTS);
        replacements.put(pattern, replacement);
        return replacements;
    }

    private final ResourceBundle commandsBundle;
    private final ResourceBundle optionsBundle;
    private final ResourceBundle configBundle;

    public MessageCatalog(ResourceBundle commandsBundle, ResourceBundle optionsBundle, ResourceBundle configBundle) {
        this.commandsBundle = commandsBundle;
        this.optionsBundle = optionsBundle;
        this.configBundle = configBundle;
    }

    public ResourceBundle getCommandsBundle() {
        return commandsBundle;
    }

    public ResourceBundle getOptionsBundle() {
        return optionsBundle;
    }

    public ResourceBundle getConfigBundle() {
        return configBundle;
    }


    /**
     * The path resolves relative to this class unless it starts with '/', as the script sample
     * paths do, which makes it relative to the classpath root. Returns null both when the resource
     * is absent and when copying fails; the failure is logged.
     */
    public byte[] loadResource(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            FileUtil.copyStream(in, out);
        } catch (Exception e) {
            org.tmatesoft.translator.logging.Log2.getInstance().error(e);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * The plural key is tried first. For id "install" the keys are "install.values" and then
     * "install.value"; a null id uses the bare suffixes.
     */
    @Nullable
    public String getCommandValue(@Nullable String id) {
        String key = id == null ? VALUES_SUFFIX : String.format("%s%s", id, VALUES_SUFFIX);
        String value = lookup(commandsBundle, key);

        key = id == null ? VALUE_SUFFIX : String.format("%s%s", id, VALUE_SUFFIX);
        return value == null ? lookup(commandsBundle, key) : value;
    }

    /**
     * Checks only the singular ".value" key, so a command with just a ".values" entry still counts
     * as having no value.
     */
    public boolean hasNoValue(@Nullable String id) {
        final String key = id == null ? VALUE_SUFFIX : String.format("%s%s", id, VALUE_SUFFIX);
        return lookup(commandsBundle, key) == null;
    }

    /**
     * The command's value, if any, replaces ${value} in the preview text. A missing or blank
     * preview entry ends in UsageException.
     */
    @NotNull
    public String getPreview(@Nullable String id) throws UsageException {
        final String value = getCommandValue(id);

        String key = id == null ? PREVIEW_SUFFIX : String.format("%s%s", id, PREVIEW_SUFFIX);
        String result = lookupWithReplacements(commandsBundle, key, buildReplacements(VALUE_PATTERN, value));
        if (result == null) {
            throw UsageException.of("No preview found for command '%s'.", id);
        }
        return result;
    }

    @NotNull
    public String getDescription(@Nullable String id) throws TranslatorException {
        final String value = getCommandValue(id);

        String key = id == null ? DESCRIPTION_SUFFIX : String.format("%s%s", id, DESCRIPTION_SUFFIX);
        String result = lookupWithReplacements(commandsBundle, key, buildReplacements(VALUE_PATTERN, value));
        if (result == null) {
            // The preview doubles as the description when no description entry exists. The
            // exception is raised only when both are absent.
            try {
                result = getPreview(id);
            } catch (TranslatorException pe) {
                throw TranslatorException.translate(pe, "Neither preview nor description found for command '%s'", id);
            }
        }
        return result;
    }

    /**
     * Keys are tried from most to least specific, and the first non-blank entry wins. For section
     * "svn", long name "username" and short name "u" they are "svn.username.value",
     * "username.value", then "u.value".
     */
    @Nullable
    public String getOptionValue(@Nullable String sectionId, CommandOption option) {
        List<String> keys = new ArrayList<String>();

        if (sectionId != null) {
            keys.add(String.format("%s.%s%s", sectionId, option.getLongName(), VALUE_SUFFIX));
        }
        keys.add(String.format("%s%s", option.getLongName(), VALUE_SUFFIX));
        if (option.getShortName() != null) {
            keys.add(String.format("%s%s", option.getShortName(), VALUE_SUFFIX));
        }

        for (String key : keys) {
            final String value = lookup(optionsBundle, key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Same key order as getOptionValue but without the suffix, with ${value} filled from that
     * method's result.
     */
    @NotNull
    public String getOptionDescription(@Nullable String sectionId, CommandOption option) throws TranslatorException {
        final String value = getOptionValue(sectionId, option);

        List<String> keys = new ArrayList<String>();

        if (sectionId != null) {
            keys.add(String.format("%s.%s", sectionId, option.getLongName()));
        }
        keys.add(option.getLongName());
        if (option.getShortName() != null) {
            keys.add(option.getShortName());
        }

        for (String key : keys) {
            final String description = lookupWithReplacements(optionsBundle, key, buildReplacements(VALUE_PATTERN, value));
            if (description != null) {
                return description;
            }
        }

        throw TranslatorException.of("No description found for option '%s'.", option.getLongName());
    }

    /**
     * Unlike most getters, an absent header yields an empty string rather than null.
     */
    public String getHeader(String sectionId) {
        final String key = String.format("%s%s", sectionId, HEADER_SUFFIX);
        final String result = lookup(configBundle, key);
        return result == null ? "" : result;
    }

    @NotNull
    public String getSection(@NotNull String sectionId) {
        final String id = getSectionId(sectionId);
        // The section id itself is the key. If no ".section.id" entry exists, only the defaults
        // apply and ${sectionId} stays in the text unchanged.
        final String result = lookupWithReplacements(configBundle, sectionId, buildReplacements(SECTION_ID_PATTERN, id));
        return result == null ? "" : result;
    }

    @Nullable
    public String getSectionId(@NotNull String sectionId) {
        final String key = String.format("%s%s", sectionId, SECTION_ID_SUFFIX);
        return lookup(configBundle, key);
    }

    /**
     * Looks up "<section id>.<entry name>". ${sectionId} is filled from that section's
     * ".section.id" entry, and "" is returned when the description is missing.
     */
    @NotNull
    public String getSectionDescription(ConfigEntry section) {
        final String sectionId = getSectionId(section.getSection().getId());
        final String description = lookupWithReplacements(configBundle, String.format("%s.%s", section.getSection().getId(), section.getName()), buildReplacements(SECTION_ID_PATTERN, sectionId));
        return description == null ? "" : description;
    }

    @Nullable
    private static String lookup(ResourceBundle bundle, String key) {
        return lookupWithReplacements(bundle, key, DEFAULT_REPLACEMENTS);
    }

    /**
     * MissingResourceException is the normal "no such key" case and is silent. Any other failure,
     * such as a non-string bundle value or a bad replacement, is logged before returning null.
     */
    @Nullable
    private static String lookupWithReplacements(ResourceBundle bundle, String key, Map<String, String> replacements) {
        try {
            return applyReplacements(bundle.getString(key), replacements);
        } catch (MissingResourceException ex) {
            return null;
        } catch (Exception ex) {
            org.tmatesoft.translator.logging.Log2.getInstance().error(ex);
            return null;
        }
    }

    private static String applyReplacements(String value, Map<String, String> replacements) {
        if (value == null) {
            return null;
        }
        // Blank entries count as absent, which is what lets the preview and option-key fallbacks
        // move on to the next key.
        if (value.trim().length() == 0) {
            return null;
        }
        String result = value;
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            // Each value is used as a replaceAll replacement string, so a '$' or '\' in it is read
            // as a group reference or escape, not literal text.
            result = result.replaceAll(replacement.getKey(), replacement.getValue());
        }
        return result;
    }

    @NotNull
    public String getSettingDescription(@NotNull String sectionId, @NotNull String name) {
        final String id = getSectionId(sectionId);
        final String description = lookupWithReplacements(configBundle, String.format("%s.%s", sectionId, name), buildReplacements(SECTION_ID_PATTERN, id));
        return description == null ? "" : description;
    }

    /**
     * The catalog of this program's own bundles (the names the 006 config writers use).
     */
    public static MessageCatalog getDefault() {
        // getDefault and createDefault both hand back the current shared instance and never build
        // a new catalog.
        return getInstance();
    }

    public static MessageCatalog createDefault() {
        return getInstance();
    }

    /**
     * The config bundle entry under the key as it is stored, or null when the bundle has none
     * (006 callers: EnvironmentStore.getString).
     */
    @Nullable
    public String getString(@NotNull String key) {
        // The stored text still goes through the default program-name, full-name and host
        // replacements, and a blank entry comes back as null.
        return lookup(configBundle, key);
    }
}
